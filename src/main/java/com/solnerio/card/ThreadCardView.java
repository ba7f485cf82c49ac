/*
 * Declares an empty class with no fields or methods.
 */
package com.solnerio.card;

public class ThreadCardView {
}
