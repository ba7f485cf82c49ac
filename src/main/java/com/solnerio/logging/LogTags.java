/*
 * Declares an empty class in the logging package with no members.
 */
package com.solnerio.logging;

public class LogTags {
}
