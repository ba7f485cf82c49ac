/*
 * Declares an empty class in the text package with no members.
 */
package com.solnerio.logging.text;

public class TextMarker {
}
