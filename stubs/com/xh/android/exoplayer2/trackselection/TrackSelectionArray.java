// Stand-in for the maker's ExoPlayer fork (com.xh.android.exoplayer2, not served): only the members this app calls.
// The app uses it as a parameter type only, so it has no members.
package com.xh.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
