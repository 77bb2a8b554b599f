/*
 * Binds one evaluation paper per row: its position, name, a new-report tag, an action label and a
 * nested list of past practice records. The nested list is handed to
 * RightPracticeRecordAdapter.bind, which rebuilds its child views on every bind. The owner sets
 * mLastPaperId and the two record callbacks; they are read during convert, so a change only shows
 * once rows are bound again.
 */
package com.xh.lkrdstu.ui.jingzhun.adapter

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xh.lkrdstu.R
import com.xh.lkrdstu.ui.jingzhun.req.JingzhunCourseLibraryReqManger

class RightEvaluationAdapter(
    data: MutableList<JingzhunCourseLibraryReqManger.EvaluationPaper>? = null,
) : BaseQuickAdapter<JingzhunCourseLibraryReqManger.EvaluationPaper, BaseViewHolder>(
    R.layout.layout_item_evaluation2,
    data
) {

    /**
     * Id of the paper whose row shows the new-report tag.
     */
    var mLastPaperId: String? = null
    var onRecordViewReportClick: ((JingzhunCourseLibraryReqManger.PracticeRecord) -> Unit)? = null
    var onRecordViewAnalysisClick: ((JingzhunCourseLibraryReqManger.PracticeRecord) -> Unit)? = null
    override fun convert(
        holder: BaseViewHolder,
        item: JingzhunCourseLibraryReqManger.EvaluationPaper,
    ) {
        holder.setVisible(R.id.iv_new_report_tag, mLastPaperId == item.paperId)
        // bindingAdapterPosition is zero-based, so the first row shows "1".
        holder.setText(R.id.tv_index, (holder.bindingAdapterPosition + 1).toString())
        holder.setText(R.id.tv_sectionName, item.paperName)
        // A paper that already has a last score offers "evaluate again"; otherwise "go evaluate".
        holder.getView<AppCompatTextView>(R.id.btn_evaluation).text =
            if (item.lastScore != null) "再次评测" else "去评测"
        bindRecordSection(holder, item)
    }

    private fun bindRecordSection(
        holder: BaseViewHolder,
        item: JingzhunCourseLibraryReqManger.EvaluationPaper,
    ) {
        val recordSection = holder.getView<LinearLayout>(R.id.ll_record_section)
        val tvRecordHeader = holder.getView<AppCompatTextView>(R.id.tv_record_header)
        val recordList = holder.getView<LinearLayout>(R.id.ll_record_list)
        val records = item.practiceRecords
        // Hiding the whole section also hides any child rows left in the list from an earlier bind
        // of this recycled holder.
        if (records.isNullOrEmpty()) {
            recordSection.visibility = View.GONE
            return
        }
        recordSection.visibility = View.VISIBLE
        // For example, three records give the header "评测记录 (3)".
        tvRecordHeader.text = "评测记录 (${records.size})"

        RightPracticeRecordAdapter.bind(
            container = recordList,
            records = records,
            onViewReportClick = onRecordViewReportClick,
            onViewAnalysisClick = onRecordViewAnalysisClick
        )
    }
}
