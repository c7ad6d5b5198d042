/*
 * Runs the product card and the coupon dialog end to end and prints what they show. It also
 * supplies the ad that the card and dialog tests bind. main runs the class through JUnitCore and
 * exits 0 on success, 1 on failure. run builds a page holding the card and a logo, binds an ad
 * whose icon is a PNG in a temp file, and advances the looper past the card's timed growth. It
 * then prints texts, height and logo margin and clicks the card. Last, it shows a coupon dialog on
 * the same page, clicks its action and idles so the exit ends before it prints the reports and
 * whether the dialog is still attached.
 */
package com.kwad.components.ad.reward.coupon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kwad.components.ad.reward.RewardClickHandler;
import com.kwad.components.ad.reward.card.JinniuCard;
import com.kwad.components.ad.reward.card.RewardShowParams;
import com.kwad.components.core.widget.KsLogoView;
import com.kwad.sdk.R;
import com.kwad.sdk.core.report.AdReportManager;
import com.kwad.sdk.core.response.model.AdInfo;
import com.kwad.sdk.core.response.model.AdProductInfo;
import com.kwad.sdk.core.response.model.AdTemplate;
import com.kwad.sdk.core.response.model.CouponInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The reward page's part for the product card and the coupon dialog, run under Robolectric:
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.kwad.components.ad.reward.coupon.RewardViewsExample
 */
@RunWith(RobolectricTestRunner.class)
public class RewardViewsExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(RewardViewsExample.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Each call builds new objects, so a test may edit the product or its coupon list without
     * affecting another test. iconUrl goes into the product icon as given; the tests pass null.
     */
    public static AdTemplate ad(String iconUrl) {
        CouponInfo coupon = new CouponInfo();
        coupon.displayTitle = "店铺券";
        coupon.displayValue = "20";
        coupon.displayBase = "199";
        coupon.displayActionWords = "立即领取";
        AdProductInfo product = new AdProductInfo();
        product.name = "Trail running shoes";
        product.icon = iconUrl;
        product.price = "179";
        product.originPrice = "239";
        product.volume = "2.3万人已买";
        // The card's coupon row and the dialog read the coupon from this list, so a test clears it
        // to play an ad without a coupon.
        product.couponList.add(coupon);
        AdInfo info = new AdInfo();
        // The card title falls back to adTitle when the product name is empty.
        info.adTitle = "Spring sale";
        info.adDescription = "Light, with a grippy sole";
        info.actionBarText = "Buy now";
        info.productInfo = product;
        AdTemplate template = new AdTemplate();
        template.adInfoList.add(info);
        return template;
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        LayoutInflater.from(activity).inflate(R.layout.ksad_reward_jinniu_card, page, true);
        KsLogoView logo = new KsLogoView(activity, null);
        page.addView(logo, new FrameLayout.LayoutParams(60, 20));

        // A real 64 by 64 PNG on disk, so the icon URL passed to the card, this file's URI, points
        // at a decodable image.
        File icon = File.createTempFile("icon", ".png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JinniuCard card = new JinniuCard(new RewardClickHandler() {
            public void handleClick(Context context, int itemId, int clickType) {
                System.out.println("handleClick(" + itemId + ", " + clickType + ")");
            }
        }, page, logo);
        // Lays the page out before binding, so the card has a height to print as the before value.
        ShadowLooper.idleMainLooper();
        card.bind(new RewardShowParams(ad(icon.toURI().toString())));
        ShadowLooper.idleMainLooper();
        int before = card.getRootView().getHeight();
        // A real wall-clock pause; unlike idleMainLooper, it does not move the looper's clock.
        Thread.sleep(300);
        // Six seconds passes the 3 s growth point, so the printed height shows the change.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        for (int id : new int[]{R.id.ksad_reward_jinniu_title, R.id.ksad_reward_jinniu_desc, R.id.ksad_reward_jinniu_price,
                R.id.ksad_reward_jinniu_right_label, R.id.ksad_reward_jinniu_coupon_prefix, R.id.ksad_reward_jinniu_coupon,
                R.id.ksad_reward_jinniu_btn_buy}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) page.findViewById(id)).getText());
        }
        System.out.println("icon set: " + (((android.widget.ImageView) page.findViewById(R.id.ksad_reward_jinniu_icon)).getDrawable() != null));
        System.out.println("card height: " + before + " -> " + card.getRootView().getHeight()
                + ", logo bottom margin: " + ((FrameLayout.LayoutParams) logo.getLayoutParams()).bottomMargin);
        // print leaves the line open, so the handler's own println finishes it.
        System.out.print("click on the card: ");
        card.getRootView().performClick();
        System.out.print("click on the button: ");
        page.findViewById(R.id.ksad_reward_jinniu_btn_buy).performClick();

        CouponDialog dialog = new CouponDialog(activity, page, new int[]{40, 600});
        dialog.listener = new CouponDialog.CouponDialogListener() {
            public void onClose() {
                System.out.println("dialog: onClose");
            }

            public void onActionClick() {
                System.out.println("dialog: onActionClick");
            }
        };
        page.addView(dialog.getRootView());
        dialog.bind(new RewardShowParams(ad(null)));
        View root = dialog.getRootView();
        for (int id : new int[]{R.id.ksad_coupon_dialog_title, R.id.ksad_coupon_dialog_content,
                R.id.ksad_coupon_dialog_desc, R.id.ksad_coupon_dialog_btn_action}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) root.findViewById(id)).getText());
        }
        root.findViewById(R.id.ksad_coupon_dialog_btn_action).performClick();
        // Robolectric runs each animation to its end as the looper idles, moving the clock on.
        ShadowLooper.idleMainLooper();
        // Lists what the dialog reported during its show and exit.
        System.out.println("reported actions: " + AdReportManager.actions);
        System.out.println("dialog still on the page: " + (root.getParent() != null));
    }
}
