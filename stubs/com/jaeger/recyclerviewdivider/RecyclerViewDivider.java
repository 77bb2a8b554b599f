// Stand-in for the unserved library com.jaeger.recyclerviewdivider (RecyclerViewDivider): only the members this app calls.
package com.jaeger.recyclerviewdivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a solid line after each item (style 3 = between items only, none after the last one).
 * Orientation 1 is a vertical list (horizontal lines); size and margins are in dp.
 */
public class RecyclerViewDivider extends RecyclerView.ItemDecoration {
    private static final int STYLE_BETWEEN = 3;

    private final Paint paint = new Paint();
    private final int orientation;
    private final int style;
    private final int size;
    private final int marginLeft;
    private final int marginRight;

    private RecyclerViewDivider(Builder b) {
        paint.setColor(b.color);
        orientation = b.orientation;
        style = b.style;
        size = Math.max(1, Math.round(b.size * b.density));
        marginLeft = Math.round(b.marginLeft * b.density);
        marginRight = Math.round(b.marginRight * b.density);
    }

    private boolean hasDivider(View child, RecyclerView parent) {
        int pos = parent.getChildAdapterPosition(child);
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        return pos != RecyclerView.NO_POSITION && (style != STYLE_BETWEEN || pos < count - 1);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (!hasDivider(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == RecyclerView.VERTICAL) {
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) continue;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == RecyclerView.VERTICAL) {
                int top = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
                c.drawRect(parent.getPaddingLeft() + marginLeft, top,
                        parent.getWidth() - parent.getPaddingRight() - marginRight, top + size, paint);
            } else {
                int left = child.getRight() + lp.rightMargin + Math.round(child.getTranslationX());
                c.drawRect(left, parent.getPaddingTop() + marginLeft,
                        left + size, parent.getHeight() - parent.getPaddingBottom() - marginRight, paint);
            }
        }
    }

    public static class Builder {
        private final Context context;
        private final float density;
        private int orientation = RecyclerView.VERTICAL;
        private int style = STYLE_BETWEEN;
        private int color = 0xFFE0E0E0;
        private float size = 1f;
        private float marginLeft;
        private float marginRight;

        public Builder(Context context) {
            this.context = context;
            this.density = context.getResources().getDisplayMetrics().density;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setColorRes(@ColorRes int colorRes) {
            this.color = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder setSize(float size) {
            this.size = size;
            return this;
        }

        public Builder setMarginLeft(float marginLeft) {
            this.marginLeft = marginLeft;
            return this;
        }

        public Builder setMarginLeft(int marginLeft) {
            return setMarginLeft((float) marginLeft);
        }

        public Builder setMarginRight(float marginRight) {
            this.marginRight = marginRight;
            return this;
        }

        public Builder setMarginRight(int marginRight) {
            return setMarginRight((float) marginRight);
        }

        public RecyclerViewDivider build() {
            return new RecyclerViewDivider(this);
        }
    }
}
