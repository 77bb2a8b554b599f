// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
// The app only passes it on; the stand-in data sources report no transfer events, so it has no members.
package com.xh.android.exoplayer2.upstream;

public interface TransferListener {
}
