/*
 * Prepares email HTML for display: marks the quoted reply so it can be collapsed, wraps the
 * message in raw conversation templates, extracts bodies, and rewrites inline cid: image sources
 * to local file paths. preprocessHTML is the main path, calling preprocessQuoteHTML first and then
 * filling three templates through java.util.Formatter; AsyncProcessHTMLTask runs that path off the
 * UI thread. The cid methods share one precompiled regex and build local paths with
 * SolnerioUtil.getImageFilePath.
 */
package com.solnerio.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;

import com.solnerio.CrashReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.mailapi.InlineDownloadService;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlContentHelper {
	private static final String TAG = HtmlContentHelper.class.getName();
	/**
	 * Initial capacity of the builder receiving the formatted templates, 65536 chars; it still
	 * grows past that when needed.
	 */
	private static final int BUFFER_SIZE_CHARS = 64 * 1024;
	private static final String ELIEDED_TEXT_DIV_START = "<div class=\"elided-text\">";
	private static final String ELIEDED_TEXT_DIV_END = "</div>";
	public static final String SHOW_QUOTE_TEXT = "<div id=\":14e\" class=\"ajR\" role=\"button\" tabindex=\"0\" aria-label=\"Hide expanded content\" data-tooltip=\"Hide expanded content\"><img class=\"ajT\" src=\"file:///android_asset/web_img/more_toggle.png\"></div>";
	/**
	 * Wraps the quoted part of an HTML message in an elided-text div.
	 * 
	 * @param htmlContent
	 * @return the processed HTML, or the input when no quote is found
	 */
	public static String preprocessQuoteHTML(
			String htmlContent)
	{
		Source rootDoc = new Source(htmlContent);
		// Do we have the two div types we need in order to use this method?
		rootDoc.fullSequentialParse();
		// Two quote markers are looked up: the first element with class gmail_quote and the
		// element with id OLK_SRC_BODY_SECTION.
		Element left = rootDoc.getFirstElementByClass("gmail_quote");
		Element right = rootDoc.getElementById("OLK_SRC_BODY_SECTION");
		
		if(left != null || right != null)
		{
			if(left == null)
				left = right;
			else
			{
				if(right == null)
					right = left;
				else
				{
					// both found: pick one by position
					if(left.getDepth() > right.getDepth())
						left = right;
				}
			}
			
            OutputDocument document = new OutputDocument(rootDoc);

            // Wrap the original content in a div that hides it.
            document.insert(left.getBegin(), ELIEDED_TEXT_DIV_START);
            document.insert(left.getEnd(), ELIEDED_TEXT_DIV_END);
            htmlContent = document.toString(); 

		}
		return htmlContent;
	}
	
	public static String preprocessHTML(Context context, String htmlContent) {
		if (TextUtils.isEmpty(htmlContent)) {
			return null;
		}
		try {
			htmlContent = preprocessQuoteHTML(htmlContent);
			StringBuilder builder = new StringBuilder(BUFFER_SIZE_CHARS);
			Formatter f = new Formatter(builder, null);

			String messageTemplate = readTemplate(context,
					R.raw.template_message);

			int convTemplateId;

			convTemplateId = ThemeManager.isCurrentThemeDark(context) ? R.raw.template_conversation_upper_dark
					: R.raw.template_conversation_upper;
			String convUpper = readTemplate(context, convTemplateId);

			// Read the conversation footer
			String convLower = readTemplate(context,
					R.raw.template_conversation_lower);
			// Arguments must line up in order with the format specifiers in each raw template; a
			// mismatch throws and lands in the catch block.
			append(f, convUpper, 1, 1);

			append(f, messageTemplate, getMessageDomId(), "expanded",
					"mail-show-images", "block", htmlContent);

			append(f, convLower, "initial-load", SHOW_QUOTE_TEXT,
					SHOW_QUOTE_TEXT, 280, true, true, true, true);
			return f.toString();
		} catch (Throwable t) {
			CrashReport.logHandledThrowable(t);
			LogUtil.e(TAG, "Error in preprocess the html, return the orginal HTML");
			return htmlContent;
		}
	}	
	
	/**
	 * @param html
	 * @return Body of HTML containing all children elements, excluding the actual
	 * {@code <body>} tag, or the input when it has no body.
	 */
	public static String getHtmlBody(String html) {
		if (html == null) {
			return null;
		}

		Source e = new Source(html);
		// Only the first body element is used; its content excludes the body tags themselves.
		List<Element> list = e.getAllElements("body");

		if ((list == null) || (list.size() <= 0)) {
			return html;
		}

		OutputDocument builder = new OutputDocument(
				list.get(0).getContent());
		return builder.toString();
	}
	
	/**
	 * Get the message body for conversation
	 * @param html
	 * @return the body without the first gmail quote, or null when there is no body
	 */
	public static String getMessageBody(String html)
	{
		try
		{
			Source e = new Source(html);
			List<Element> quoteList = e.getAllElementsByClass("gmail_quote");
			List<Element> list = e.getAllElements("body");
	
			if ((list == null) || (list.size() <= 0)) {
				return null;
			}
	
			OutputDocument builder = new OutputDocument(
					list.get(0).getContent());
			
			if(quoteList != null && quoteList.size() > 0)
			{
				// Only the first gmail_quote element is removed; later ones stay in the returned
				// body.
				builder.remove(quoteList.get(0));
			}
			
			return builder.toString();
		}
		catch(Throwable t)
		{
			// On error the unmodified input is returned, unlike the null returned when there is no
			// body.
			CrashReport.logHandledThrowable(t);
			LogUtil.e(TAG, "Error in getMessageBody, return the orginal HTML");
			return html;
		}
	}
	
	private static String readTemplate(Context context, int resId) {
		InputStreamReader reader = null;
		StringBuilder template = new StringBuilder();

		try {
			try {
				reader = new InputStreamReader(context.getResources()
						.openRawResource(resId), "UTF-8");
				char[] buf = new char[4096];
				int n;

				while ((n = reader.read(buf)) > 0) {
					template.append(buf, 0, n);
				}

				return template.toString();
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		} catch (IOException ioe) {
			CrashReport.logHandledException(ioe);
			Resources.NotFoundException nfe = new Resources.NotFoundException(
					"Unable to open template id="
							+ Integer.toHexString(resId) + " exception="
							+ ioe.getMessage());
			throw nfe;
		}
	}

	private static void append(Formatter f, String format, Object... args) {
		f.format(format, args);
	}

	private static String getMessageDomId() {
		return "messageDomId";
	}
	
	/**
	 * Group 1 is the img tag up to and including the opening quote of src, group 2 the attribute
	 * value, group 3 the closing quote; only group 2 is read, and tag and attribute names match in
	 * any case.
	 */
	private static Pattern cidPattern = Pattern.compile("(<[Ii][Mm][Gg]\\s*[^>]*?\\s+[Ss][Rr][Cc]\\s*=\\s*[\"'])([^\"']+?)([\"'])", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	
	

	public static String replaceAllImageCidToAbsolutePath(String account, String folder, long uid, String html)
	{
		ArrayList<String> cidList = new ArrayList<String>();
		Matcher m = cidPattern.matcher(html);
		while(m.find())
		{
			String s = m.group(2);
			if(s.toLowerCase().startsWith("cid:"))
				cidList.add(s);
		}
		
		if(cidList.size() == 0)
			return html;
 		else
		{
			StringBuilder finalHtml = new StringBuilder(html);
			for(String s : cidList)
			{
				String imgUri = "file://" + SolnerioUtil.getImageFilePath(account, folder, uid, s.substring(4));
				LogUtil.e(TAG, "img " + imgUri);
				int startPos = finalHtml.indexOf(s);
				finalHtml.replace(startPos, startPos + s.length(), imgUri);
			}
			
			return finalHtml.toString();
		}
	}
	
	public static String replaceAllImageCidToAbsolutePath(SolnerioMessage tm, String html)
	{
		ArrayList<String> cidList = new ArrayList<String>();
		Matcher m = cidPattern.matcher(html);
		while(m.find())
		{
			String s = m.group(2);
			if(s.toLowerCase().startsWith("cid:"))
				cidList.add(s);
		}
		
		// Keys are content ids without the cid: prefix, as the later substring(4) lookup relies
		// on; a null or empty map returns html unchanged even when cid references exist.
		HashMap<String, String> map = tm.getInlineAttachment();

		if(map == null || map.size() == 0)
			return html;
 		else
		{			
 			String path;
 			for(Map.Entry<String, String> entry : map.entrySet())
 			{    	    		
 				path = SolnerioUtil.getImageFilePath(tm.getAccount(), tm.getRemoteFolder(), tm.getUid(), entry.getKey());
 				DebugLogger.v("inline: " + path);
 				File f = new File(path);
 	    		if(f != null && f.exists())
 	    		{
					map.put(entry.getKey(), "file:///" + path);
 	    		}
 	    		else
 	    		{
 	    			Intent intent = new Intent(SolnerioApplication.getInstance(), InlineDownloadService.class);
 		    		intent.putExtra("url", entry.getValue());
 		    		intent.putExtra("path", path); 		    		
 		    		SolnerioApplication.getInstance().startService(intent);
 	    		}
 			} 			
 			
			StringBuilder finalHtml = new StringBuilder(html);
			String pathLink;
			for(String s : cidList)
			{
				pathLink = map.get(s.substring(4));
				DebugLogger.v("inline: " + pathLink);
				// A cid with no map entry stays untouched in the HTML.
				if(pathLink != null)
				{
					int startPos = finalHtml.indexOf(s);
					finalHtml.replace(startPos, startPos + s.length(), pathLink);
					
				}
			}
			
			return finalHtml.toString();
		}
	}
	
	public static ArrayList<String> getAllCidPath(String account, String folder, String mimeType,long uid, String html)
	{
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<String> cidList = new ArrayList<String>();
		// Null html yields an empty list; otherwise one local path per cid reference, in document
		// order with repeats kept.
		if(html != null)
		{
			Matcher m = cidPattern.matcher(html);
			while(m.find())
			{
				String s = m.group(2);
				if(s.toLowerCase().startsWith("cid:"))
					cidList.add(s);
			}
					
			for(String s : cidList)
			{
				String imgFilePath = SolnerioUtil.getImageFilePath(account, folder, uid, s.substring(4));
				result.add(imgFilePath);
			}
		}
		
		return result;
	}

	/**
	 * Runs preprocessHTML in doInBackground, so template reading and parsing happen off the UI
	 * thread; the processed HTML is the task's result.
	 */
	public static class AsyncProcessHTMLTask extends
			AsyncTask<Void, Integer, String> {

		Context context;
		String htmlContent;

		public AsyncProcessHTMLTask(Context _context, String _htmlContent) {
			context = _context;
			htmlContent = _htmlContent;
		}

		@Override
		protected String doInBackground(Void... nothing) {
			return preprocessHTML(context, htmlContent);

		}
	}
}
