package com.kwad.sdk.core.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.kwad.sdk.core.response.model.AdTemplate;

import java.io.InputStream;
import java.net.URL;

public final class KSImageLoader {

	/**
	 * Loads the image at url off the main thread and sets it on the view; nothing for an empty url.
	 */
	public static void loadAppIcon(final ImageView view, final String url, AdTemplate adTemplate, int radius) {
		if (view == null || TextUtils.isEmpty(url)) {
			return;
		}
		// A new thread per call does the network read; the bitmap goes back through post, onto the
		// view's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = new URL(url).openStream()) {
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					// An undecodable stream leaves the view's current image.
					if (bitmap != null) {
						view.post(new Runnable() {
							@Override
							public void run() {
								view.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
