// Stand-in for the OneDrawable library (com.uilib.ondrawable, not served): only the members this app calls.
package com.uilib.ondrawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;

/**
 * 由一张图或一个颜色生成带按下、不可用状态的背景
 */
public class OneDrawable {

    private static final int[] STATE_DISABLED = {-android.R.attr.state_enabled};
    private static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
    private static final int[] STATE_NORMAL = {};

    /**
     * 图片背景：按下时盖一层透明度为 alpha 的黑色（变暗），不可用时整体透明度为 alpha
     */
    public static Drawable createBgDrawableWithDarkMode(Context context, int resId, float alpha) {
        Drawable pressed = ContextCompat.getDrawable(context, resId).mutate();
        pressed.setColorFilter(new PorterDuffColorFilter(Color.argb(Math.round(alpha * 255), 0, 0, 0), PorterDuff.Mode.SRC_ATOP));
        Drawable disabled = ContextCompat.getDrawable(context, resId).mutate();
        disabled.setAlpha(Math.round(alpha * 255));
        return states(ContextCompat.getDrawable(context, resId), pressed, disabled);
    }

    /**
     * 颜色背景：按下和不可用时颜色的透明度乘以 alpha
     */
    public static Drawable createBgColorWithAlphaMode(Context context, int resId, float alpha) {
        int color = ContextCompat.getColor(context, resId);
        int faded = (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
        return states(new ColorDrawable(color), new ColorDrawable(faded), new ColorDrawable(faded));
    }

    private static Drawable states(Drawable normal, Drawable pressed, Drawable disabled) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(STATE_DISABLED, disabled);
        drawable.addState(STATE_PRESSED, pressed);
        drawable.addState(STATE_NORMAL, normal);
        return drawable;
    }
}
