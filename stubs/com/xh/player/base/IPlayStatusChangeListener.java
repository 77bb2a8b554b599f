// Stand-in for the maker's player SDK (com.xh.player, not served): the app uses this type only as a
// parameter type, so it has no members.
package com.xh.player.base;

public interface IPlayStatusChangeListener {
}
