/*
 * Fetches one body section of one message by UID, decodes it with the given transfer encoding and
 * writes it to dstPath. The part id is normalised once in the constructor, and doCommand builds
 * the command from it. The return value is the byte count of the raw section, 0 when nothing was
 * saved, or -1 when the thread is interrupted.
 */
package com.solnerio.mail.imapcmd;

import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.BODY;
import com.sun.mail.imap.protocol.FetchResponse;
import com.sun.mail.imap.protocol.IMAPProtocol;
import javax.mail.internet.MimeUtility;
import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.FileUtil;
import com.solnerio.util.LogUtil;

import java.io.InputStream;

public class DownloadPartCommand implements IMAPFolder.ProtocolCommand {

	private final String TAG="DownloadPartCommand";
	private long uid;
	private String partId = null;
	private String encoding;
	private String dstPath;

	public DownloadPartCommand(long uid, String part, String encoding,
			String dstPath) {
		try {
			// collapse repeated "." separators in the part id into a single "."
			String newPart = part.replaceAll("([.])\\1+", "$1");
			// For example "1..2" becomes "1.2"; the log entry is written only when the id actually
			// changed.
			if (!newPart.equals(part)) {
				LogReport.e(TAG, "original part id:" + part + " corrected part id:" + newPart);
			}

			part = newPart;
		} catch (Exception e) {
			// keep the part id as given
		}

		this.partId = part;
		this.uid = uid;
		this.dstPath = dstPath;
		this.encoding = encoding;
	}

	@Override
	public Object doCommand(IMAPProtocol p) throws ProtocolException {
		String uidString = "UID";
		// For uid 42 and part "1.2" this yields "UID FETCH 42 (UID BODY[1.2])".
		String command = uidString + " FETCH " + uid + " " + "(" + uidString + " BODY[" + partId + "])";
		LogReport.imap(TAG, TAG + ":" + command);
		Response[] r = p.command(command, null);
		Response response = r[r.length - 1];
		LogReport.imap(TAG, TAG + " response: " + response.toString());

		int total = 0;
		if (response.isOK()) {
			FileUtil.makeDirIfNotExist(dstPath);

			// Stops before the last element, which is the tagged completion rather than data.
			for (int i = 0; i < r.length - 1; i++) {
				// Checked before each response, so an interruption can stop the loop before any
				// file is written.
				if (Thread.currentThread().isInterrupted()) {
					LogUtil.e(TAG, "IMAP doCommand Interrrupted !!");
					return -1;
				}

				if (!(r[i] instanceof FetchResponse)) {
					continue;
				} else {
					DebugLogger.d(r[i].toString());
				}

				FetchResponse fr = (FetchResponse) r[i];

				// Responses without a BODY item are skipped and leave total unchanged.
				BODY body = (BODY) fr.getItem(BODY.class);
				if (body == null) {
					continue;
				}

				try {
					DebugLogger.d("DownloadPartCommand Start copying e:" + encoding + "d:" + dstPath);

					// The size is measured on the encoded section before decoding, so a base64
					// part of 4000 bytes reports 4000, not about 3000.
					total = body.getByteArrayInputStream().available();

					// A second stream is taken from the body to feed the decoder, separate from
					// the one measured above.
					InputStream is = MimeUtility.decode(body.getByteArrayInputStream(), encoding);

					FileUtil.save(is, dstPath);

					DebugLogger.d("DownloadPartCommand Finish copying");
				} catch (Exception e) {
					CrashReport.logHandledException(e);
					LogUtil.printStackTrace(e);
					// A failed save is thrown, so callers report the download as failed.
					throw new ProtocolException(e.toString(), e);
				}
			}
		}

		// If several responses carry a BODY, each overwrites the same path and total holds the
		// last one's size.
		return total;
	}
}
