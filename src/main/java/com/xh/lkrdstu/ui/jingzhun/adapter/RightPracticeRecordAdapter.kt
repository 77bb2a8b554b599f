/*
 * Fills a LinearLayout with one inflated row per practice record; it is a helper object, not a
 * RecyclerView adapter. Each call first clears the container, so binding a recycled holder again
 * does not pile up old rows. The list is treated as newest first: index 0 gets the latest tag, and
 * the fallback attempt label counts down from records.size. Score text goes through
 * highlightScoreText, which styles the number and its unit separately.
 */
package com.xh.lkrdstu.ui.jingzhun.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.xh.common.util.TimeUtil
import com.xh.common.widget.alpha.AlphaTextView
import com.xh.lkrdstu.R
import com.xh.lkrdstu.ui.jingzhun.req.JingzhunCourseLibraryReqManger
import java.util.Date

object RightPracticeRecordAdapter {

    fun bind(
        container: LinearLayout,
        records: List<JingzhunCourseLibraryReqManger.PracticeRecord>?,
        onViewReportClick: ((JingzhunCourseLibraryReqManger.PracticeRecord) -> Unit)? = null,
        onViewAnalysisClick: ((JingzhunCourseLibraryReqManger.PracticeRecord) -> Unit)? = null
    ) {
        // Clearing comes before the empty check, so an empty or null list leaves the container
        // with no rows.
        container.removeAllViews()
        if (records.isNullOrEmpty()) return

        // Rows are added in list order, so the container's order matches the records.
        records.forEachIndexed { index, record ->
            val itemView = LayoutInflater
                .from(container.context)
                .inflate(R.layout.layout_item_evaluation_record, container, false)

            val tvLatestTag = itemView.findViewById<AppCompatTextView>(R.id.tv_latest_tag)
            val tvEvaluationIndex = itemView.findViewById<AppCompatTextView>(R.id.tv_evaluation_index)
            val tvSubmitTime = itemView.findViewById<AppCompatTextView>(R.id.tv_submit_time)
            val tvRecordScore = itemView.findViewById<AppCompatTextView>(R.id.tv_record_score)
            val tvDuration = itemView.findViewById<AppCompatTextView>(R.id.tv_duration)
            val btnViewReport = itemView.findViewById<AlphaTextView>(R.id.btn_view_report)
            val btnViewAnalysis = itemView.findViewById<AlphaTextView>(R.id.btn_view_analysis)

            // Only the first record carries the latest tag.
            tvLatestTag.visibility = if (index == 0) View.VISIBLE else View.GONE

            val attemptNumber = record.attemptNumber
            // With three records and no attempt label, index 0 shows "第3次评测" and index 2 shows
            // "第1次评测".
            tvEvaluationIndex.text = if (!attemptNumber.isNullOrEmpty()) {
                attemptNumber
            } else {
                "第${records.size - index}次评测"
            }

            // createdDate is passed to Date(long) as milliseconds. A null, zero or negative value
            // leaves the time blank.
            tvSubmitTime.text = record.createdDate?.takeIf { it > 0 }
                ?.let { TimeUtil.getYear2MinuteFromDate(Date(it)) }
                .orEmpty()
            // One decimal place plus the unit character: a score of 92.0 becomes "92.0分", and a
            // null score gives an empty string.
            val scoreText = record.score?.let { String.format("%.1f分", it) }.orEmpty()
            tvRecordScore.text = highlightScoreText(tvRecordScore.context, scoreText)

            // The duration is multiplied by 1000 before formatting, so 90 is passed on as 90000. A
            // null or non-positive value leaves the text blank.
            tvDuration.text = record.duration?.takeIf { it > 0L }
                ?.let {
                    "用时" + TimeUtil.getMinuteOrSecondTime(
                        it * 1000
                    )
                }
                ?: ""

            // Each listener captures its own record. A null callback makes the tap do nothing.
            btnViewReport.setOnClickListener {
                onViewReportClick?.invoke(record)
            }
            btnViewAnalysis.setOnClickListener {
                onViewAnalysisClick?.invoke(record)
            }

            // The row is inflated with attachToRoot false, which gives it the container's layout
            // params, and it is attached here.
            container.addView(itemView)
        }
    }

    // The number is bold and highlighted; the trailing unit character is smaller and dimmed
    private fun highlightScoreText(context: Context, scoreText: String): CharSequence {
        // Returning early keeps unitStart from going to -1 and producing invalid span ranges.
        if (scoreText.isEmpty()) {
            return scoreText
        }
        // The unit is taken to be the last character: in "92.0分" the number spans indices 0 to 3
        // and the unit is index 4.
        val unitStart = scoreText.length - 1
        val scoreColor = ContextCompat.getColor(context, R.color.color_1485ee)
        val unitColor = ContextCompat.getColor(context, R.color.color_80000000)
        return SpannableString(scoreText).apply {
            setSpan(
                ForegroundColorSpan(scoreColor),
                0,
                unitStart,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                unitStart,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The unit is drawn at 72% of the number's size.
            setSpan(
                RelativeSizeSpan(0.72f),
                unitStart,
                scoreText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(
                ForegroundColorSpan(unitColor),
                unitStart,
                scoreText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
}
