/*
 * Parses MIME messages into plain-text bodies, HTML bodies and attachment records, and writes
 * inline and small image parts to per-message files; it also builds message ids, converts
 * addresses, checks draft labels, turns HTML into text and downloads attachments. extractContent
 * walks the tree through processMultipart and processPart, which call each other and number parts
 * as IMAP body sections. processPart takes disposition, filename and content id from
 * parseContentDisposition and sends images to saveImage, which writes only after
 * isInsideImageFolder accepts the path. The caller's lists receive results in part order.
 */
package com.solnerio.mail2;

import android.content.Context;
import android.text.TextUtils;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import com.solnerio.AccountLogReport;
import com.solnerio.CrashReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.customize.gmail.GmailExtraInfo;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.HtmlContentHelper;
import com.solnerio.helper.ImagePreviewHelper;
import com.solnerio.listener.OnAttachmentDownloadListener;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.model.AttachmentInfo;
import com.solnerio.model.Member;
import com.solnerio.util.FileUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class MessageContentHelper {

  public static String generateMessageId(String fromEmail) {
    // Joins the absolute hash of the address, epoch milliseconds and the app version name in angle
    // brackets, so two calls for one address in the same millisecond give the same id.
    return "<" + Math.abs(fromEmail.hashCode()) + "." + System.currentTimeMillis() + "."
        + SolnerioApplication.getInstance().getPackageVersionName() + "@mailapp.example>";
  }

  public static Member[] toMembers(Address[] addresses) {
    // Null input yields null, not an empty array; each address must be an InternetAddress or the
    // cast throws ClassCastException.
    Member[] members = null;
    if (addresses != null) {
      int length = addresses.length;
      members = new Member[length];
      for (int i = 0; i < length; i++) {
        members[i] = new Member(((InternetAddress) addresses[i]).getPersonal(),
            ((InternetAddress) addresses[i]).getAddress());
      }
    }
    return members;
  }

  public static boolean hasDraftLabel(GmailExtraInfo extraInfo) {
    // Null labels count as no draft; the match on \Draft is exact and case-sensitive.
    boolean isDraft = false;
    String[] labels = extraInfo.labels;
    if (labels != null) {
      for (String label : labels) {
        if (label.equals("\\Draft")) {
          isDraft = true;
          break;
        }
      }
    }
    return isDraft;
  }

  public static void extractContent(String fromEmail, String folderName, long uid, MimeMessage m,
      List<String> plainContents, List<String> htmlContents, List<AttachmentInfo> attachments)
      throws MessagingException, IOException {

    Object content = m.getContent();

    if (content instanceof Multipart) {
      // A top-level multipart starts with an empty section id so its children are numbered 1, 2
      // and so on with no prefix.
      processMultipart(fromEmail, folderName, uid, "", (Multipart) content, plainContents,
          htmlContents, attachments);
    } else if (content instanceof Part) {
      processPart(fromEmail, folderName, uid, "1", (MimePart) content, plainContents,
          htmlContents, attachments);
    } else if (content instanceof String) {
      // A single-body message is sorted by its Content-Type alone; anything not containing
      // text/html goes to the plain list.
      String mimeType = m.getContentType();
      if (mimeType.toLowerCase().contains("text/html")) {
        htmlContents.add((String) content);
      } else {
        plainContents.add((String) content);
      }
    } else {
      // Other content types are logged and the message itself is processed as section 1.
      AccountLogReport.d("MessageHelperUtil", fromEmail, "extractContent|processPart|"
          + "content-type:" + m.getContentType());
      processPart(fromEmail, folderName, uid, "1", m, plainContents, htmlContents, attachments);
    }
  }

  public static String extractPlainText(Context ctx, String htmlContent) {
    String maskContent = null;
    // Null or empty HTML returns null without running any helper.
    if (!TextUtils.isEmpty(htmlContent)) {
      LogUtil.d("MessageHelperUtil", "before  HtmlContentHelper.preprocessHTML ");
      String tempHtmlContent = HtmlContentHelper.preprocessHTML(ctx, htmlContent);
      LogUtil.d("MessageHelperUtil", "before  HtmlContentHelper.getMessageBody ");
      String htmlOnlyBody = HtmlContentHelper.getMessageBody(tempHtmlContent);
      LogUtil.d("MessageHelperUtil", "before  HtmlContentHelper.getStringFromHtml ");
      maskContent = TextUtil.getStringFromHtml(htmlOnlyBody);
      LogUtil.d("MessageHelperUtil", "after  HtmlContentHelper.getStringFromHtml ");

      // If the extracted body has no text, the whole HTML is converted instead; a result that is
      // still empty becomes null, so callers only test for null.
      if (TextUtils.isEmpty(maskContent)) {
        maskContent = TextUtil.getStringFromHtml(htmlContent);
      }
      if (TextUtils.isEmpty(maskContent)) {
        maskContent = null;
      }
    }
    return maskContent;
  }

  public static void downloadAttachment(final Context context, IMAPClient c, String fromEmail,
      String folderName, long uid, String sectionId, String encoding, String contentType,
      final String filePath) {
    Account account = AccountHelper.getAccount(context, fromEmail);
    // The download goes to filePath plus a timestamp, so an existing file at filePath stays until
    // the download completes.
    final String tempFilePath = filePath + System.currentTimeMillis();
    c.downloadAttachment(account, folderName, uid, sectionId, encoding, contentType, tempFilePath,
        new OnAttachmentDownloadListener() {

          @Override
          public void onDownloading(int percent, int fileSize) {

          }

          @Override
          public void onDownloadComplete(long uid, String savePath, int imapid) {
            // replace any existing file at the target path with the downloaded one
            File tempAttachmentFile = new File(savePath);
            // An existing file at the target is removed before the downloaded file is renamed onto
            // filePath.
            if (tempAttachmentFile.exists()) {
              File attachmentFile = new File(filePath);
              if (attachmentFile.exists()) {
                FileUtil.safeDelete(attachmentFile);
              }
              tempAttachmentFile.renameTo(new File(filePath));
            }
          }

          @Override
          public void onFailed(Exception e) {
            // On failure only the partial temp file is removed; any earlier file at filePath is
            // left as it was.
            File tempAttachmentFile = new File(tempFilePath);
            if (tempAttachmentFile.exists()) {
              FileUtil.safeDelete(tempAttachmentFile);
            }
          }
        });
  }

  private static void processPart(String fromEmail, String folderName, long uid,
      String sectionId, MimePart part, List<String> plainContents, List<String> htmlContents,
      List<AttachmentInfo> attachments) throws MessagingException, IOException {
    ContentPartInfo cdInfo = parseContentDisposition(part);
    String disposition = cdInfo.disposition;
    String filename = cdInfo.filename;
    String contentId = cdInfo.contentId;

    // Null becomes empty so the equalsIgnoreCase tests below cannot throw and the part counts as
    // having no disposition.
    if (disposition == null) {
      disposition = "";
    }
    // Branch order matters: text parts are bodies unless marked attachment, so a text/plain
    // attachment reaches the attachment branch, and multipart parts recurse before any attachment
    // test.
    if (part.isMimeType("text/plain") && !disposition.equalsIgnoreCase("attachment")) {
      plainContents.add((String) part.getContent());
    } else if (part.isMimeType("text/html") && !disposition.equalsIgnoreCase("attachment")) {
      htmlContents.add((String) part.getContent());
    } else if (part.isMimeType("multipart/*")) {
      processMultipart(fromEmail, folderName, uid, sectionId,
          (Multipart) part.getContent(), plainContents, htmlContents, attachments);
    } else if (isAttachmentDisposition(disposition, contentId)) {
      // Only named parts become AttachmentInfo entries; those under 1048576 bytes as reported by
      // getSize are also saved under their filename when Android can decode the image format.
      if (!TextUtils.isEmpty(filename)) {
        attachments.add(new AttachmentInfo(fromEmail, folderName, uid,
            sectionId, part.getEncoding(), filename, part.getSize(),
            part.getContentType(), false));
        if (part.getSize() < 1048576) {
          saveImageIfSupported(fromEmail, folderName, uid, part, filename);
        }
      }
      // A part with a content id is saved under that id too, so an image with both a filename and
      // a content id is written twice.
      if (!TextUtils.isEmpty(contentId)) {
        saveImage(fromEmail, folderName, uid, part, contentId);
      }
    } else {
      // Parts that are neither bodies nor attachments, such as inline images with a content id,
      // are kept only as images keyed by that id; parts with no id are dropped.
      if (!TextUtils.isEmpty(contentId)) {
        saveImage(fromEmail, folderName, uid, part, contentId);
      }
    }
  }

  /**
   * True for attachment, or for inline with no content id; inline with an id such as abc is an
   * embedded image instead. disposition must not be null.
   */
  public static boolean isAttachmentDisposition(String disposition, String contentId) {
    return (disposition.equalsIgnoreCase("attachment") ||
        (disposition.equalsIgnoreCase("inline") && TextUtils.isEmpty(contentId)));
  }

  private static void processMultipart(String fromEmail, String folderName, long uid,
      String sectionId, Multipart multipart,
      List<String> plainContents, List<String> htmlContents,
      List<AttachmentInfo> attachments) throws MessagingException, IOException {
    for (int i = 0; i < multipart.getCount(); i++) {
      MimeBodyPart bodyPart = (MimeBodyPart) multipart.getBodyPart(i);
      // Numbering follows IMAP sections: the third child of part 2 gets 2.3, and the first child
      // of the top multipart gets 1. Each part is cast to MimeBodyPart.
      processPart(fromEmail, folderName, uid, !TextUtils.isEmpty(sectionId) ? sectionId + "." + (i
          + 1) : String.valueOf(i + 1), bodyPart, plainContents, htmlContents, attachments);
    }
  }

  private static void saveImageIfSupported(String fromEmail, String folderName, long uid, Part part,
      String filename) throws MessagingException, IOException {
    if (SolnerioUtil.isAndroidSupportedImageDecodeFormat(part.getContentType(), filename)) {
      saveImage(fromEmail, folderName, uid, part, filename);
    }
  }

  private static void saveImage(String fromEmail, String folderName, long uid, Part part,
      String attachmentId) throws MessagingException, IOException {
    AccountLogReport.i("MessageHelperUtil", fromEmail, "folder:" + folderName, "uid:" + uid);
    String filePath = SolnerioUtil.getImageFilePath(fromEmail,
        folderName, uid, attachmentId);
    // attachmentId comes from a filename or content id in the message, so a path resolving outside
    // the message's image folder, for example through ../, is skipped without writing.
    if (!isInsideImageFolder(fromEmail, folderName, uid, filePath)) {
      return;
    }
    // Parent folders are created before the stream is saved, and the preview is built from the
    // saved file.
    FileUtil.makeDirIfNotExist(filePath);
    FileUtil.save(part.getInputStream(), filePath);
    ImagePreviewHelper.generatePreviewImage(fromEmail, folderName, uid, attachmentId, filePath);
  }

  private static boolean isInsideImageFolder(String fromEmail, String folderName, long uid,
      String filePath) throws IOException {
    // The base folder is found by building the path for a dummy id _ and taking the parent of its
    // canonical form.
    File base = new File(SolnerioUtil.getImageFilePath(fromEmail, folderName, uid, "_"))
        .getCanonicalFile().getParentFile();
    if (base == null) {
      return false;
    }
    String basePath = base.getPath();
    // The trailing separator stops a sibling folder whose name starts with the same text, such as
    // img2 beside img, from passing the prefix test.
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    return new File(filePath).getCanonicalPath().startsWith(basePath);
  }

  private static String getContentId(Part part) {
    String contentId = null;

    try {
      String[] values = part.getHeader("Content-ID");
      String id = "";
      // A missing header leaves id empty, so the result is an empty string rather than null; null
      // comes only from a caught exception.
      if (values != null && values.length > 0) {
        id = values[0];
      }
      contentId = stripAngleBrackets(id);
    } catch (Exception e) {
      CrashReport.logHandledException(e);
      LogUtil.printStackTrace(e);
    }
    return contentId;
  }

  public static String stripAngleBrackets(String v) {
    // Removes at most one leading < and one trailing >; <abc@x> becomes abc@x, and null or empty
    // is returned unchanged.
    if(!TextUtils.isEmpty(v)){
      if (v.startsWith("<")) {
        v = v.substring(1);
      }
      if (v.endsWith(">")) {
        v = v.substring(0, v.length() - 1);
      }
    }
    return v;
  }

  private static ContentPartInfo parseContentDisposition(Part part) {
    String disposition = null, filename = null, contentId = null;
    try {
      disposition = part.getDisposition();
      // When getDisposition gives nothing, raw Content-Disposition headers are parsed; if there
      // are several, the last one's values win.
      if (disposition == null) {
        String[] rawDisposition = part.getHeader("Content-Disposition");
        if (rawDisposition != null) {
          for (String headerDisposition : rawDisposition) {
            ContentDisposition cd = new ContentDisposition(headerDisposition);
            disposition = cd.getDisposition();
            filename = cd.getParameter("filename");
            if (!TextUtils.isEmpty(filename)) {
              // Filenames are decoded from MIME encoded-word form with MimeUtility.decodeText.
              filename = MimeUtility.decodeText(filename);
            }
          }
        }
      } else {
        // With a known disposition, a filename is read only for attachment or inline parts.
        if (("attachment".equalsIgnoreCase(disposition) || "inline"
            .equalsIgnoreCase(disposition))
            && !TextUtils.isEmpty(part.getFileName()))
          filename = MimeUtility.decodeText(part.getFileName());
      }
      contentId = getContentId(part);
    } catch (MessagingException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return new ContentPartInfo(disposition, filename, contentId);
  }

  /**
   * Holds the three values parsed from one part; any of them may be null.
   */
  static class ContentPartInfo {

    public ContentPartInfo(String disposition, String fileName, String contentId) {
      this.disposition = disposition;
      this.filename = fileName;
      this.contentId = contentId;
    }

    public String disposition;
    public String filename;
    public String contentId;
  }
}
