// Stand-in for pdfium-android (com.shockwave.pdfium, native code the JVM cannot load): the members that
// AndroidPdfViewer's PDFView and PreviewUtils use; the PDF work is handed to PDFBox (org.apache.pdfbox).
package com.shockwave.pdfium;

import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.util.HashMap;
import java.util.Map;

/**
 * 打开的 PDF 文档
 */
public class PdfDocument {

    /** 文档信息（PDFView 只传递，本应用不读其内容） */
    public static class Meta {
    }

    /** 书签（PDFView 只传递，本应用不读其内容） */
    public static class Bookmark {
    }

    /** 页面上的链接：区域（页面坐标）、目标页或网址 */
    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }

    final PDDocument pdf;
    final PDFRenderer renderer;
    ParcelFileDescriptor parcelFileDescriptor;

    /** 已打开的页：页序号 -> 页指针（名字同 pdfium，PreviewUtils 通过反射读它） */
    final Map<Integer, Long> mNativePagesPtr = new HashMap<>();

    PdfDocument(PDDocument pdf) {
        this.pdf = pdf;
        this.renderer = new PDFRenderer(pdf);
    }
}
