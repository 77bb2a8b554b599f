// Stand-in for the selector library (com.yuan.library.selector, not served): only the members this app calls.
package com.yuan.library.selector;

import android.graphics.drawable.StateListDrawable;

/**
 * 生成状态图：不可用、按下、普通（没给的状态不加）
 */
public class SelectorFactory {

    public static StateListDrawable create(SelectorDrawable selector) {
        StateListDrawable drawable = new StateListDrawable();
        if (selector.disabled != null) {
            drawable.addState(new int[]{-android.R.attr.state_enabled}, selector.disabled);
        }
        if (selector.pressed != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, selector.pressed);
        }
        if (selector.normal != null) {
            drawable.addState(new int[]{}, selector.normal);
        }
        return drawable;
    }
}
