// Stand-in for pdfium-android (com.shockwave.pdfium, native code the JVM cannot load): the members that
// AndroidPdfViewer's PDFView and PreviewUtils use; the PDF work is handed to PDFBox (org.apache.pdfbox).
package com.shockwave.pdfium.util;

/**
 * 整数尺寸（像素）
 */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
