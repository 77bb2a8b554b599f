package com.xh.lkrdstu.doquestion

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper (advancing its clock with the real time waited) until [cond] holds: HTTP, render
 * and image results are posted to it.
 */
fun awaitMain(what: String, cond: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (cond()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}
