/*
 * Collects a message's plain text, HTML content and attachments, each starting as null.
 */
package com.solnerio.model;

import java.util.ArrayList;

public class PartResult {

	public String content = null;

	public String htmlContent = null;

	public ArrayList<AttachmentInfo> attachments = null;

}
