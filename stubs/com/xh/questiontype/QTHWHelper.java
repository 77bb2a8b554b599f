// Stand-in for the maker's question-type SDK (com.xh.questiontype, not served): only the members this app calls.
package com.xh.questiontype;

/**
 * 题目视图的手写
 */
public class QTHWHelper {

    /**
     * 手写配置：画线/作图类型、笔色、几何图形颜色、笔粗细、操作类型（0-书写，1-擦除等工具）
     */
    public static class HWConfig {
        private int drawType;
        private int penColor;
        private int geometryPaintColor;
        private float paintSizeThreshold;
        private int actionType;

        public int getDrawType() {
            return drawType;
        }

        public void setDrawType(int drawType) {
            this.drawType = drawType;
        }

        public int getPenColor() {
            return penColor;
        }

        public void setPenColor(int penColor) {
            this.penColor = penColor;
        }

        public void setGeometryPaintColor(int geometryPaintColor) {
            this.geometryPaintColor = geometryPaintColor;
        }

        public void setPaintSizeThreshold(float paintSizeThreshold) {
            this.paintSizeThreshold = paintSizeThreshold;
        }

        public int getActionType() {
            return actionType;
        }

        public void setActionType(int actionType) {
            this.actionType = actionType;
        }
    }
}
