// Stand-in for pdfium-android (com.shockwave.pdfium, native code the JVM cannot load): the members that
// AndroidPdfViewer's PDFView and PreviewUtils use; the PDF work is handed to PDFBox (org.apache.pdfbox).
package com.shockwave.pdfium.util;

/**
 * 浮点尺寸
 */
public class SizeF {
    private final float width;
    private final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
