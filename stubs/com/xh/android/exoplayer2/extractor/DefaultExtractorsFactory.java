// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
package com.xh.android.exoplayer2.extractor;

/**
 * Extractor settings: the stand-in player decodes nothing, so the flags have no effect.
 */
public final class DefaultExtractorsFactory {

    public DefaultExtractorsFactory setMp4ExtractorFlags(int flags) {
        return this;
    }
}
