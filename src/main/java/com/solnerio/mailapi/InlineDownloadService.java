package com.solnerio.mailapi;

import android.app.IntentService;
import android.content.Intent;

import com.solnerio.CrashReport;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads a URL to a file path taken from the intent extras.
 */
public class InlineDownloadService extends IntentService {

	/**
	 * URLs already taken by this service. It is static, so the list is shared by every instance in
	 * the process.
	 */
	public static ArrayList<String> activeDownloadUrls = new ArrayList<String>();

	public InlineDownloadService(String name) {
		super(name);
	}
	public InlineDownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent must carry "url" and "path" extras.
		String url = intent.getExtras().getString("url");

		// A URL that is already listed is skipped, so repeated intents for it do nothing.
		if (!activeDownloadUrls.contains(url)) {
			DebugLogger.v("URL not exist " + activeDownloadUrls);
			activeDownloadUrls.add(url);
			
			String path = intent.getExtras().getString("path");
			// Creates the directory for the target path before the file is written.
			FileUtil.makeDirIfNotExist(path);
			DebugLogger.v(path);

			File file = new File(path);
			// An existing file is never downloaded again.
			if (file != null && !file.exists()) {
				try {
					DebugLogger.v("D " + path);
					HttpRequest request = HttpRequest.get(url);
					// Only a successful HTTP response is written to the file.
					if (request.ok()) {
						request.receive(file);
						DebugLogger.v("D2 " + path);
					}
				} catch (Exception e) {
					CrashReport.logHandledException(e);
					e.printStackTrace();
					// After an exception the URL is taken off the list, so a later intent can try
					// again.
					activeDownloadUrls.remove(url);
				}
			}
			
			
		}

	}

}
