/*
 * Sets its own alpha each time its drawable state changes, after the superclass update: 0.3 when
 * disabled, pressed or not, 0.5 when enabled and pressed, otherwise 1.
 */
package com.xh.basecommon.view.alpha;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 按下或不可用时自身变半透明的 RelativeLayout
 */
public class AlphaSelfRelativeLayout extends RelativeLayout {
    private static final float PRESSED_ALPHA = 0.5f;
    private static final float DISABLED_ALPHA = 0.3f;

    public AlphaSelfRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (!isEnabled()) {
            setAlpha(DISABLED_ALPHA);
        } else {
            setAlpha(isPressed() ? PRESSED_ALPHA : 1f);
        }
    }
}
