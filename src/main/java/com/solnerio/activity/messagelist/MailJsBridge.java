/*
 * Receives calls from a WebView page's JavaScript and resizes the WebView to the content height
 * the page reports.
 */
package com.solnerio.activity.messagelist;

import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solnerio.util.LogUtil;

import java.util.Arrays;

public class MailJsBridge {

	WebView mWebView;

	String mHtml;

	/**
	 * Created on the constructing thread, so posted work runs on that thread's looper.
	 */
	Handler mHandler;

	private static final String TAG = "MailJsBridge";

	public MailJsBridge(WebView view, String html) {
		mWebView = view;
		mHtml = html;
		mHandler = new Handler();

	}

	/**
	 * Called from the page's JavaScript. Does nothing.
	 */
	@JavascriptInterface
	@SuppressWarnings("unused")
	public void onQuotedTextClick(boolean showButton) {

	}

	@JavascriptInterface
	@SuppressWarnings("unused")
	public void onWebContentGeometryChange(String[] overlayTopStrs,
			String[] overlayBottomStrs, float pixelRatio,final int width) {
		LogUtil.d(TAG, "onWebContentGeometryChange()\n"
				+ "overlayTopStrs = " + Arrays.toString(overlayTopStrs) + "\n"
				+ "overlayBottomStrs = " + Arrays.toString(overlayBottomStrs));

		LogUtil.d(TAG, "pixelRatio:" + pixelRatio);
		
		// Requires at least two entries, with a numeric second one. For example, "500" at pixel
		// ratio 2.0 gives a height of 1000 pixels; width is only logged.
		final int height = (int) (Integer.valueOf(overlayBottomStrs[1]) * pixelRatio);;
		LogUtil.e(TAG, "height: " + height);
		LogUtil.e(TAG, "width: " + width);
		
		// Layout params are changed through the handler because WebView invokes interface methods
		// on a background thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				ViewGroup.LayoutParams params = mWebView.getLayoutParams();
				params.height = height;
				mWebView.setLayoutParams(params);

			}
		});
	}

}
