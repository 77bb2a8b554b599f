/*
 * A RightEvaluationAdapter is built with two evaluation papers: p1 with two practice records and
 * p2 with none. The adapter is attached to a themed RecyclerView, and rows are read through the
 * jingzhun row helper, which lays the list out at 1000x3000. The test checks each row's labels and
 * the record list it builds. It also checks that each record's report and analysis buttons pass
 * that record to their own callback.
 */
package com.xh.lkrdstu.ui.jingzhun.adapter

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xh.common.util.TimeUtil
import com.xh.lkrdstu.R
import com.xh.lkrdstu.ui.jingzhun.req.JingzhunCourseLibraryReqManger.EvaluationPaper
import com.xh.lkrdstu.ui.jingzhun.req.JingzhunCourseLibraryReqManger.PracticeRecord
import com.xh.lkrdstu.ui.jingzhun.row
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RightEvaluationAdapterTest {

    @Test
    fun rowsShowPapersAndRecords() {
        // Records are listed newest first, and the first child gets the latest tag. A duration of
        // 90 is shown as the text for 90_000 ms, so it is read as seconds. With a null label, the
        // text for this first of two records is 第2次评测.
        val newest = PracticeRecord(87.5, 90, 1_700_000_000_000, "w2", "p1", null)
        val older = PracticeRecord(60.0, 30, 1_600_000_000_000, "w1", "p1", "首次评测")
        val adapter = RightEvaluationAdapter(mutableListOf(
            EvaluationPaper(87.5, "p1", "一元一次方程", "w2", listOf(newest, older)),
            EvaluationPaper(null, "p2", "二元一次方程", null)
        ))
        val reports = mutableListOf<PracticeRecord>()
        val analyses = mutableListOf<PracticeRecord>()
        // Only the row whose paper id matches mLastPaperId shows the new-report tag, so row 0
        // shows it and row 1 does not.
        adapter.mLastPaperId = "p1"
        adapter.onRecordViewReportClick = { reports += it }
        adapter.onRecordViewAnalysisClick = { analyses += it }
        // AppTheme is wrapped around the application context so the item layouts inflate under the
        // app's theme.
        val rv = RecyclerView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        rv.layoutManager = LinearLayoutManager(rv.context)
        rv.adapter = adapter
        val text = { v: View, id: Int -> v.findViewById<TextView>(id).text.toString() }

        val first = rv.row(0)
        assertEquals("1", text(first, R.id.tv_index))
        assertEquals("一元一次方程", text(first, R.id.tv_sectionName))
        // The p1 paper has a score and records, and its button reads 再次评测. The p2 paper has a null
        // score and no records, and its button reads 去评测.
        assertEquals("再次评测", text(first, R.id.btn_evaluation))
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.iv_new_report_tag).visibility)
        assertEquals("评测记录 (2)", text(first, R.id.tv_record_header))
        val records = first.findViewById<LinearLayout>(R.id.ll_record_list)
        assertEquals(2, records.childCount)
        val r0 = records.getChildAt(0)
        val r1 = records.getChildAt(1)
        assertEquals(View.VISIBLE, r0.findViewById<View>(R.id.tv_latest_tag).visibility)
        assertEquals(View.GONE, r1.findViewById<View>(R.id.tv_latest_tag).visibility)
        assertEquals("第2次评测", text(r0, R.id.tv_evaluation_index))
        assertEquals("首次评测", text(r1, R.id.tv_evaluation_index))
        assertEquals(TimeUtil.getYear2MinuteFromDate(Date(1_700_000_000_000)), text(r0, R.id.tv_submit_time))
        assertEquals("87.5分", text(r0, R.id.tv_record_score))
        assertEquals("用时" + TimeUtil.getMinuteOrSecondTime(90_000), text(r0, R.id.tv_duration))
        // The report is tapped on the first record and the analysis on the second. Each list must
        // then hold exactly the record it was tapped on.
        r0.findViewById<View>(R.id.btn_view_report).performClick()
        r1.findViewById<View>(R.id.btn_view_analysis).performClick()
        assertEquals(listOf(newest), reports)
        assertEquals(listOf(older), analyses)

        val second = rv.row(1)
        assertEquals("2", text(second, R.id.tv_index))
        assertEquals("去评测", text(second, R.id.btn_evaluation))
        assertNotEquals(View.VISIBLE, second.findViewById<View>(R.id.iv_new_report_tag).visibility)
        // With no records, the whole record section is hidden.
        assertEquals(View.GONE, second.findViewById<View>(R.id.ll_record_section).visibility)
    }
}
