/*
 * Checks the coupon dialog's texts, its single report and its closing, and which clicks reach its
 * listener. setUp attaches a new dialog's root to a page and records listener callbacks as
 * strings. It also empties the static report list, so each test sees only its own reports.
 */
package com.kwad.components.ad.reward.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kwad.components.ad.reward.card.RewardShowParams;
import com.kwad.sdk.R;
import com.kwad.sdk.core.report.AdReportManager;
import com.kwad.sdk.core.response.model.AdTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CouponDialogTest {

    private FrameLayout page;
    private CouponDialog dialog;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new FrameLayout(activity);
        activity.setContentView(page);
        dialog = new CouponDialog(activity, page, new int[]{40, 600});
        dialog.listener = new CouponDialog.CouponDialogListener() {
            public void onClose() {
                calls.add("close");
            }

            public void onActionClick() {
                calls.add("action");
            }
        };
        page.addView(dialog.getRootView());
        AdReportManager.actions.clear();
    }

    private TextView view(int id) {
        return (TextView) dialog.getRootView().findViewById(id);
    }

    @Test
    public void showsTheFirstCouponReportsOnceAndClosesAfterTheExit() {
        dialog.bind(new RewardShowParams(RewardViewsExample.ad(null)));
        assertEquals("店铺券", view(R.id.ksad_coupon_dialog_title).getText().toString());
        assertEquals("满199可用", view(R.id.ksad_coupon_dialog_desc).getText().toString());
        assertEquals("立即领取", view(R.id.ksad_coupon_dialog_btn_action).getText().toString());
        // The value text is a Spanned, "¥20", with a size span over the currency sign alone, from
        // index 0 to 1, at the prefix text-size dimen.
        Spanned value = (Spanned) view(R.id.ksad_coupon_dialog_content).getText();
        assertEquals("¥20", value.toString());
        AbsoluteSizeSpan span = value.getSpans(0, value.length(), AbsoluteSizeSpan.class)[0];
        assertEquals(0, value.getSpanStart(span));
        assertEquals(1, value.getSpanEnd(span));
        assertEquals(page.getResources().getDimensionPixelSize(R.dimen.ksad_coupon_dialog_value_prefix_text_size), span.getSize());

        // Idling runs the dialog's animations to their ends, with no click needed. Afterwards
        // exactly one action, 169, has been reported, the background is fully transparent, the
        // root is off the page and onClose has run once.
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList(169), AdReportManager.actions);
        assertEquals(0f, dialog.getRootView().findViewById(R.id.ksad_coupon_dialog_bg).getAlpha(), 0f);
        assertNull(dialog.getRootView().getParent());
        assertEquals("[close]", calls.toString());
    }

    @Test
    public void anEmptyBaseGivesAnEmptyCondition() {
        AdTemplate ad = RewardViewsExample.ad(null);
        // An empty displayBase must give an empty condition line, not a template with nothing
        // filled in.
        ad.adInfoList.get(0).productInfo.couponList.get(0).displayBase = "";
        dialog.bind(new RewardShowParams(ad));
        assertEquals("", view(R.id.ksad_coupon_dialog_desc).getText().toString());
    }

    @Test
    public void onlyTheActionButtonReachesTheListener() {
        // Clicks on the card and on the title must not reach the listener; only the action button
        // does.
        dialog.getRootView().findViewById(R.id.ksad_coupon_dialog_card).performClick();
        view(R.id.ksad_coupon_dialog_title).performClick();
        view(R.id.ksad_coupon_dialog_btn_action).performClick();
        assertEquals("[action]", calls.toString());
        // With no listener, a button click must pass without an error and record nothing.
        dialog.listener = null;
        view(R.id.ksad_coupon_dialog_btn_action).performClick();
        assertEquals("[action]", calls.toString());
    }
}
