// Stand-in for the maker's player SDK (com.xh.player, not served): only the members this app calls.
package com.xh.player.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.github.barteksc.pdfviewer.PDFView;

/**
 * 讲义 PDF 视图（PDFView）
 */
public class RecordPDFView extends PDFView {

    public RecordPDFView(Context context, AttributeSet set) {
        super(context, set);
    }
}
