/*
 * Clips this relative layout's drawn content to rounded corners, with a separate radius for each
 * corner. dispatchDraw draws the children into an offscreen layer, then fills each corner's
 * outside-the-arc region with a DST_OUT paint, which erases those pixels before the layer is
 * restored onto the canvas. The radii live in four fields set through setRadius and are read only
 * while drawing.
 */
package com.xh.lkrdstu.btnpop.view.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;

import com.xh.basecommon.view.alpha.AlphaSelfRelativeLayout;

/**
 * 支持圆角的布局
 */
public class RoundAngleRelativeView extends AlphaSelfRelativeLayout {
    /**
     * 左上角半径
     */
    private float topLeftRadius;
    /**
     * 右上角半径
     */
    private float topRightRadius;
    /**
     * 左下角半径
     */
    private float bottomLeftRadius;
    /**
     * 右下角半径
     */
    private float bottomRightRadius;
    /**
     * 圆边画笔 Paint
     */
    private Paint roundPaint;
    /**
     * Paint for the offscreen layer; its null xfermode makes restore composite the layer with
     * normal source-over blending.
     */
    private Paint imagePaint;

    public RoundAngleRelativeView(Context context) {
        this(context, null);
    }

    public RoundAngleRelativeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here, so both paints exist before any draw.
     */
    public RoundAngleRelativeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        roundPaint = new Paint();
        roundPaint.setColor(Color.WHITE);
        roundPaint.setAntiAlias(true);

        roundPaint.setStyle(Paint.Style.FILL);

        // DST_OUT keeps the destination only where this paint's source is transparent, so each
        // filled corner path erases the children's pixels under it; the color only supplies opaque
        // alpha.
        roundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        imagePaint = new Paint();
        imagePaint.setXfermode(null);
    }

    /**
     * 给4个角设置一样的半径
     *
     * @param radius
     */
    public void setRadius(int radius) {
        // Radii are in pixels and are stored as floats; zero or a negative value leaves that
        // corner square.
        setRadius(radius, radius, radius, radius);
    }

    /**
     * 设置4个角的半径
     *
     * @param topLeftRadius
     * @param topRightRadius
     * @param bottomRightRadius
     * @param bottomLeftRadius
     */
    public void setRadius(int topLeftRadius, int topRightRadius, int bottomRightRadius, int bottomLeftRadius) {
        this.topLeftRadius = topLeftRadius;
        this.topRightRadius = topRightRadius;
        this.bottomLeftRadius = bottomLeftRadius;
        this.bottomRightRadius = bottomRightRadius;
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The layer isolates the erase: without it, DST_OUT would also clear whatever was
            // already drawn on the canvas beneath this view.
            canvas.saveLayer(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), imagePaint, Canvas.ALL_SAVE_FLAG);
        } else {
            // 3 = MATRIX_SAVE_FLAG | CLIP_SAVE_FLAG
            canvas.saveLayer(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), imagePaint, 3);
        }
        super.dispatchDraw(canvas);

        // The corners must be erased after super.dispatchDraw has drawn the children and before
        // restore, so they cut the children's pixels inside the layer.
        drawTopLeft(canvas);
        drawTopRight(canvas);
        drawBottomLeft(canvas);
        drawBottomRight(canvas);

        canvas.restore();
    }

    /**
     * 画左上角圆角
     */
    private void drawTopLeft(Canvas canvas) {
        if (topLeftRadius > 0) {
            // The path runs from (0,r) to the corner (0,0) to (r,0), and then arcs back to (0,r).
            // For r = 20, the oval (0,0,40,40) starts at -90° at (20,0) and sweeps -90° to (0,20).
            // The closed path covers only the sliver outside the arc.
            Path path = new Path();
            path.moveTo(0, topLeftRadius);
            path.lineTo(0, 0);
            path.lineTo(topLeftRadius, 0);
            path.arcTo(new RectF(0, 0, topLeftRadius * 2, topLeftRadius * 2), -90, -90);
            path.close();
            canvas.drawPath(path, roundPaint);
        }
    }

    /**
     * 画右上角圆角
     */
    private void drawTopRight(Canvas canvas) {
        if (topRightRadius > 0) {
            int width = getWidth();
            Path path = new Path();

            path.moveTo(width - topRightRadius, 0);
            path.lineTo(width, 0);
            path.lineTo(width, topRightRadius);
            // The arc starts at 0° at (width, r), the path's current point, and sweeps -90° back
            // to (width - r, 0).
            path.arcTo(new RectF(width - topRightRadius * 2, 0, width, topRightRadius * 2), 0, -90);
            path.close();
            canvas.drawPath(path, roundPaint);
        }
    }

    /**
     * 画左下角圆角
     */
    private void drawBottomLeft(Canvas canvas) {
        if (bottomLeftRadius > 0) {
            int height = getHeight();
            Path path = new Path();

            path.moveTo(0, height - bottomLeftRadius);
            path.lineTo(0, height);
            path.lineTo(bottomLeftRadius, height);
            // The arc starts at 90° at (r, height) and sweeps +90° to (0, height - r), the path's
            // start point.
            path.arcTo(new RectF(0, height - bottomLeftRadius * 2, bottomLeftRadius * 2, height), 90, 90);
            path.close();
            canvas.drawPath(path, roundPaint);
        }
    }

    /**
     * 画右下角圆角
     */
    private void drawBottomRight(Canvas canvas) {
        if (bottomRightRadius > 0) {
            int height = getHeight();
            int width = getWidth();
            Path path = new Path();

            path.moveTo(width - bottomRightRadius, height);
            path.lineTo(width, height);
            path.lineTo(width, height - bottomRightRadius);
            // The arc starts at 0° at (width, height - r) and sweeps +90° to (width - r, height),
            // closing the bottom-right sliver.
            path.arcTo(new RectF(width - bottomRightRadius * 2, height - bottomRightRadius * 2, width, height), 0, 90);
            path.close();
            canvas.drawPath(path, roundPaint);
        }
    }
}
