// Stand-in for pdfium-android (com.shockwave.pdfium, native code the JVM cannot load): the members that
// AndroidPdfViewer's PDFView and PreviewUtils use; the PDF work is handed to PDFBox (org.apache.pdfbox).
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.shockwave.pdfium.util.Size;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 打开文档、读页数和页尺寸、把页面画进 Bitmap。页尺寸同 pdfium：按屏幕 dpi 换算成像素。
 */
public class PdfiumCore {
    private static final String TAG = PdfiumCore.class.getName();

    /** 同 pdfium：所有操作排队进行 */
    private static final Object lock = new Object();
    private static final AtomicLong nextPagePtr = new AtomicLong(1);

    private final int mCurrentDpi;
    /** 打开着的页指针 */
    private final Set<Long> openPages = new HashSet<>();

    public PdfiumCore(Context ctx) {
        mCurrentDpi = ctx.getResources().getDisplayMetrics().densityDpi;
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        return newDocument(fd, null);
    }

    /**
     * 文件描述符随文档关闭
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        PdfDocument document = newDocument(readAll(new FileInputStream(fd.getFileDescriptor())), password);
        document.parcelFileDescriptor = fd;
        return document;
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        synchronized (lock) {
            return new PdfDocument(password == null ? PDDocument.load(data) : PDDocument.load(data, password));
        }
    }

    public int getPageCount(PdfDocument doc) {
        synchronized (lock) {
            return doc.pdf.getNumberOfPages();
        }
    }

    /**
     * 打开一页，返回页指针；页序号越界时抛出
     */
    public long openPage(PdfDocument doc, int pageIndex) {
        synchronized (lock) {
            doc.pdf.getPage(pageIndex);
            // pdfium returns a native page pointer. Here the value comes from a counter starting
            // at 1 and shared by all instances, and it means something only as a key in openPages
            // and mNativePagesPtr.
            long pagePtr = nextPagePtr.getAndIncrement();
            openPages.add(pagePtr);
            doc.mNativePagesPtr.put(pageIndex, pagePtr);
            return pagePtr;
        }
    }

    /**
     * 关闭一页（名字同 pdfium，PreviewUtils 通过反射调用）
     */
    private void nativeClosePage(long pagePtr) {
        synchronized (lock) {
            openPages.remove(pagePtr);
        }
    }

    /**
     * 页尺寸（像素，按屏幕 dpi）
     */
    public Size getPageSize(PdfDocument doc, int index) {
        synchronized (lock) {
            float[] size = pageSize(doc.pdf.getPage(index));
            return new Size((int) (size[0] * mCurrentDpi / 72), (int) (size[1] * mCurrentDpi / 72));
        }
    }

    /** 页面显示尺寸（点），转了 90/270 度的页宽高互换 */
    private static float[] pageSize(PDPage page) {
        PDRectangle box = page.getCropBox();
        return page.getRotation() % 180 == 0
                ? new float[]{box.getWidth(), box.getHeight()}
                : new float[]{box.getHeight(), box.getWidth()};
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        renderPageBitmap(doc, bitmap, pageIndex, startX, startY, drawSizeX, drawSizeY, false);
    }

    /**
     * 把已打开的一页缩放成 drawSizeX x drawSizeY，左上角放在 bitmap 的 (startX, startY) 处画进 bitmap；
     * 页面底色为白。出错只记日志（同 pdfium）。
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY, boolean renderAnnot) {
        synchronized (lock) {
            try {
                Long pagePtr = doc.mNativePagesPtr.get(pageIndex);
                if (pagePtr == null || !openPages.contains(pagePtr)) {
                    Log.e(TAG, "page " + pageIndex + " is not open");
                    return;
                }
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(java.awt.Color.WHITE);
                // PDFBox clears the page with the background colour first (black unless set)
                graphics.setBackground(java.awt.Color.WHITE);
                graphics.fillRect(startX, startY, drawSizeX, drawSizeY);
                graphics.translate(startX, startY);
                float[] size = pageSize(doc.pdf.getPage(pageIndex));
                doc.renderer.setAnnotationsFilter(annotation -> renderAnnot);
                doc.renderer.renderPageToGraphics(pageIndex, graphics, drawSizeX / size[0], drawSizeY / size[1]);
                graphics.dispose();
                int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            } catch (Exception e) {
                Log.e(TAG, "render page " + pageIndex + " failed", e);
            }
        }
    }

    /**
     * pdfium reads the document's info strings (title, author, subject and so on) into Meta. This
     * stub returns an empty Meta with no fields, whatever the file contains.
     */
    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    /**
     * 目录：本应用不用书签，不读取
     */
    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return new ArrayList<>();
    }

    /**
     * 页面上的链接（页内跳转或网址）
     */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        List<PdfDocument.Link> links = new ArrayList<>();
        synchronized (lock) {
            try {
                for (PDAnnotation annotation : doc.pdf.getPage(pageIndex).getAnnotations()) {
                    if (!(annotation instanceof PDAnnotationLink)) {
                        continue;
                    }
                    PDAnnotationLink link = (PDAnnotationLink) annotation;
                    PDAction action = link.getAction();
                    PDDestination dest = link.getDestination();
                    if (dest == null && action instanceof PDActionGoTo) {
                        dest = ((PDActionGoTo) action).getDestination();
                    }
                    Integer destPageIdx = null;
                    if (dest instanceof PDPageDestination && ((PDPageDestination) dest).retrievePageNumber() >= 0) {
                        destPageIdx = ((PDPageDestination) dest).retrievePageNumber();
                    }
                    String uri = action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
                    PDRectangle r = link.getRectangle();
                    links.add(new PdfDocument.Link(new RectF(r.getLowerLeftX(), r.getUpperRightY(),
                            r.getUpperRightX(), r.getLowerLeftY()), destPageIdx, uri));
                }
            } catch (IOException e) {
                Log.e(TAG, "links of page " + pageIndex, e);
            }
        }
        return links;
    }

    /**
     * 页面坐标的区域换算成页面画在 (startX, startY, sizeX x sizeY) 时的屏幕区域（PDFView 的 rotate 恒为 0）
     */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX, int sizeY,
                                 int rotate, RectF coords) {
        // The rotate argument is ignored here, unlike pdfium, which turns the mapped area by it.
        // The page's own rotation is not applied either: the crop box is used as stored.
        synchronized (lock) {
            PDRectangle box = doc.pdf.getPage(pageIndex).getCropBox();
            float scaleX = sizeX / box.getWidth();
            float scaleY = sizeY / box.getHeight();
            RectF mapped = new RectF(startX + (coords.left - box.getLowerLeftX()) * scaleX,
                    startY + (box.getUpperRightY() - coords.top) * scaleY,
                    startX + (coords.right - box.getLowerLeftX()) * scaleX,
                    startY + (box.getUpperRightY() - coords.bottom) * scaleY);
            mapped.sort();
            return mapped;
        }
    }

    public void closeDocument(PdfDocument doc) {
        synchronized (lock) {
            openPages.removeAll(doc.mNativePagesPtr.values());
            doc.mNativePagesPtr.clear();
            try {
                doc.pdf.close();
                if (doc.parcelFileDescriptor != null) {
                    doc.parcelFileDescriptor.close();
                    doc.parcelFileDescriptor = null;
                }
            } catch (IOException e) {
                Log.e(TAG, "close document", e);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
