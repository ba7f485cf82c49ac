/*
 * Declares an empty class with no fields or methods.
 */
package com.solnerio.model.cards;

public class CardChildThread {
}
