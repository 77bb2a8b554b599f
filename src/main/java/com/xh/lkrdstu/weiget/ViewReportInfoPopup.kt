/*
 * Shows a list of works in a popup placed at a screen point, with one inflated row per work, and
 * reports which row was tapped before closing. initLayout2, setData and setBackground return the
 * popup for chaining. A listener may be set before or after setData, because each row looks it up
 * when tapped.
 */
package com.xh.lkrdstu.weiget

import android.content.Context
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.xh.lkrdstu.R
import com.xh.lkrdstu.req.CourseLibraryReqManger.WorkInfoDTO

/**
 * 作业/报告列表弹窗：每行一个作业，点击回调后关闭
 */
class ViewReportInfoPopup(private val context: Context, private val anchor: View) : PopupWindow(context) {

    private val mListLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var mOnItemSelected: ((WorkInfoDTO, Int) -> Unit)? = null

    init {
        contentView = mListLayout
        // Being both focusable and outside-touchable lets a touch outside the list dismiss the
        // popup.
        isFocusable = true
        isOutsideTouchable = true
    }

    fun initLayout2(width: Int, height: Int, bgColorRes: Int): ViewReportInfoPopup {
        this.width = width
        this.height = height
        mListLayout.setBackgroundColor(ContextCompat.getColor(context, bgColorRes))
        return this
    }

    fun setData(list: MutableList<WorkInfoDTO>): ViewReportInfoPopup {
        // Old rows are cleared, so calling setData again replaces the list rather than adding to
        // it.
        mListLayout.removeAllViews()
        list.forEachIndexed { index, item ->
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_view_report_info, mListLayout, false)
            // A row shows workName, falling back to workId when the name is null.
            itemView.findViewById<TextView>(R.id.tvWorkName).text = item.workName ?: item.workId
            itemView.setOnClickListener {
                mOnItemSelected?.invoke(item, index)
                dismiss()
            }
            mListLayout.addView(itemView)
        }
        return this
    }

    fun setMOnItemSelected(listener: (WorkInfoDTO, Int) -> Unit) {
        mOnItemSelected = listener
    }

    fun setBackground(colorRes: Int): ViewReportInfoPopup {
        setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, colorRes)))
        return this
    }

    /**
     * 在点击位置（屏幕坐标）弹出
     */
    fun show(p: Point) {
        // With NO_GRAVITY, x and y are offsets from the screen's top-left corner, and anchor only
        // supplies the window.
        showAtLocation(anchor, Gravity.NO_GRAVITY, p.x, p.y)
    }
}
