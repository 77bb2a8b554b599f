// Stand-in for the maker's handwriting tool bar SDK (com.xh.handwritingtool, not served): only the members this app calls.
package com.xh.handwritingtool.bean;

/**
 * 手写工具栏当前的选择
 */
public class HandWritingToolMoreConfig {

    /** 画线类型 */
    private final int drawLineType;
    /** 作图类型，未选作图时为 null */
    private final Integer drawGraphicsType;
    /** 笔的颜色 */
    private final int penColorRes;
    /** 笔的粗细 */
    private final float penSize;
    /** 选中的工具：0-笔，1-橡皮 */
    private final int selectToolIndex;

    public HandWritingToolMoreConfig(int drawLineType, Integer drawGraphicsType, int penColorRes, float penSize, int selectToolIndex) {
        this.drawLineType = drawLineType;
        this.drawGraphicsType = drawGraphicsType;
        this.penColorRes = penColorRes;
        this.penSize = penSize;
        this.selectToolIndex = selectToolIndex;
    }

    public int getDrawLineType() {
        return drawLineType;
    }

    public Integer getDrawGraphicsType() {
        return drawGraphicsType;
    }

    public int getPenColorRes() {
        return penColorRes;
    }

    public float getPenSize() {
        return penSize;
    }

    public int getSelectToolIndex() {
        return selectToolIndex;
    }
}
