// Stand-in for the selector library (com.yuan.library.selector, not served): only the members this app calls.
package com.yuan.library.selector;

import android.graphics.drawable.Drawable;

/**
 * 各状态的图片
 */
public class SelectorDrawable {

    final Drawable normal;
    final Drawable pressed;
    final Drawable disabled;

    private SelectorDrawable(SelectorBuilder builder) {
        normal = builder.normal;
        pressed = builder.pressed;
        disabled = builder.disabled;
    }

    public static class SelectorBuilder {
        private Drawable normal;
        private Drawable pressed;
        private Drawable disabled;

        public SelectorBuilder normalDrawable(Drawable drawable) {
            normal = drawable;
            return this;
        }

        public SelectorBuilder pressDrawable(Drawable drawable) {
            pressed = drawable;
            return this;
        }

        public SelectorBuilder disableDrawable(Drawable drawable) {
            disabled = drawable;
            return this;
        }

        public SelectorDrawable build() {
            return new SelectorDrawable(this);
        }
    }
}
