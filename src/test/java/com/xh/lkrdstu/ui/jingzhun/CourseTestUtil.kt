package com.xh.lkrdstu.ui.jingzhun

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [cond] holds (HTTP answers are posted to it from OkHttp's threads). */
fun waitFor(what: String, cond: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** Lets delayed main-looper work run (and the click guard's clock move on). */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Lays the list out at a fixed size and returns the row view at [position]. */
fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1000, 3000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}
