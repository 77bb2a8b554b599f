// Stand-in for the maker's handwriting tool bar SDK (com.xh.handwritingtool, not served): only the members this app calls.
package com.xh.handwritingtool.weiget;

import android.content.Context;
import android.widget.FrameLayout;

import com.xh.handwritingtool.bean.HandWritingToolMoreConfig;

/**
 * 手写工具栏（笔锋、画线、作图），持有当前的选择
 */
public class HandWritingToolView extends FrameLayout {

    private final HandWritingToolMoreConfig handWritingConfig;

    public HandWritingToolView(Context context, HandWritingToolMoreConfig handWritingConfig) {
        super(context);
        this.handWritingConfig = handWritingConfig;
    }

    public HandWritingToolMoreConfig getHandWritingConfig() {
        return handWritingConfig;
    }
}
