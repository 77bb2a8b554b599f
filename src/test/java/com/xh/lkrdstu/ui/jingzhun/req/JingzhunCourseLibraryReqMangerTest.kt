/*
 * A user is signed in through CPVDUserData and UserInfoBean is initialised from it. A
 * StandInServer is started with the canned routes in DATA, and MakeStudyPlanActivity is opened
 * before the calls. The main test calls each JingzhunCourseLibraryReqManger method, waits until
 * ten callbacks have written into got, and compares the parsed results. It then checks the method,
 * path and query of the recorded requests. The second test clears the user id and expects
 * getBookMetaData to fail with -2 without reaching the server.
 */
package com.xh.lkrdstu.ui.jingzhun.req

import com.xh.lkrdstu.base.UserInfoBean
import com.xh.lkrdstu.studyplan.MakeStudyPlanActivity
import com.xh.lkrdstu.ui.jingzhun.waitFor
import com.xh.standin.StandInServer
import com.xuehai.provider.core.db.CPVDUserData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JingzhunCourseLibraryReqMangerTest {
    private lateinit var server: StandInServer
    /**
     * Each success writes its own key, while every failure writes the one key fail. Missing
     * entries are caught by the equality checks after the wait.
     */
    private val got = mutableMapOf<String, Any?>()

    @Before
    fun setUp() {
        CPVDUserData.setUser(CPVDUserData().apply {
            userId = "7"; userName = "小明"; schoolId = 12; accessToken = "tk"; permissionCodes = emptyList()
        })
        UserInfoBean.initUserInfo(RuntimeEnvironment.getApplication())
        // The first argument is the route table, which maps a method and path (with an optional
        // exact query) to the JSON body returned.
        server = StandInServer.start(DATA, null)
        // startEvaluation / getEvaluationResult show their progress dialog on the current screen
        Robolectric.buildActivity(MakeStudyPlanActivity::class.java).setup()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun eachCallReachesServerAndParses() {
        val m = JingzhunCourseLibraryReqManger
        val fail: (String) -> Unit = { got["fail"] = it }
        // This is the only call here whose failure callback receives a code as well as the
        // message.
        m.getBookMetaData({ got["meta"] = it }, { _, msg -> got["fail"] = msg })
        m.getBookTreeKnowledge(7, 2, 1, { got["book"] = it }, fail)
        m.getLessonTreeKnowledge(11L, 22L, { got["lesson"] = it }, fail)
        m.getStageTreeKnowledge(2, 2, { got["stage"] = it }, fail)
        // The two paper-list calls differ only by tag code. The routes key on the full query, so A
        // returns a list of papers and B returns an object with paperList.
        m.getEvaluationPaperList(7, 2, "A", 1, { got["papers"] = it }, fail)
        m.getEvaluationPaperList3(7, 2, "B", 1, { got["papers3"] = it }, fail)
        m.startEvaluation(StartEvaluationReqBean("7", "p1", "A"), { got["start"] = it }, fail)
        m.finishEvaluation(FinishEvaluationReqBean("7", "w1", "p1"), { got["finish"] = true }, fail)
        m.getEvaluationResult(7, 2, "A", 1, { got["result"] = it }, fail)
        m.reportCloudWork(ReportCloudWorkReqBean("7", "w1", "p1"), { got["report"] = it }, fail)
        // The HTTP answers arrive on OkHttp threads and are posted to the main looper, which
        // waitFor keeps running until all ten keys are present.
        waitFor("10 answers") { got.size == 10 }

        assertEquals(listOf(com.xh.lkrdstu.bean.CourseLibraryStage(2, "初中")), got["meta"])
        assertEquals(KnowledgeTreeData("k1", "代数", "T1", listOf(KnowledgeTreeData("k11", "方程"))), got["book"])
        assertEquals("k2", (got["lesson"] as KnowledgeTreeData).id)
        assertEquals("k3", (got["stage"] as KnowledgeTreeData).id)
        assertEquals(listOf(JingzhunCourseLibraryReqManger.EvaluationPaperBean(true, "p1", "卷一")), got["papers"])
        // This walks the B response down to the first record of the first paper, whose paperId is
        // p2 in DATA.
        assertEquals("p2", (got["papers3"] as JingzhunCourseLibraryReqManger.EvaluationPaperBean2).paperList!![0].practiceRecords!![0].paperId)
        assertEquals(StartEvaluationResBean("w1", "p1"), got["start"])
        assertEquals(JingzhunCourseLibraryReqManger.EvaluationResultData("p1", 87.5, "w1", true), got["result"])
        // The finish callback's argument is not inspected, so the only check is that the call
        // succeeded.
        assertEquals(true, got["finish"])

        val seen = server.requests().map { "${it.method} ${it.path}" }
        // The school id is read back after initUserInfo rather than assumed from the 12 given to
        // CPVDUserData.
        val school = UserInfoBean.mSchoolId
        // Each listed request must appear somewhere in the recorded ones. The order of requests
        // and any extra requests are not checked.
        listOf(
            "GET /precise/api/v2/book/meta_data/cascade?userId=7&schoolId=$school",
            "GET /precise/api/v1/book/knowledge_tree?grade=7&subject=2&textbookVersion=1&filterNodes=false&userId=7",
            "GET /api/v1/pub/study/user/7/schedule/Knowledge/tree/detail?lessonId=11&scheduleId=22",
            "GET /precise/api/v1/book/stage/knowledge_tree?stage=2&subject=2&userId=7",
            "GET /precise/api/v1/evaluation/paper?grade=7&subject=2&tagCode=B&textbookVersion=1&userId=7",
            "GET /precise/api/v1/evaluation/result?grade=7&subject=2&tagCode=A&textbookVersion=1&userId=7",
            "POST /precise/api/v1/evaluation/create", "POST /precise/api/v1/evaluation/finish",
            "POST /precise/api/v1/pri/evaluation/work/submit"
        ).forEach { assertTrue("$it not in $seen", it in seen) }
        // The create request's JSON body must carry the paperId and tagCode from
        // StartEvaluationReqBean("7", "p1", "A").
        val create = server.requests().first { it.path == "/precise/api/v1/evaluation/create" }.body
        assertTrue(create, create.contains("\"paperId\":\"p1\"") && create.contains("\"tagCode\":\"A\""))
    }

    @Test
    fun nullUserIdStopsWithMinus2() {
        // UserInfoBean was initialised in setUp, so the id is cleared afterwards. The failure code
        // must come back before any request is made.
        UserInfoBean.mUserId = null
        var code: Int? = null
        JingzhunCourseLibraryReqManger.getBookMetaData({ got["meta"] = it }, { c, _ -> code = c })
        assertEquals(-2, code)
        // No request path containing meta_data may have been recorded.
        assertTrue(server.requests().none { it.path.contains("meta_data") })
    }

    companion object {
        /**
         * Routes with an exact query let one path answer differently per tag code. Paths without a
         * query are answered for any query.
         */
        private const val DATA = """{"routes":{
"GET /precise/api/v2/book/meta_data/cascade":[{"stage":2,"stageName":"初中"}],
"GET /precise/api/v1/book/knowledge_tree":{"id":"k1","name":"代数","tagCode":"T1","children":[{"id":"k11","name":"方程"}]},
"GET /api/v1/pub/study/user/7/schedule/Knowledge/tree/detail":{"id":"k2"},
"GET /precise/api/v1/book/stage/knowledge_tree":{"id":"k3"},
"GET /precise/api/v1/evaluation/paper?grade=7&subject=2&tagCode=A&textbookVersion=1&userId=7":[{"finished":true,"paperId":"p1","paperName":"卷一"}],
"GET /precise/api/v1/evaluation/paper?grade=7&subject=2&tagCode=B&textbookVersion=1&userId=7":{"lastPaperId":"p2","paperList":[{"paperId":"p2","practiceRecords":[{"score":60,"paperId":"p2"}]}]},
"POST /precise/api/v1/evaluation/create":{"workId":"w1","paperId":"p1"},
"POST /precise/api/v1/evaluation/finish":{},
"GET /precise/api/v1/evaluation/result":{"paperId":"p1","score":87.5,"workId":"w1","finished":true},
"POST /precise/api/v1/pri/evaluation/work/submit":{"ok":true}}}"""
    }
}
