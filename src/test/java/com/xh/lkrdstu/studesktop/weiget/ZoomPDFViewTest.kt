/*
 * Before each test, PDFBox writes a two-page PDF to the cache directory, and the PDF is loaded
 * into a ZoomPDFView that is laid out at 400x600 px. The test then waits until the render callback
 * has fired, and the view is recycled afterwards. One test drives zoom limits, width fitting and
 * the touch flags. The other sends a thumbnail request through PreviewUtils and checks that a
 * render arriving after the ImageView's tag has changed is not shown. It then checks that the
 * cached bitmap is shown on the next request.
 */
package com.xh.lkrdstu.studesktop.weiget

import android.app.Activity
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.ImageView
import com.xh.lkrdstu.doquestion.awaitMain
import com.xh.lkrdstu.utils.PreviewUtils
import com.zhitongyunle.xh_handwriting.HandWritingView
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** ZoomPDFView and PreviewUtils, on a two-page PDF (200x300 and 400x300 pt) of white paper, red on its left half. */
@RunWith(RobolectricTestRunner::class)
class ZoomPDFViewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pdf = File(app.cacheDir, "two-pages.pdf")
    private lateinit var view: ZoomPDFView

    @Before
    fun showPdf() {
        PDDocument().use { doc ->
            for (width in listOf(200f, 400f)) {
                val page = PDPage(PDRectangle(width, 300f))
                doc.addPage(page)
                // Red is filled from x = 0 to width/2 over the full page height, so only the
                // left/right split matters for the pixel checks in the thumbnail test.
                PDPageContentStream(doc, page).use { it.setNonStrokingColor(1f, 0f, 0f); it.addRect(0f, 0f, width / 2, 300f); it.fill() }
            }
            doc.save(pdf)
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        view = ZoomPDFView(activity, null)
        activity.setContentView(view, ViewGroup.LayoutParams(400, 600))
        // The view is measured and laid out by hand before load. This makes the zoom numbers below
        // relative to a 400 px width: the 400 pt page fits at 1, the 200 pt page at 2.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 600)
        // Before load runs, the view must not report itself as loaded.
        assertFalse(view.isLoaded)
        var shown = false
        // The onRender callback is the only thing that sets the flag that awaitMain waits on.
        view.fromFile(pdf).onRender { shown = true }.load()
        awaitMain("pdf shown") { shown }
    }

    @After
    fun recycle() = view.recycle()

    @Test
    fun showsPdfKeepsMinZoomFitsWidestPageAndBlocksTouch() {
        assertTrue(view.isLoaded)
        assertEquals(2, view.pageCount)
        view.zoomTo(3f)
        // Asking for a zoom of 0.2 should be clamped, so the zoom lands on minZoom rather than
        // 0.2.
        view.zoomCenteredTo(0.2f, PointF(0f, 0f))
        assertEquals(view.minZoom, view.zoom, 0.001f)
        view.zoomTo(3f)
        // The zoom is first raised to 3 so that fitMaxWidth has to change it. The result is set by
        // the widest page: 400 pt over 400 px gives 1.
        view.fitMaxWidth()
        assertEquals(1f, view.zoom, 0.01f) // the narrower first page would give 2

        // A single ACTION_DOWN event at (5, 5) is reused for all three dispatches. Only the view's
        // flags change between them.
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0)
        view.setFreeze(true)
        // When frozen, the view consumes the touch.
        assertTrue(view.dispatchTouchEvent(down))
        view.setFreeze(false)
        view.setIntercept(true)
        // With intercept set, the touch is not consumed.
        assertFalse(view.dispatchTouchEvent(down))
        view.setIntercept(false)
        // An editable HandWritingView attached to the view also makes it decline the touch.
        view.setHandWritingView(HandWritingView(app, null).apply { isEditable = true })
        assertFalse(view.dispatchTouchEvent(down))
    }

    @Test
    fun previewRendersThumbnailOffMainIntoTheViewStillTaggedForIt() {
        val preview = PreviewUtils(pdf.path, view)
        val image = ImageView(app)
        // This asks for page index 1, the 400x300 pt page, at a height of 60 px. Keeping the
        // aspect ratio, the width is 60 * 400 / 300 = 80.
        preview.loadBitmapFromPdf(image, 1, 60)
        image.tag = "rebound" // the view shows another page before the render arrives
        // The render lands in the LRU cache under the page index as a string, here "1".
        awaitMain("thumbnail") { preview.imageCache.getBitmapFromLruCache("1") != null }
        // The sleep and the looper idle give any result posted from the render thread time to
        // reach the ImageView. The drawable stays null because the tag no longer matches.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(image.drawable)

        preview.loadBitmapFromPdf(image, 1, 60) // cached: shown at once
        val thumb = (image.drawable as BitmapDrawable).bitmap
        assertEquals(60, thumb.height)
        assertEquals(80f, thumb.width.toFloat(), 1f)
        // The left half of the 80 px thumbnail is x < 40, so x = 20 is red and x = 60 is white.
        assertEquals(Color.RED, thumb.getPixel(20, 30))
        assertEquals(Color.WHITE, thumb.getPixel(60, 30))
        // The cache is cleared and the render executor is shut down, so no work outlives the test.
        preview.clear()
        preview.shutdownNow()
    }
}
