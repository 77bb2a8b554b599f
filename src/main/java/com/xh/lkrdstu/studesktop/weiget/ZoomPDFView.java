/*
 * Extends a recording PDF view with zoom clamping, zoom and resize callbacks, and touch gating.
 * Absolute zoom requests are raised to the minimum zoom before they are applied and then reported
 * to the registered Listener. Relative zoom requests are dropped while zoom is disabled. Touch
 * events are swallowed while frozen, and refused while intercepting or while the attached
 * handwriting view is editable; otherwise they are shown to an optional touch listener before
 * normal dispatch. Size changes after the first one are reported, and the base view's load state
 * is read through reflection.
 */
package com.xh.lkrdstu.studesktop.weiget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.xh.common.log.HLog;
import com.xh.player.widget.RecordPDFView;
import com.zhitongyunle.xh_handwriting.HandWritingView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ZoomPDFView extends RecordPDFView
{
    private static final String TAG = "ZoomPDFView";
    private Listener listener;
    /**
     * isZoomEnable gates only zoomCenteredRelativeTo, so zoomTo and zoomCenteredTo still work when
     * it is false; isIntercept and freeze gate dispatchTouchEvent.
     */
    private boolean isZoomEnable = true, isIntercept,freeze;
    private View.OnTouchListener touchListener;
    /**
     * Stays true until the first onSizeChanged, so the initial layout is not reported as a size
     * change.
     */
    private boolean isFirst = true;
    private HandWritingView handWritingView;

    public ZoomPDFView(Context context, AttributeSet set)
    {
        super(context, set);
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    @Override
    public void zoomCenteredTo(float zoom, PointF pivot)
    {
        // For example, with a minimum zoom of 1.0 a request for 0.5 becomes 1.0, and the listener
        // below receives the clamped 1.0.
        if (zoom < getMinZoom())
        {
            zoom = getMinZoom();
        }
        super.zoomCenteredTo(zoom, pivot);

        if (listener != null)
        {
            listener.onZoom(zoom, pivot);
        }
    }

    @Override
    public void zoomTo(float zoom)
    {
        super.zoomTo(zoom);

        if (listener != null)
        {
            listener.onZoom(zoom);
        }
    }

    public void setIntercept(boolean intercept) {
        isIntercept = intercept;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes the event without passing it to the base view, so nothing pans,
        // zooms or taps while frozen; this check runs first, so freeze wins over the other flags.
        if (freeze){
            return true;
        }
        // Returning false reports the event as unhandled, so the base view does not react to it.
        if (isIntercept){
            return false;
        }else if(handWritingView!=null&&handWritingView.isEditable()){
            return false;
        }
        // The listener's return value is ignored, so it can observe events but cannot consume
        // them.
        if(touchListener!=null){
            touchListener.onTouch(this,ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setTouchListener(OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void zoomCenteredRelativeTo(float dzoom, PointF pivot) {
        if (isZoomEnable){
            super.zoomCenteredRelativeTo(dzoom, pivot);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        HLog.d(TAG,"PDFView宽高 w:"+w+" h:"+h);
        // isFirst is cleared after this check, so the first call never notifies even when a
        // listener is set; the callback always receives true.
        if(listener!=null&&!isFirst){
            HLog.d(TAG,"PDFView宽高变化 w:"+oldw+" h:"+oldh);
            listener.onSizeChange(true);
        }
        isFirst = false;
    }

    public void fitMaxWidth(){
        // Picks the widest page and fits the view to its width; the strict comparison keeps the
        // first page on a tie, and with no pages page 0 is used.
        float width = 0,pos = 0;
        for (int index = 0;index < getPageCount();index++){
            if(getPageSize(index).getWidth() > width){
                width = getPageSize(index).getWidth();
                pos = index;
            }
        }
        fitToWidth((int) pos);
    }

    public void setZoomListener(Listener listener)
    {
        this.listener = listener;
    }

    public boolean isZoomEnable() { return isZoomEnable; }

    public void setZoomEnable(boolean enable) { this.isZoomEnable = enable; }

    @Override
    public void loadPages() {
        super.loadPages();
    }

    public void setHandWritingView(HandWritingView handWritingView) {
        this.handWritingView = handWritingView;
    }

    // PDFView keeps its state in a private enum field, so it is read via reflection
    public boolean isLoaded(){
        boolean isLoaded = false;
        try {
            Field stateField = PDFView.class.getDeclaredField("state");
            stateField.setAccessible(true);
            Object stateObject = stateField.get(this);
            Method stateValueOf = stateField.getType().getDeclaredMethod("valueOf", String.class);
            stateValueOf.setAccessible(true);
            Object loadedObject = stateValueOf.invoke(null,"LOADED");
            Object shownObject = stateValueOf.invoke(null,"SHOWN");
            HLog.d(TAG,"isLoaded: stateValue="+stateObject);
            // Enum constants are singletons, so comparing by identity with the valueOf results is
            // enough; both LOADED and SHOWN count as loaded.
            if(stateObject == loadedObject || stateObject == shownObject){
                isLoaded =  true;
            }
        } catch (Exception e) {
            HLog.d(TAG,"isLoaded: e="+e);
        }finally {
            HLog.d(TAG,"isLoaded: finally return "+isLoaded);
            // Returning from finally means any reflection failure, such as a missing field, yields
            // false.
            return isLoaded;
        }
    }

    /**
     * Only onZoom(scale, pivot) must be implemented; the other two callbacks default to doing
     * nothing.
     */
    public interface Listener
    {
        void onZoom(float scale, PointF pivot);

        default void onZoom(float scale)
        {
        }

        default void onSizeChange(boolean direction){}
    }
}
