package com.xh.common.http

import android.os.Looper
import com.xh.networkclient.HttpRequest
import com.xh.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Business requests carry the common headers, reach the server through HttpBaseReq, and null ids stop them. */
@RunWith(RobolectricTestRunner::class)
class HttpBusinessBaseReqTest {

    /**
     * A data class, so assertEquals compares the parsed answer field by field.
     */
    data class Book(val name: String?, val count: Int)

    /**
     * JUnit builds a new instance per test, so each test gets a fresh server with one route. Any
     * other request, such as POST /books/save, gets 404 with the message not found.
     */
    private val server = StandInServer.start("""{"routes": {"GET /books/info?id=7": {"name": "语文", "count": 2}}}""", null)
    private var book: Book? = null
    private var failure: Pair<Int, String?>? = null
    /**
     * Records the outcome in book or failure, the fields each test polls and asserts on.
     */
    private val callBack = object : BaseRequestCallBack<Book>() {
        override fun success(result: Book?) { book = result }
        override fun failed(code: Int, msg: String?) { failure = code to msg }
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Callbacks are posted to the main looper, so each round idles it before testing cond. That
     * gives up to 250 rounds of 20 ms, about 5 s, before the test fails.
     */
    private fun waitFor(cond: () -> Boolean) {
        repeat(250) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        fail("timed out")
    }

    @Test
    fun mapGetParsesAnswerAndSendsCommonHeaders() {
        // The map's id=7 must turn into the query ?id=7 to match the only route.
        HttpBusinessBaseReq.baseHttpMapRequest("", HttpRequest.RequestMethod.GET, "/books/info", mapOf<String, Any>("id" to 7), true, callBack)
        waitFor { book != null }
        assertEquals(Book("语文", 2), book)
        // single() also asserts that exactly one request was sent.
        val headers = server.requests().single().headers
        assertEquals(RuntimeEnvironment.getApplication().packageName, headers["PackageName"])
        assertEquals("0", headers["organizationId"])
        assertTrue(headers.containsKey("VersionCode") && headers.containsKey("VersionName"))
    }

    @Test
    fun postSendsJsonBodyAndServerErrorReachesFailed() {
        HttpBusinessBaseReq.baseHttpBusinessRequest("", HttpRequest.RequestMethod.POST, "/books/save", Book("数学", 1), callBack)
        waitFor { failure != null }
        assertEquals(404 to "not found", failure)
        val request = server.requests().single()
        assertEquals("POST /books/save", "${request.method} ${request.path}")
        assertEquals("""{"name":"数学","count":1}""", request.body)
    }

    @Test
    fun syncRequestIsAnsweredOnTheCallersThreadBeforeItReturns() {
        // No waitFor here: the assertion right after the call proves the callback ran before the
        // call returned.
        HttpBusinessBaseReq.baseHttpBusinessSyncRequest("", HttpRequest.RequestMethod.GET, "/books/info?id=7", null, callBack)
        assertEquals(Book("语文", 2), book)
        assertEquals(RuntimeEnvironment.getApplication().packageName, server.requests().single().headers["PackageName"])
        HttpBusinessBaseReq.baseHttpBusinessSyncRequest("", HttpRequest.RequestMethod.POST, "/books/save", Book("数学", 1), callBack)
        assertEquals(404 to "not found", failure)
    }

    @Test
    fun nullInPathOrQueryIsStoppedWithMinus2() {
        // The -2 is asserted with no waiting, so the null check answers on the calling thread.
        HttpBusinessBaseReq.baseHttpBusinessRequest("", HttpRequest.RequestMethod.GET, "/users/null/books", null, callBack)
        assertEquals(-2, failure?.first)
        failure = null
        HttpBusinessBaseReq.baseHttpBusinessRequest("", HttpRequest.RequestMethod.GET, "/books?userId=null", null, callBack)
        assertEquals(-2, failure?.first)
        failure = null
        HttpBusinessBaseReq.baseHttpBusinessSyncRequest("", HttpRequest.RequestMethod.GET, "/users/null/books", null, callBack)
        assertEquals(-2, failure?.first)
        // Gives any request that slipped through time to arrive before asserting that the server
        // saw none.
        Thread.sleep(200)
        assertTrue(server.requests().isEmpty())
    }
}
