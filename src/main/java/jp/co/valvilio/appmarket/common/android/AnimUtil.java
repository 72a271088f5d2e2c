/*
 * Builds 200 ms translate animations that slide a menu in or out, horizontally from the left or
 * vertically from below.
 */
package jp.co.valvilio.appmarket.common.android;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimUtil {

	public static Animation createHorizontalSlideMenuAnimation(Context context, boolean isOpen) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density;
		float menuWidth = 200 * 2;
		// Converts 400 dp to pixels, so at density 2.0 this is 800 px and an opening horizontal
		// slide runs from x = -800 to 0.
		menuWidth = menuWidth * density; // DPを計算
		Animation slideAnime = null;
		if (isOpen) {
			slideAnime = new TranslateAnimation(-menuWidth, 0, 0, 0);
		} else {
			slideAnime = new TranslateAnimation(0,-menuWidth, 0, 0);
		}
		slideAnime.setDuration(200);
		return slideAnime;
	}

	public static Animation createVerticalSlideMenuAnimation(Context context, boolean isOpen) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density;
		float menuWidth = 200 * 2;
		menuWidth = menuWidth * density; // DPを計算
		Animation slideAnime = null;
		if (isOpen) {
			// Opening starts menuWidth pixels below the final position and moves up to 0, and
			// closing does the reverse.
			slideAnime = new TranslateAnimation(0, 0,menuWidth, 0);
		} else {
			slideAnime = new TranslateAnimation(0,0, 0,menuWidth);
		}
		slideAnime.setDuration(200);
		return slideAnime;
	}
}
