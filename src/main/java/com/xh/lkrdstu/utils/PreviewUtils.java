/*
 * Renders page thumbnails of a PDF file into ImageViews with Pdfium on a background thread and
 * keeps them in a memory cache. The constructor opens the file and the document. loadBitmapFromPdf
 * sizes the bitmap from the page aspect ratio known to the given PDFView, shows a cached bitmap at
 * once, or else queues rendering on a single worker thread. Rendering opens the page, draws it,
 * closes it through reflection, caches the result and posts it to the main thread, where the
 * view's tag decides whether it is still wanted. clear closes the document so that later renders
 * do nothing, and shutdownNow stops the worker.
 */
package com.xh.lkrdstu.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.github.barteksc.pdfviewer.PDFView;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewUtils {
    private ImageCache imageCache;
    private ExecutorService executorService;
    private PdfiumCore pdfiumCore;
    private PdfDocument pdfDocument;
    private PDFView pdfView;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Fetched by reflection on the first render; it maps page index to native page pointer.
     */
    private Map<Integer, Long> mNativePagesPtr;
    private Method methodNativeClosePage;

    public PreviewUtils(String filePath, PDFView pdfView) {
        this.pdfView = pdfView;
        ParcelFileDescriptor parcelFileDescriptor = null;
        // If opening fails, the exception is printed and the descriptor closed, which leaves
        // pdfiumCore or pdfDocument null, so loadBitmapFromPdf then returns without doing
        // anything.
        try {
            parcelFileDescriptor = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
            pdfiumCore = new PdfiumCore(pdfView.getContext());
            pdfDocument = pdfiumCore.newDocument(parcelFileDescriptor);
        } catch (Exception e) {
            e.printStackTrace();
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException ignored) {
                }
            }
        }

        imageCache = new ImageCache();
        // The cache and executor are created even when opening failed.
        executorService = Executors.newSingleThreadExecutor();
    }

    public void loadBitmapFromPdf(ImageView imageView, int pageIndex, int outH) {
        if (imageView == null || pdfiumCore == null || pdfDocument == null || pageIndex < 0) {
            return;
        }

        try {
            final String tag = "" + pageIndex;
            // The tag records which page this view currently wants, so a reused view that asks for
            // another page overwrites it and stale renders are dropped when posted.
            imageView.setTag(tag);

            // Keeps the page's aspect ratio, truncated to int; for example, outH 200 on a 600x800
            // page gives outW = 200*600/800 = 150.
            int outW = (int) (outH * pdfView.getPageSize(pageIndex).getWidth()
                    / pdfView.getPageSize(pageIndex).getHeight());

            Bitmap bitmap = imageCache.getBitmapFromLruCache(tag);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                // A single-thread executor runs renders one at a time in request order.
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            genBitmap(pageIndex, outW, outH, tag, imageView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with clear, so the document cannot be closed during a render; once clear has
     * nulled pdfiumCore, this returns without work.
     */
    private synchronized void genBitmap(int pageIndex, int outW, int outH, String tag, ImageView imageView) {
        try {
            if (pdfiumCore == null) {
                return;
            }

            pdfiumCore.openPage(pdfDocument, pageIndex);

            //Config_RGB_565的内存开销是Config_ARGB_8888的一半
            Bitmap bitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.RGB_565);
            pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageIndex, 0, 0, outW, outH);

            //渲染之后PdfDocument的私有属性mNativePagesPtr依旧缓存着页面，这里手动移除并关闭该页
            if (mNativePagesPtr == null) {
                hookPdf();
            }
            // remove takes the pointer out of the document's page map, and the reflected call
            // closes that native page, so each render reopens its page.
            methodNativeClosePage.invoke(pdfiumCore, mNativePagesPtr.remove(pageIndex));

            if (bitmap != null) {
                imageCache.addBitmapToLruCache(tag, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread and sets the bitmap only if the view still asks
                        // for this page.
                        if (imageView.getTag().toString().equals(tag)) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hookPdf() {
        // Read once by field name; later renders reuse the map and the close method.
        mNativePagesPtr = (Map<Integer, Long>) ReflectUtil.getField(pdfDocument, "mNativePagesPtr");
        try {
            methodNativeClosePage = pdfiumCore.getClass().getDeclaredMethod("nativeClosePage", long.class);
            methodNativeClosePage.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    /**
     * After this, the cache can still be used, but queued or new renders return early because
     * pdfiumCore is null.
     */
    public synchronized void clear() {
        imageCache.clearCache();
        if (pdfiumCore != null) {
            pdfiumCore.closeDocument(pdfDocument);
            pdfiumCore = null;
        }
    }

    public void shutdownNow() {
        try {
            // Interrupts a running render and discards queued ones; any exception is rethrown
            // unchecked.
            executorService.shutdownNow();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public class ImageCache {
        private LruCache<String, Bitmap> lruCache;

        public ImageCache() {
            final int maxMemory = (int) Runtime.getRuntime().maxMemory();
            // Capacity is one eighth of the maximum heap in bytes, for example 32 MB for a 256 MB
            // heap; since sizeOf returns each bitmap's byte count, the limit is on memory rather
            // than on entry count.
            final int cacheSize = maxMemory / 8;
            lruCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }

        public synchronized Bitmap getBitmapFromLruCache(String key) {
            if (lruCache != null) {
                return lruCache.get(key);
            }
            return null;
        }

        public synchronized void addBitmapToLruCache(String key, Bitmap bitmap) {
            // An existing entry is kept, so a second bitmap for the same key is not stored.
            if (getBitmapFromLruCache(key) == null) {
                if (lruCache != null && bitmap != null)
                    lruCache.put(key, bitmap);
            }
        }

        public void clearCache() {
            if (lruCache != null) {
                lruCache.evictAll();
            }
        }
    }
}
