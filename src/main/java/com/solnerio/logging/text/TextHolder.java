/*
 * Holds one public, mutable text string, null until assigned.
 */
package com.solnerio.logging.text;

public class TextHolder {
    public String text;
}
