/*
 * Declares an empty class in the sync package, with no fields or methods.
 */
package com.solnerio.sync;

public class RefreshPlaceholder {

}
