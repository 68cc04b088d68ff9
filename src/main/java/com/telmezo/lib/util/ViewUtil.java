/*
 * Sets a view's alpha, from 0 transparent to 1 opaque, through View.setAlpha.
 */
package com.telmezo.lib.util;

import android.view.View;

public class ViewUtil {
	public static void applyAlphaToView(View view, float alpha) {
		view.setAlpha(alpha);
	}
}
