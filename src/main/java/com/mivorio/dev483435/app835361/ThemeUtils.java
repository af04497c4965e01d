package com.mivorio.dev483435.app835361;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * 	Colours of the current theme and of the theme its toolbar_theme attribute names
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** @return the resource id an attribute of the context's theme refers to, 0 if none */
	public static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** @return the context with the given theme laid over its own */
	public static Context obtainTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** @return the colour value of an attribute of the context's theme, -1 if it has none */
	public static int getThemeColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		try {
			return array.getColor(0, -1);
		} finally {
			array.recycle();
		}
	}

	/** @return the primary text colour of the themed context */
	public static int getTextColor(Context themed) {
		return getThemeColor(themed, android.R.attr.textColorPrimary);
	}

	/** @return the secondary text colour of the themed context, or the active colour dimmed to half */
	public static int getInactiveColor(Context themed, int activeColor) {
		int color = getThemeColor(themed, android.R.attr.textColorSecondary);
		return color != -1 ? color : Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor),
				Color.green(activeColor), Color.blue(activeColor));
	}
}
