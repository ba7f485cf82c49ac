/*
 * Declares an empty class in the sink package with no members.
 */
package com.solnerio.logging.sink;

public class ConsoleSink {
}
