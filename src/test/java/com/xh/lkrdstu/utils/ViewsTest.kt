/*
 * Robolectric tests for three view helpers: the corner clipping of RoundAngleRelativeView, the
 * state-dependent drawables made by OneDrawableUnits, and the banner binding of ImageNetAdapter.
 * layoutTo gives a view an exact size and position so it can draw without a parent. The two
 * drawing tests run in native graphics mode so pixel colours and alpha can be read back. The
 * adapter test serves a generated PNG from a local server and waits for it to replace the
 * placeholder.
 */
package com.xh.lkrdstu.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.google.gson.Gson
import com.xh.lkrdstu.R
import com.xh.lkrdstu.adapter.ImageNetAdapter
import com.xh.lkrdstu.bean.BannerItemBean
import com.xh.lkrdstu.btnpop.view.base.RoundAngleRelativeView
import com.xh.lkrdstu.doquestion.awaitMain
import com.xh.standin.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** RoundAngleRelativeView, OneDrawableUnits, ImageNetAdapter. */
@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun View.layoutTo(w: Int, h: Int) {
        // EXACTLY specs force the given size whatever the view's own layout params ask for.
        measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        layout(0, 0, w, h)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun roundAngleViewClipsChildrenToItsRadii() {
        val view = RoundAngleRelativeView(app)
        view.addView(View(app).apply { setBackgroundColor(Color.RED) }, RelativeLayout.LayoutParams(-1, -1))
        // Each call lays the view out again and draws into a new 100x100 bitmap, so every radius
        // change is drawn fresh.
        fun draw() = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { view.layoutTo(100, 100); view.draw(Canvas(it)) }

        // With no radius set, the red child reaches the very corner pixel.
        assertEquals(Color.RED, draw().getPixel(0, 0))
        view.setRadius(20)
        draw().let {
            // A radius of 20 cuts away each pixel one step in from a corner, leaving it
            // transparent, while the middle of the top edge at (50,1) stays red.
            for ((x, y) in listOf(1 to 1, 98 to 1, 1 to 98, 98 to 98)) assertEquals(0, Color.alpha(it.getPixel(x, y)))
            assertEquals(Color.RED, it.getPixel(50, 1))
            assertEquals(Color.RED, it.getPixel(50, 50))
        }
        // Only the bottom-left pixel (1,98) turns transparent and (1,1) stays red, so the fourth
        // argument sets that corner alone.
        view.setRadius(0, 0, 0, 20)
        draw().let {
            assertEquals(Color.RED, it.getPixel(1, 1))
            assertEquals(0, Color.alpha(it.getPixel(1, 98)))
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun oneDrawableUnitsPressedAndDisabledDiffer() {
        val enabled = android.R.attr.state_enabled
        // Applies the given state set and returns the drawable the state list picks for it; no
        // arguments means not enabled.
        fun Drawable.at(vararg state: Int) = apply { setState(state) }.current
        val image = OneDrawableUnits.getInstance().createDrawable(R.drawable.index_binner_loading)
        assertNull(image.at(enabled).colorFilter)
        assertEquals(255, image.at(enabled).alpha)
        assertNotNull(image.at(enabled, android.R.attr.state_pressed).colorFilter)
        // With no state the image is drawn at alpha 102, which is 40% of 255.
        assertEquals(102, image.at().alpha)

        val color = OneDrawableUnits.getInstance().createBgColorWithAlphaModeDefault(R.color.white)
        assertEquals(Color.WHITE, (color.at(enabled) as ColorDrawable).color)
        // 0x4D is 77, about 30% of 255, so pressed and disabled both give white at that alpha.
        assertEquals(0x4DFFFFFF, (color.at(enabled, android.R.attr.state_pressed) as ColorDrawable).color)
        assertEquals(0x4DFFFFFF, (color.at() as ColorDrawable).color)
    }

    @Test
    fun imageNetAdapterBindsBannerWithGlide() {
        val dir = File(app.cacheDir, "banner").apply { mkdirs() }
        // A 40x20 PNG, wider than it is tall, so it can be told apart from the square placeholder.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it) }
        File(dir, "b.png").writeBytes(png.toByteArray())
        val server = StandInServer.start("{}", dir)
        try {
            val item = Gson().fromJson("""{"contentUrl":"${server.baseUrl()}/files/b.png"}""", BannerItemBean::class.java)
            val adapter = ImageNetAdapter(listOf(item))
            val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
            holder.itemView.layoutTo(80, 40)
            adapter.onBindViewHolder(holder, 0)
            assertTrue(holder.imageView.clipToOutline)
            fun shown() = (holder.imageView.drawable as BitmapDrawable).bitmap
            // the placeholder (and error) art is square, the served image 40x20
            assertEquals(shown().width, shown().height)
            // Polls until the loaded image, which is wider than tall, has replaced the
            // placeholder.
            awaitMain("banner image") { shown().width > shown().height }
        } finally {
            server.stop()
        }
    }
}
