/*
 * Drives the product card under Robolectric and checks what it shows and when it changes. Each
 * test inflates the card layout into a parent and wraps it in a JinniuCard. The card's click
 * handler appends "itemId,clickType" to a shared list. The test binds the ad from
 * RewardViewsExample, then moves the main looper's clock to reach timed behavior. Growth is read
 * from the root view's height or layout params, and from the bottom margin the card gives the logo
 * that setUp places on the page.
 */
package com.kwad.components.ad.reward.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwad.components.ad.reward.RewardClickHandler;
import com.kwad.components.ad.reward.coupon.RewardViewsExample;
import com.kwad.components.core.widget.KsLogoView;
import com.kwad.sdk.R;
import com.kwad.sdk.core.response.model.AdProductInfo;
import com.kwad.sdk.core.response.model.AdTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JinniuCardTest {

    private Activity activity;
    private FrameLayout page;
    private KsLogoView logo;
    /**
     * Filled in click order by the handler from card(), so an assertion can compare the whole
     * sequence as one string.
     */
    private final List<String> clicks = new ArrayList<String>();

    @Before
    public void setUp() {
        // A fully set up activity, so the page below is attached to a window and gets laid out
        // when the looper idles.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new FrameLayout(activity);
        activity.setContentView(page);
        logo = new KsLogoView(activity, null);
        page.addView(logo, new FrameLayout.LayoutParams(60, 20));
    }

    private JinniuCard card(ViewGroup parent) {
        // attachToRoot is true, so the layout's views land directly in parent and the card picks
        // them up from there.
        LayoutInflater.from(activity).inflate(R.layout.ksad_reward_jinniu_card, parent, true);
        return new JinniuCard(new RewardClickHandler() {
            public void handleClick(Context context, int itemId, int clickType) {
                clicks.add(itemId + "," + clickType);
            }
        }, parent, logo);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private int px(int dimen) {
        return activity.getResources().getDimensionPixelSize(dimen);
    }

    @Test
    public void bindsTheProductThenGrowsAtThreeSeconds() {
        JinniuCard card = card(page);
        // Idling first lets the page be laid out, so the card has a measured height before bind
        // starts its timer.
        ShadowLooper.idleMainLooper();
        card.bind(new RewardShowParams(RewardViewsExample.ad(null)));
        assertEquals("Trail running shoes", text(R.id.ksad_reward_jinniu_title));
        assertEquals("Light, with a grippy sole", text(R.id.ksad_reward_jinniu_desc));
        // Joins the fixture's price 179 and original price 239 into one text, each with a currency
        // sign.
        assertEquals("¥179 ¥239", text(R.id.ksad_reward_jinniu_price));
        assertEquals("2.3万人已买", text(R.id.ksad_reward_jinniu_right_label));
        assertEquals("店铺券", text(R.id.ksad_reward_jinniu_coupon_prefix));
        // Built from the coupon's displayBase 199 and displayValue 20.
        assertEquals("满199减20", text(R.id.ksad_reward_jinniu_coupon));
        assertEquals("Buy now", text(R.id.ksad_reward_jinniu_btn_buy));
        assertEquals(View.VISIBLE, page.findViewById(R.id.ksad_reward_jinniu_coupon_layout).getVisibility());

        int start = card.getRootView().getHeight();
        assertEquals(px(R.dimen.ksad_reward_jinniu_card_height), start);
        // At 2.9 s after bind the height must be unchanged; the next 200 ms carry the clock past 3
        // s.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals(start, card.getRootView().getHeight());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        int full = px(R.dimen.ksad_reward_jinniu_card_height_full);
        assertEquals(full, card.getRootView().getLayoutParams().height);
        // The logo's bottom margin must equal the full dimen minus the start height, the exact
        // amount the card grew.
        assertEquals(full - start, ((ViewGroup.MarginLayoutParams) logo.getLayoutParams()).bottomMargin);
        assertEquals(1f, page.findViewById(R.id.ksad_reward_jinniu_btn_buy).getAlpha(), 0f);
    }

    @Test
    public void fallbacksForNameLabelAndCoupon() {
        JinniuCard card = card(page);
        AdTemplate ad = RewardViewsExample.ad(null);
        AdProductInfo product = ad.adInfoList.get(0).productInfo;
        // An empty name, not only a null one, makes the title fall back to the ad title. A null
        // volume makes the right label show the rating instead.
        product.name = "";
        product.volume = null;
        product.rating = "4.9分";
        card.bind(new RewardShowParams(ad));
        assertEquals("Spring sale", text(R.id.ksad_reward_jinniu_title));
        assertEquals("4.9分", text(R.id.ksad_reward_jinniu_right_label));

        // Rebinding the same card with the edited ad must hide the label when volume and rating
        // are both empty, and hide the coupon row when the list holds no coupon.
        product.rating = "";
        product.couponList.clear();
        card.bind(new RewardShowParams(ad));
        assertEquals(View.GONE, page.findViewById(R.id.ksad_reward_jinniu_right_label).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ksad_reward_jinniu_coupon_layout).getVisibility());
    }

    @Test
    public void cardAndButtonClicksPassDifferentArguments() {
        JinniuCard card = card(page);
        // The root and the buy button pass different item and click-type pairs, and the expected
        // string lists them in click order.
        card.getRootView().performClick();
        page.findViewById(R.id.ksad_reward_jinniu_btn_buy).performClick();
        assertEquals("[118,2, 1,1]", clicks.toString());
    }

    @Test
    public void landscapeWidthOnlyInAFrameLayout() {
        // The qualifier applies only to activities built after it, so setUp runs again to rebuild
        // the page in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        setUp();
        assertEquals(px(R.dimen.ksad_reward_follow_card_width_horizontal), card(page).getRootView().getLayoutParams().width);
        LinearLayout column = new LinearLayout(activity);
        page.addView(column);
        // Inside a LinearLayout the root keeps MATCH_PARENT, while in the FrameLayout above it
        // took the horizontal width dimen.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, card(column).getRootView().getLayoutParams().width);
    }

    @Test
    public void anUnmeasuredCardDoesNotGrow() {
        // Never attached to the window, so this parent is never laid out and the card has no
        // measured height to grow from.
        FrameLayout detached = new FrameLayout(activity);
        JinniuCard card = card(detached);
        card.bind(new RewardShowParams(RewardViewsExample.ad(null)));
        // Four seconds is past the 3 s point of the first test, yet the height must stay at the
        // start dimen.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(px(R.dimen.ksad_reward_jinniu_card_height), card.getRootView().getLayoutParams().height);
    }

    @Test
    public void lightSweepPlaysThreeTimes() {
        JinniuCard card = card(page);
        ShadowLooper.idleMainLooper();
        card.bind(new RewardShowParams(RewardViewsExample.ad(null)));
        long start = SystemClock.uptimeMillis();
        // Robolectric runs each started animation to its end, moving the clock on: three sweeps
        // of 2 s from 5 s on end near 11 s, one would end near 7 s.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        long took = SystemClock.uptimeMillis() - start;
        // The window from 11000 to under 11500 ms accepts three sweeps and rejects a single one.
        assertTrue("took " + took, took >= 11000 && took < 11500);
    }
}
