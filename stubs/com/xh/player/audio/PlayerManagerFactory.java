// Stand-in for the maker's player SDK (com.xh.player, not served): the app uses only the nested
// type Type, as a parameter type, and names none of its values.
package com.xh.player.audio;

public class PlayerManagerFactory {
    public enum Type {
    }
}
