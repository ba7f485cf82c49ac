/*
 * Wraps a single emoji as its string form, built from a Unicode code point, a single char or a
 * ready-made string through the static factories, since the constructor is private. Equality and
 * hashing use only that string, so instances behave as keys in maps and sets no matter which
 * factory made them.
 */
package com.rockerhieu.emojicon.a;

import java.io.Serializable;

public class a_2 implements Serializable {

    private String a;

    private a_2() {

    }

    public static a_2 a(int codePoint) {
        final a_2 emoji = new a_2();
        emoji.a = b(codePoint);
        return emoji;
    }

    public static a_2 a(char ch) {
        final a_2 emoji = new a_2();
        emoji.a = Character.toString(ch);
        return emoji;
    }

    public static a_2 a(String value) {
        final a_2 emoji = new a_2();
        emoji.a = value;
        return emoji;
    }

    public String a() {
        return a;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal when their strings match, so a(0x41) and a('A') compare equal
        // because both hold a one-char string.
        return o instanceof a_2 && a.equals(((a_2) o).a);
    }

    @Override
    public int hashCode() {
        return a.hashCode();
    }

    // Converts a Unicode code point into the string holding that character
    public static final String b(int codePoint) {
        // A code point up to 0xFFFF fits one char and is cast directly, e.g. 0x263A gives a
        // one-char string; a larger one such as 0x1F600 has charCount 2 and becomes a two-char
        // surrogate pair.
        return Character.charCount(codePoint) == 1 ? String.valueOf((char) codePoint) : new String(Character.toChars(codePoint));
    }
}
