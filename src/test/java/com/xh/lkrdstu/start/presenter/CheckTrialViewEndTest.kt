package com.xh.lkrdstu.start.presenter

import android.os.Looper
import com.xh.lkrdstu.base.UserInfoBean
import com.xh.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The trial check posts the student id; the stand-in server always says not valid; a failure reaches failedCall. */
@RunWith(RobolectricTestRunner::class)
class CheckTrialViewEndTest {

    /**
     * Results are posted to the main looper, so it is idled each round, up to 250 rounds of 20 ms.
     */
    private fun waitFor(cond: () -> Boolean) {
        repeat(250) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        fail("timed out")
    }

    @Test
    fun serverAnswersNotValid() {
        // Started with no config; its trial check answers not valid.
        val server = StandInServer.start(null, null)
        try {
            UserInfoBean.mUserId = "1002"
            var valid: Boolean? = null
            // The failure callback fails the test, so only the success path may answer.
            StartPagePresenter().checkTrialViewEnd({ valid = it }, { code, msg -> fail("failed $code $msg") })
            waitFor { valid != null }
            assertEquals(false, valid)
            val request = server.requests().single()
            assertEquals("/appcenter/api/v1/learnRoute/validStudents", request.path)
            assertTrue(request.body.contains("1002"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun serverDownReachesFailedCall() {
        val deadUrl = StandInServer.start(null, null).run { stop(); baseUrl() }
        System.setProperty("xh.standin.url", deadUrl)
        try {
            UserInfoBean.mUserId = "1002"
            var code: Int? = null
            StartPagePresenter().checkTrialViewEnd({ fail("success $it") }, { c, _ -> code = c })
            waitFor { code != null }
            // A connection failure reaches failedCall with code -1, unlike the -2 for null ids in
            // business requests.
            assertEquals(-1, code)
        } finally {
            // Cleared in finally so the dead URL cannot carry into other tests in the same
            // process.
            System.clearProperty("xh.standin.url")
        }
    }
}
