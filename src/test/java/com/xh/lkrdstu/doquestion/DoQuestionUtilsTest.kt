/*
 * Tests DoQuestionUtils over QTQuestion objects built from server-style JSON and filled with
 * student replies. It stores subjective answers in a .hw file and swaps paths for URLs, and it
 * checks completion, local accuracy, the redo filter and choice-answer pruning. It also checks
 * that SonQuestionPagerAdapter hands the pen config to each page and hides proofread icons on
 * subjective questions, and that QuestionContent exposes its answer files through IQuestionInfo.
 * Answers live in each question's resultDataSparse, keyed by reply index;
 * StudentQuestionBean.studentAnswer holds them as a JSON list.
 */
package com.xh.lkrdstu.doquestion

import android.graphics.Color
import android.os.Environment
import android.view.View
import android.widget.FrameLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.xh.common.question.IQuestionInfo
import com.xh.handwritingtool.bean.HandWritingToolMoreConfig
import com.xh.handwritingtool.weiget.HandWritingToolView
import com.xh.lkrdstu.R
import com.xh.lkrdstu.doquestion.adapter.SonQuestionPagerAdapter
import com.xh.lkrdstu.doquestion.bean.QuestionBean
import com.xh.lkrdstu.doquestion.bean.QuestionContent
import com.xh.lkrdstu.doquestion.bean.ReDoQuestionBean
import com.xh.lkrdstu.doquestion.bean.StudentQuestionBean
import com.xh.lkrdstu.doquestion.utils.DoQuestionUtils
import com.xh.questiontype.QTQuestionView
import com.xh.questiontype.bean.QTQuestion
import com.xh.questiontype.bean.QTQuestionAnswer
import com.xh.questiontype.bean.QTResultEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** DoQuestionUtils, SonQuestionPagerAdapter, QuestionContent. */
@RunWith(RobolectricTestRunner::class)
class DoQuestionUtilsTest {
    private val gson = Gson()
    private val app = RuntimeEnvironment.getApplication()

    /** A question as the server sends it, with the student's replies (text to proofread result) by index. */
    private fun question(id: String, type: Int, vararg replies: Pair<String, Int>) =
        QTQuestion(gson.fromJson("""{"questionId":"$id","parentQuestionId":"p","questionSystemType":$type}""", QuestionBean::class.java)).also {
            // Each reply goes in at its position as the key, with the given text and proofread
            // result.
            replies.forEachIndexed { i, (reply, result) -> it.results().put(i, QTResultEntity().apply { index = i; stuReply = reply; proofreadResult = result }) }
        }

    private fun QTQuestion.results() = getQTQuestionEntity().resultDataSparse

    /**
     * A type-10 part is graded per section through sectionIndex and sectionProofreadResult, not
     * through stuReply.
     */
    private fun section(index: Int, result: Int) = QTResultEntity().apply { sectionIndex = index; sectionProofreadResult = result }

    private fun replies(json: String): List<QTResultEntity> = gson.fromJson(json, object : TypeToken<List<QTResultEntity>>() {}.type)

    @Test
    fun subjectiveAnswerGoesToAFileThenToUrls() {
        // Mounted external storage with registered free space lets storeStudentQuestionBean write
        // the .hw file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000)
        val q = question("q3", 3, "stroke-a" to 0, "stroke-b" to 0)
        val bean = StudentQuestionBean()
        // Writes both replies to one .hw file and puts that file's path in place of each reply in
        // studentAnswer. The question's own replies stay as they were, which the assertions below
        // check.
        DoQuestionUtils.storeStudentQuestionBean(true, bean, q)

        val saved = replies(bean.studentAnswer)
        val path = saved[0].stuReply
        assertTrue(path.endsWith(".hw"))
        assertEquals(path, saved[1].stuReply)
        assertEquals(listOf("stroke-a", "stroke-b"), replies(File(path).readText()).map { it.stuReply })
        assertEquals("stroke-a", q.results()[0].stuReply)
        val json = gson.toJsonTree(bean).asJsonObject
        assertEquals(1, json["answerType"].asInt)
        assertTrue(json["passed"].asBoolean)

        val txt = File(app.cacheDir, "a.txt").apply { writeText("x") }.path
        val other = StudentQuestionBean().apply {
            studentAnswer = gson.toJson(listOf(QTResultEntity().apply { stuReply = "/gone/x.hw" }, QTResultEntity().apply { stuReply = txt }))
        }
        // Neither the missing .hw path nor the existing .txt file is listed. The shared path
        // appears once for each reply that holds it.
        assertEquals(listOf(path, path), DoQuestionUtils.needUploadPaths(listOf(bean, other)))
        // Every reply whose text is a key of the map gets that URL in its place.
        DoQuestionUtils.convertPathsToUrls(listOf(bean), mapOf(path to "http://files/x.hw"))
        assertEquals(listOf("http://files/x.hw", "http://files/x.hw"), replies(bean.studentAnswer).map { it.stuReply })
    }

    @Test
    fun choiceCompletionAccuracyAndRedoRules() {
        val choice = question("c", 1)
        choice.results().put(3, QTResultEntity().apply { stuReply = "D" })
        choice.results().put(1, QTResultEntity().apply { stuReply = "A"; proofreadResult = 1 })
        // Of the two entries, only the one at index 1 stays, still keyed by 1.
        val kept = DoQuestionUtils.dealChoiceQuestion(choice)
        assertEquals(1, kept.size())
        assertEquals("A", kept[1].stuReply)

        val blank = question("b", 2, "x" to 1, "" to 0)
        // A blank question counts as finished only when every reply is non-empty; the empty second
        // reply makes this false.
        assertFalse(DoQuestionUtils.judgeDoingProblemFinish(blank))
        blank.results()[1].stuReply = "y"
        assertTrue(DoQuestionUtils.judgeDoingProblemFinish(blank))

        // Section 1 has an empty entry, so this type-10 question is not finished until it is
        // replaced below.
        val multi = question("m", 10).apply { results().put(0, section(0, 1)); results().put(1, QTResultEntity()) }
        assertFalse(DoQuestionUtils.judgeDoingProblemFinishForComplex(listOf(blank, multi)))
        multi.results().put(1, section(1, 1))
        assertTrue(DoQuestionUtils.judgeDoingProblemFinishForComplex(listOf(blank, multi)))
        // a finished type-10 son goes on to the ones after it
        val open = question("o", 2, "" to 0)
        val halfDone = question("hd", 10).apply { results().put(0, section(0, 1)); results().put(1, QTResultEntity()) }
        // Although multi is now finished, the check goes on to open, whose reply is empty, so the
        // result is false.
        assertFalse(DoQuestionUtils.judgeDoingProblemFinishForComplex(listOf(multi, open)))
        assertFalse(DoQuestionUtils.judgeDoingProblemFinishForComplex(listOf(multi, halfDone)))

        // objective ones graded locally: choice right, blank half wrong, multi all sections right,
        // half one section wrong; the subjective one is not counted
        val half = question("h", 10).apply { results().put(0, section(0, 1)); results().put(1, section(1, 2)) }
        // Four objective questions are counted, and the subjective type 3 is left out. Only choice
        // and multi are right, because blank has a wrong reply and half has a wrong section, so
        // the rate is 2 of 4.
        val result = DoQuestionUtils.calculateAccuracy(false, listOf(choice, blank, multi, half, question("s", 3, "x" to 1)))
        assertEquals(4, result.notNeedProofreadCount)
        assertEquals(2, result.notNeedProofreadRightCount)
        assertEquals("50.00", DoQuestionUtils.formatAccuracy(result.notNeedProofreadRightCount, result.notNeedProofreadCount))
        // 2 of 3 is 66.666…, rounded to two decimals as 66.67.
        assertEquals("66.67", DoQuestionUtils.formatAccuracy(2, 3))
        // Zero questions give 0.00 rather than a division error.
        assertEquals("0.00", DoQuestionUtils.formatAccuracy(0, 0))

        val redo = gson.fromJson("""[{"questionId":"b"}]""", Array<ReDoQuestionBean>::class.java).toList()
        // The question whose id is in the redo list, b, is dropped; the others keep their order.
        assertEquals(listOf(choice, multi), DoQuestionUtils.filterWrongQuestions(mutableListOf(choice, blank, multi), redo))
    }

    @Test
    fun sonQuestionPagesTakeToolConfigAndHideSubjectiveProofread() {
        val objective = question("o", 1, "A" to 1)
        val subjective = question("s", 3, "x" to 1)
        // Per the assertions, the first argument becomes drawType and the last becomes actionType.
        val tool = HandWritingToolView(app, HandWritingToolMoreConfig(2, null, Color.RED, 3f, 1))
        val adapter = SonQuestionPagerAdapter(listOf(objective, subjective), tool)
        val pager = FrameLayout(app)
        // instantiateItem adds each page to the container, so both pages count as children.
        val views = (0..1).map { (adapter.instantiateItem(pager, it) as View).findViewById<QTQuestionView>(R.id.qt_son_question_view) }
        assertEquals(2, pager.childCount)
        for (v in views) {
            assertEquals(2, v.hwConfig.drawType)
            assertEquals(1, v.hwConfig.actionType)
            assertEquals(Color.RED, v.hwConfig.penColor)
        }
        assertEquals(listOf(objective, subjective), adapter.question)

        adapter.setHandWritingToolMoreConfig(HandWritingToolMoreConfig(2, 5, Color.BLUE, 3f, 0))
        // With 5 as the second argument, the subjective page's config reports drawType 5,
        // replacing 2.
        assertEquals(5, views[1].hwConfig.drawType)
        assertEquals(0, views[1].hwConfig.actionType)

        // Reloading applies the proofread state: the objective page shows its right icon, and both
        // proofread icons stay hidden on the subjective page.
        adapter.reloadQuestions()
        assertEquals(View.VISIBLE, views[0].findViewById<View>(R.id.qt_proofread_right_iv).visibility)
        for (id in listOf(R.id.qt_proofread_result_iv, R.id.qt_proofread_right_iv)) {
            assertEquals(View.GONE, views[1].findViewById<View>(id).visibility)
        }
    }

    @Test
    fun questionContentListsItsAnswerFiles() {
        val content = gson.fromJson(
            """{"questionId":"q9","childQuestionIds":["11","12"],"answerFiles":[{"answerContent":"A","index":1,"optionsNum":4},{"answerContent":"C","index":2}]}""",
            QuestionContent::class.java
        )
        val info: IQuestionInfo = content
        assertEquals(listOf("A", "C"), info.answers.map { (it as QTQuestionAnswer).answerContent })
        // stem returns the content object itself, not a copy.
        assertSame(content, info.stem)
        assertEquals("q9", info.questionId)
        assertEquals(setOf("11", "12"), info.childQuestionIds)
    }
}
