/*
 * Wraps a single emoji as its string form, built from a Unicode code point, a single char or a
 * ready-made string through the static factories, since the constructor is private. Equality and
 * hashing use only that string, so instances behave as keys in maps and sets no matter which
 * factory made them.
 */
package com.rockerhieu.emojicon.emoji;

import java.io.Serializable;

public class Emojicon implements Serializable {

    private String emoji;

    private Emojicon() {

    }

    public static Emojicon fromCodePoint(int codePoint) {
        final Emojicon emoji = new Emojicon();
        emoji.emoji = newString(codePoint);
        return emoji;
    }

    public static Emojicon fromChar(char ch) {
        final Emojicon emoji = new Emojicon();
        emoji.emoji = Character.toString(ch);
        return emoji;
    }

    public static Emojicon fromChars(String value) {
        final Emojicon emoji = new Emojicon();
        emoji.emoji = value;
        return emoji;
    }

    public String getEmoji() {
        return emoji;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal when their strings match, so fromCodePoint(0x41) and fromChar('A')
        // compare equal because both hold a one-char string.
        return o instanceof Emojicon && emoji.equals(((Emojicon) o).emoji);
    }

    @Override
    public int hashCode() {
        return emoji.hashCode();
    }

    // Converts a Unicode code point into the string holding that character
    public static final String newString(int codePoint) {
        // A code point up to 0xFFFF fits one char and is cast directly, e.g. 0x263A gives a
        // one-char string; a larger one such as 0x1F600 has charCount 2 and becomes a two-char
        // surrogate pair.
        return Character.charCount(codePoint) == 1 ? String.valueOf((char) codePoint) : new String(Character.toChars(codePoint));
    }
}
