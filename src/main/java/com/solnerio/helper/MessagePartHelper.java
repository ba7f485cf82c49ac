/*
 * Sorts the body parts of one fetched message into text, attachment, inline and unrecognised
 * parts, and pulls their content from an IMAP server with UID FETCH commands. processParts walks
 * the PartInfo list and sends each part to a handler. Text bodies fill PartResult.htmlContent or
 * content, attachments are appended to PartResult.attachments, and inline, image and voice parts
 * are decoded from their transfer encoding and written to local files. Every fetch sends one
 * command over the shared IMAPProtocol, treats the last response as the tagged status and reads
 * the BODY item from the earlier FetchResponse entries. Thread interruption is checked before most
 * network calls and surfaces as InterruptedException.
 */
package com.solnerio.helper;

import android.text.TextUtils;

import com.sun.mail.iap.Response;
import com.sun.mail.imap.protocol.BODY;
import com.sun.mail.imap.protocol.FetchResponse;
import com.sun.mail.imap.protocol.IMAPProtocol;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import com.solnerio.CrashReport;
import com.solnerio.model.AttachmentInfo;
import com.solnerio.model.PartInfo;
import com.solnerio.model.PartResult;
import com.solnerio.mail2.MessageContentHelper;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.FileUtil;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.SolnerioUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class MessagePartHelper {

    private static final String TAG = MessagePartHelper.class.getName();

    /**
     * Takes the disposition's filename parameter only when the disposition is ATTACHMENT (any
     * case); otherwise it falls back to the Content-Type name parameter. For example, an inline
     * disposition with filename "x.png" plus a name parameter "a.pdf" yields "a.pdf". Values are
     * decoded with MimeUtility.decodeText, so RFC 2047 encoded words become plain text. It returns
     * null when neither parameter exists or when decoding fails, and the failure is only reported
     * and logged. handleAttachment repeats the same rule inline.
     */
    public static String getFileName(PartInfo p) {
        String filename = null;
        if (p.structure.disposition != null &&
                p.structure.disposition.equalsIgnoreCase("ATTACHMENT")
                && p.structure.dParams != null && p.structure.dParams.get("filename") != null) {
            try {
                filename = MimeUtility.decodeText(p.structure.dParams.get("filename"));
            } catch (UnsupportedEncodingException e) {
                CrashReport.logHandledException(e);
                LogUtil.printStackTrace(e);
            }
        } else if (p.structure.cParams != null && p.structure.cParams.get("name") != null) {
            try {
                filename = MimeUtility.decodeText(p.structure.cParams.get("name"));
            } catch (UnsupportedEncodingException e) {
                CrashReport.logHandledException(e);
                LogUtil.printStackTrace(e);
            }
        }
        return filename;
    }

    /**
     * Checks are made in a fixed order, so a TEXT part always goes to handleTextPart, even if it
     * carries an attachment disposition. An attachment that also has a Content-ID is both recorded
     * and saved as inline content. A non-text part with no disposition can never pass either
     * check, so it reaches handleUnhandledPart. Any exception, including interruption, stops the
     * loop and leaves partResult holding whatever earlier parts already filled in.
     */
    public static void processParts(IMAPProtocol p, String account, String folderName, long uid, List<PartInfo> parts, PartResult partResult) throws Exception {
        for (PartInfo part : parts) {
            if (Thread.currentThread().isInterrupted()) {
                DebugLogger.e(" interrupted");
                DebugLogger.e("processParts interrupted, stop processing ");
                throw new InterruptedException();
            }
            if (isTextPart(part)) {
                handleTextPart(p, uid, part, partResult);
                LogUtil.d(TAG, "handleTextPart");
            } else {
                if (isAttachmentPart(part)) {
                    handleAttachment(p, account, folderName, uid, part, partResult);
                    LogUtil.d(TAG, "handleAttachment");
                    if (isInlineAttachmentPart(part)) {
                        handleInline(p, account, folderName, uid, part, partResult);
                        LogUtil.d(TAG, "handleInline");
                    }
                } else if (isInlineAttachmentPart(part)) {
                    handleInline(p, account, folderName, uid, part, partResult);
                    LogUtil.d(TAG, "handleInline");
                } else {
                    handleUnhandledPart(p, account, folderName, uid, part, partResult);
                    LogUtil.d(TAG, "processParts: Unhandle part detected");
                }
            }
        }
    }

    /**
     * A null disposition never counts as an attachment. Otherwise the decision, and the role of
     * the content id in it, belongs to MessageContentHelper.isAttachmentDisposition.
     */
    public static boolean isAttachmentPart(PartInfo p) {
        if (p.structure.disposition != null) {
            return MessageContentHelper.isAttachmentDisposition(
                    p.structure.disposition, p.structure.id);
        } else
            return false;
    }

    private static boolean isTextPart(PartInfo p) {
        // Compares only the primary MIME type, so text/plain, text/html and other text subtypes
        // all match; structure.type must be non-null.
        if (p.structure.type.equalsIgnoreCase("TEXT")) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isPlainTextPart(PartInfo p) {
        if (p.structure.subtype.equalsIgnoreCase("PLAIN")) {
            return true;
        } else
            return false;
    }

    private static boolean isHtmlPart(PartInfo p) {
        if (p.structure.subtype.equalsIgnoreCase("HTML")) {
            return true;
        } else
            return false;
    }

    private static boolean isInlineAttachmentPart(PartInfo p) {
        // Needs both a disposition and a non-empty content id. A part that has a Content-ID but no
        // disposition is therefore not inline here and is handed to handleUnhandledPart instead.
        if (p.structure.disposition != null && !TextUtils.isEmpty(p.structure.id)) {
            return true;
        } else
            return false;
    }

    /**
     * Handle TEXT part
     */
    private static void handleTextPart(IMAPProtocol p, long uid, PartInfo part, PartResult partResult) throws Exception {
        // For partIndex "1.2" and uid 42, the command becomes "UID FETCH 42 (UID body[1.2])",
        // which fetches only that part's raw body.
        String section = "body[" + part.partIndex + "]";
        String transferEncoding = part.structure.encoding;
        // A missing transfer encoding is treated as 7BIT, which MimeUtility.decode passes through
        // unchanged. An unknown encoding name makes decode throw MessagingException.
        if (transferEncoding == null) {
            transferEncoding = "7BIT";
        }
        // If there is no charset parameter, the readers below fall back to the platform default
        // charset.
        String charset = null;
        if (part.structure.cParams != null) {
            charset = part.structure.cParams.get("charset");
        }
        if (Thread.currentThread().isInterrupted()) {
            DebugLogger.e(" interrupted");
            DebugLogger.e("handleTextPart interrupted, stop p.command ");
            throw new InterruptedException();
        }
        String cmd = "UID FETCH " + uid + " (UID " + section + ")";

        // command returns the untagged responses followed by the tagged completion, so the last
        // element is the overall status. A non-OK status throws and aborts processParts.
        Response[] r = p.command(cmd, null);
        LogUtil.d(TAG, "FetchMailCommand " + cmd);
        Response response = r[r.length - 1];

        if (!response.isOK()) {
            DebugLogger.e(response.toString());
            throw new Exception("Response not available");
        }

        // The tagged status at the end is excluded from the scan. Only the first FetchResponse is
        // read, because the loop breaks after it.
        for (int i = 0, count = r.length - 1; i < count; i++) {
            if (Thread.currentThread().isInterrupted()) {
                DebugLogger.e(" interrupted");
                DebugLogger.e("handleTextPart interrupted, stop for loop processing ");
                throw new InterruptedException();
            }

            if (!(r[i] instanceof FetchResponse)) continue;

            FetchResponse f = (FetchResponse) r[i];

            BODY b = (BODY) f.getItem(BODY.class);
            ByteArrayInputStream byteArrayInputStream = b.getByteArrayInputStream();
            InputStreamReader is;
            // An unknown charset name makes the InputStreamReader constructor throw
            // UnsupportedEncodingException. In that case the body is decoded again with the
            // default charset; the stream has not been read yet at that point.
            if (charset != null) {
                try {
                    is = new InputStreamReader(
                            MimeUtility.decode(byteArrayInputStream, transferEncoding), charset);
                } catch (UnsupportedEncodingException e) {
                    CrashReport.logHandledException(e);
                    is = new InputStreamReader(
                            MimeUtility.decode(byteArrayInputStream, transferEncoding));
                }
            } else {
                is = new InputStreamReader(
                        MimeUtility.decode(byteArrayInputStream, transferEncoding));
            }
            // Only the first HTML body and the first plain-text body are kept, and later parts of
            // the same subtype are fetched but ignored. Other text subtypes are fetched and
            // dropped.
            if (isHtmlPart(part) && TextUtils.isEmpty(partResult.htmlContent)) {
                partResult.htmlContent = IOUtils.toString(is);
            } else if (isPlainTextPart(part) && TextUtils.isEmpty(partResult.content)) {
                partResult.content = IOUtils.toString(is);
            }
            break;
        }
    }

    /**
     * Handle inline content referenced by its content id
     */
    private static void handleInline(IMAPProtocol p, String account, String folderName,
                                     long uid, PartInfo part, PartResult partResult) throws InterruptedException {
        if (part.structure.dParams != null && part.structure.dParams.get("filename") != null) {
            try {
                MimeUtility.decodeText(part.structure.dParams.get("filename"));
            } catch (UnsupportedEncodingException e) {
                CrashReport.logHandledException(e);
                LogUtil.printStackTrace(e);
            }
        } else if (part.structure.cParams != null && part.structure.cParams.get("name") != null) {
            try {
                MimeUtility.decodeText(part.structure.cParams.get("name"));
            } catch (UnsupportedEncodingException e) {
                CrashReport.logHandledException(e);
                LogUtil.printStackTrace(e);
            }
        }
        // Removes at most one leading '<' and one trailing '>', so "<img1@host>" becomes
        // "img1@host". That bare id is passed to downloadInline as the name used to build the
        // saved file's path. Parts with no content id are not downloaded.
        String cid = part.structure.id;
        if (cid != null) {
            if (cid.startsWith("<")) {
                cid = cid.substring(1);
            }
            if (cid.endsWith(">")) {
                cid = cid.substring(0, cid.length() - 1);
            }
            downloadInline(p, folderName, uid, part.partIndex, part.structure.encoding,
                    account, part.senderEmail, cid);
        }
    }

    /**
     * Record attachment; download voice and small images right away
     */
    private static void handleAttachment(IMAPProtocol p, String account, String folderName,
                                         long uid, PartInfo part, PartResult partResult) throws InterruptedException {
        // The filename follows the same precedence as getFileName. A part with neither parameter
        // is not recorded, and nothing is downloaded for it.
        String filename = null;
        if (part.structure.disposition != null && part.structure.disposition.equalsIgnoreCase("ATTACHMENT") &&
                part.structure.dParams != null && part.structure.dParams.get("filename") != null) {

            try {
                filename = MimeUtility.decodeText(part.structure.dParams.get("filename"));
            } catch (UnsupportedEncodingException e) {
                CrashReport.logHandledException(e);
                LogUtil.printStackTrace(e);
            }


        } else if (part.structure.cParams != null && part.structure.cParams.get("name") != null) {
            try {
                filename = MimeUtility.decodeText(part.structure.cParams.get("name"));
            } catch (UnsupportedEncodingException e) {
                CrashReport.logHandledException(e);
                LogUtil.printStackTrace(e);
            }
        }
        if (filename != null) {
            // The recorded type is only the primary type, such as "IMAGE", not the full MIME type.
            // The size is the value reported in the part's structure.
            addAttachmentToPartResult(partResult, new AttachmentInfo(account, folderName, uid, part.partIndex,
                    part.structure.encoding, filename, part.structure.size, part.structure.type, false));
            // Voice attachments are fetched immediately, whatever their size.
            if (SolnerioUtil.isWeMailVoice(filename)) {
                downloadVoice(p, uid, part.partIndex, part.structure.encoding, account, filename);
            }
            // Images are fetched eagerly only below 1024 * 1024 = 1048576 bytes of reported size:
            // 1048575 qualifies, 1048576 does not. Larger images stay as recorded attachments
            // only.
            if (part.structure.type.equalsIgnoreCase("IMAGE")
                    && part.structure.size < (1024 * 1024)) {
                downloadImage(p, folderName, uid, part.partIndex,
                        part.structure.encoding, account, part.senderEmail, filename);
            }
        }
    }

    /**
     * Fetch the MIME headers of an unrecognised part and treat it as attachment or inline content
     */
    private static void handleUnhandledPart(IMAPProtocol p, String account, String folderName,
                                            long uid, PartInfo part, PartResult partResult) throws Exception {
        String sectionId = part.partIndex;
        // For partIndex "2", this requests "body[2.MIME]", which is only the MIME header block of
        // that part and not its content.
        String section = "body[" + sectionId + ".MIME]";
        if (Thread.currentThread().isInterrupted()) {
            DebugLogger.e(" interrupted");
            DebugLogger.e("handleTextPart interrupted, stop p.command ");
            throw new InterruptedException();
        }
        // The .MIME section is requested only when the server reports IMAP4rev1. Otherwise the
        // part is skipped silently.
        if (p.isREV1()) {
            String cmd = "UID FETCH " + uid + " (UID " + section + ")";
            Response[] r = p.command(cmd, null);
            DebugLogger.v("FetchMailCommand " + cmd);
            Response response = r[r.length - 1];
            if (!response.isOK()) {
                throw new Exception("Response not available");
            }
            for (int i = 0, count = r.length - 1; i < count; i++) {
                if (Thread.currentThread().isInterrupted()) {
                    DebugLogger.e(" interrupted");
                    DebugLogger.e("handleTextPart interrupted, stop for loop processing ");
                    throw new InterruptedException();
                }
                if (!(r[i] instanceof FetchResponse)) continue;
                FetchResponse f = (FetchResponse) r[i];
                BODY b = (BODY) f.getItem(BODY.class);
                // A FetchResponse without a BODY item, or without its byte stream, throws
                // MessagingException. That exception leaves processParts unhandled.
                InternetHeaders headers = new InternetHeaders();
                if (b != null) {
                    InputStream ins = b.getByteArrayInputStream();
                    if (ins != null) {
                        headers.load(ins);
                    } else {
                        throw new MessagingException("Failed to fetch headers");
                    }
                } else {
                    throw new MessagingException("Failed to fetch headers");
                }
                // getMimeHeader returns "" for a missing header, so the emptiness check also
                // covers absence. Parts without a Content-Disposition header are dropped.
                String disposition = getMimeHeader(headers, "Content-Disposition");
                if (!TextUtils.isEmpty(disposition)) {
                    ContentDisposition disp = new ContentDisposition(disposition);
                    String dispositionType = disp.getDisposition();
                    String fileName = disp.getParameter("filename");
                    String contentId = MessageContentHelper.stripAngleBrackets(getMimeHeader(headers, "Content-ID"));
                    // Unlike handleAttachment, there is no fallback to the Content-Type name, so
                    // an empty filename parameter means the part is not recorded. The recorded
                    // type is the whole Content-Type header value, parameters included.
                    if (MessageContentHelper.isAttachmentDisposition(dispositionType, contentId) && !TextUtils.isEmpty(fileName)) {
                        String filename = MimeUtility.decodeText(fileName);
                        String mimeType = getMimeHeader(headers, "Content-Type");
                        String encoding = getMimeHeader(headers, "Content-Transfer-Encoding");
                        addAttachmentToPartResult(partResult, new AttachmentInfo(account, folderName, uid, part.partIndex,
                                encoding, filename, part.structure.size, mimeType, false));
                        return;
                    }
                    // A part that is not recorded as an attachment but has a Content-ID is saved
                    // as inline content. Parts with neither are ignored.
                    if (!TextUtils.isEmpty(contentId)) {
                        String encoding = getMimeHeader(headers, "Content-Transfer-Encoding");
                        downloadInline(p, folderName, uid, part.partIndex, encoding, account, part.senderEmail, contentId);
                    }
                }
                // Only the first FetchResponse is examined, whatever it contained.
                return;
            }
        }
    }

    /**
     * Creates the list on first use. Entries are appended without any duplicate check.
     */
    private static void addAttachmentToPartResult(PartResult partResult, AttachmentInfo attachmentInfo) {
        if (partResult.attachments == null) {
            partResult.attachments = new ArrayList<AttachmentInfo>();
        }
        partResult.attachments.add(attachmentInfo);
    }

    /**
     * Canonical paths resolve ".." segments, so a target path is compared after those are removed.
     * The added separator stops a base of "/a/voice" from matching "/a/voice2/x". An IOException
     * yields false, which makes the caller skip the file.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            LogUtil.printStackTrace(e);
            return false;
        }
    }

    private static String getMimeHeader(InternetHeaders headers, String name) {
        // Returns the first value of a repeated header, and "" rather than null when the header is
        // absent, so callers can test with TextUtils.isEmpty.
        String[] hdrs = headers.getHeader(name);
        if (hdrs != null && hdrs.length > 0) {
            return hdrs[0];
        } else
            return "";

    }

    /**
     * The target path comes from account, folder, uid and the content id.
     * FileUtil.makeDirIfNotExist is called with that path before any network call. A non-OK status
     * is ignored without an error. Decode and save failures are reported and logged rather than
     * thrown, so one bad part does not stop processParts.
     */
    private static void downloadInline(IMAPProtocol p, String folderName, long uid, String partIndex,
                                       String encoding, String account, String sender, String carrierFile) throws InterruptedException {
        String savingPath = SolnerioUtil.getImageFilePath(account, folderName, uid, carrierFile);
        FileUtil.makeDirIfNotExist(savingPath);
        if (Thread.currentThread().isInterrupted()) {
            DebugLogger.e(" interrupted");
            DebugLogger.e("downloadInline interrupted, stop processing ");
            throw new InterruptedException();
        }
        // The whole body of the part is fetched and then decoded with the given transfer encoding.
        String cmd = "UID FETCH " + uid + " (UID BODY[" + partIndex + "])";

        Response[] r = p.command(cmd, null);
        Response response = r[r.length - 1];
        if (response.isOK()) {
            for (int i = 0, count = r.length - 1; i < count; i++) {
                if (Thread.currentThread().isInterrupted()) {
                    DebugLogger.e(" interrupted");
                    DebugLogger.e("downloadInline interrupted, stop processing ");
                    throw new InterruptedException();
                }
                if (!(r[i] instanceof FetchResponse)) continue;
                FetchResponse f = (FetchResponse) r[i];
                BODY b = (BODY) f.getItem(BODY.class);
                try {
                    InputStream imageInput = MimeUtility.decode(b.getByteArrayInputStream(), encoding);
                    FileUtil.save(imageInput, savingPath);
                } catch (IOException e) {
                    CrashReport.logHandledException(e);
                    LogUtil.printStackTrace(e);
                } catch (Exception e) {
                    CrashReport.logHandledException(e);
                    LogUtil.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Works like downloadInline, but it also prepares a preview path under ImagePreviewHelper and
     * generates a scaled-down copy after saving.
     */
    private static void downloadImage(IMAPProtocol p, String folderName, long uid, String partIndex, String encoding, String account, String sender, String carrierFile) throws InterruptedException {
        String savingPath = SolnerioUtil.getImageFilePath(account, folderName, uid, carrierFile);
        String previewPath = ImagePreviewHelper.getPreviewImagePath(account, folderName, uid, carrierFile);
        FileUtil.makeDirIfNotExist(savingPath);
        FileUtil.makeDirIfNotExist(previewPath);
        if (Thread.currentThread().isInterrupted()) {
            DebugLogger.e(" interrupted");
            DebugLogger.e("downloadImage interrupted, stop processing ");
            throw new InterruptedException();
        }
        String cmd = "UID FETCH " + uid + " (UID BODY[" + partIndex + "])";

        Response[] r = p.command(cmd, null);
        Response response = r[r.length - 1];
        if (response.isOK()) {
            for (int i = 0, count = r.length - 1; i < count; i++) {
                if (!(r[i] instanceof FetchResponse)) continue;
                FetchResponse f = (FetchResponse) r[i];
                BODY b = (BODY) f.getItem(BODY.class);
                try {
                    if (Thread.currentThread().isInterrupted()) {
                        DebugLogger.e(" interrupted");
                        DebugLogger.e("downloadImage interrupted, stop processing ");
                        throw new InterruptedException();
                    }
                    InputStream imageInput = MimeUtility.decode(b.getByteArrayInputStream(), encoding);
                    FileUtil.save(imageInput, savingPath);
                    // The preview box is 200 wide and (int) (200 * 2.0 / 3) = (int) 133.33 = 133
                    // high.
                    int width = 200;
                    int height = (int) (200 * 2.0 / 3);
                    ImageUtil.generateScaleDownImage(savingPath, previewPath, width, height);
                } catch (IOException e) {
                    CrashReport.logHandledException(e);
                    LogUtil.printStackTrace(e);
                } catch (Exception e) {
                    CrashReport.logHandledException(e);
                    LogUtil.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Saves a voice attachment under the account's voice folder, named after the attachment
     * itself. There are no interruption checks here. Decode and save failures are reported and
     * logged, and a non-OK status is ignored.
     */
    private static void downloadVoice(IMAPProtocol p, long uid, String partIndex, String encoding, String account, String filename) {
        String voiceFolder = SolnerioUtil.getVoiceFilePath(account);
        String savingPath = voiceFolder + "/" + filename;
        // A filename such as "../../x.amr" resolves outside voiceFolder, so the download is
        // skipped and only logged.
        if (!isInsideFolder(voiceFolder, savingPath)) {
            LogUtil.d(TAG, "downloadVoice: skipping file outside voice folder");
            return;
        }
        FileUtil.makeDirIfNotExist(savingPath);
        String cmd = "UID FETCH " + uid + " (UID BODY[" + partIndex + "])";

        Response[] r = p.command(cmd, null);
        Response response = r[r.length - 1];
        if (response.isOK()) {
            for (int i = 0, count = r.length - 1; i < count; i++) {
                if (!(r[i] instanceof FetchResponse)) continue;
                FetchResponse f = (FetchResponse) r[i];
                BODY b = (BODY) f.getItem(BODY.class);
                try {
                    InputStream voiceInput = MimeUtility.decode(b.getByteArrayInputStream(), encoding);
                    FileUtil.save(voiceInput, savingPath);
                } catch (IOException e) {
                    CrashReport.logHandledException(e);
                    LogUtil.printStackTrace(e);
                } catch (Exception e) {
                    CrashReport.logHandledException(e);
                    LogUtil.printStackTrace(e);
                }
            }
        }
    }
}
