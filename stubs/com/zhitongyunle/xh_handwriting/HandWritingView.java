// Stand-in for the handwriting view library (com.zhitongyunle.xh_handwriting, not served): only the members this app calls.
package com.zhitongyunle.xh_handwriting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 手写层：可书写时，下面的视图不处理触摸
 */
public class HandWritingView extends View {

    private boolean editable;

    public HandWritingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isEditable() {
        return editable;
    }

    /** 打开/关闭书写 */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
