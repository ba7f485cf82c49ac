/*
 * Turns double quotes, parentheses and spaces in labels into hyphens, and recognizes bracketed
 * system-folder prefixes.
 */
package com.solnerio.helper;

public class GmailHelper {
	public static String replaceLabelSpecialCharacter(String label)
	{
		return label.replaceAll("[\"() ]", "-");
	}

	public static boolean isSystemFolder(String folder)
	{
		return (folder.startsWith("[Gmail]") || folder.startsWith("[GoogleMail]"));
	}
}
