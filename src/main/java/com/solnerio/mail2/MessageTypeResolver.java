/*
 * Derives a numeric message type from attachments and text. One path refines a given type using
 * image attachments and URLs. The other builds a base type from the presence of HTML bodies and a
 * single voice attachment.
 */
package com.solnerio.mail2;

import com.solnerio.model.AttachmentInfo;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageTypeResolver {

    /**
     * Reduces attachment infos to their file names, treating a null list as no attachments.
     */
    public static int getMessageType(int initialMessageType, String subject, String plainTextBody, String htmlBody, List<AttachmentInfo> attachmentInfos) {
        List<String> attachments = new ArrayList<>();
        if (attachmentInfos != null) {
            for (AttachmentInfo attachmentInfo : attachmentInfos) {
                attachments.add(attachmentInfo.filename);
            }
        }
        return refineMessageType(initialMessageType, subject, plainTextBody, htmlBody, attachments);
    }

    public static int refineMessageType(int initialMessageType, String subject, String plainTextBody, String html_content, List<String> attachmentFileNames) {
        int refinedType = initialMessageType;
        // The first file name accepted by the image-decode check sets 2 and stops the scan. 2 is
        // then final, since the URL check below only applies to 0 or 1.
        if (attachmentFileNames != null && attachmentFileNames.size() > 0) {
            for (String attachment_filename : attachmentFileNames) {
                if (SolnerioUtil.isAndroidSupportedImageDecodeFormat(attachment_filename)) {
                    // an attachment is a decodable image
                    refinedType = 2;
                    break;
                }
            }
        }
        // Example: type 1, a null subject and a 50-character plain body for which
        // getUrlsStringLength reports more than zero give 4. The same body at 200 characters stays
        // 1.
        if (refinedType == 0 || refinedType == 1) {
            if (subject != null
                    && TextUtil.getUrlsStringLength(subject) > 0) {
                // the subject contains URLs
                refinedType = 4;
            } else if (plainTextBody != null && plainTextBody.length() < 144 && TextUtil.getUrlsStringLength(plainTextBody) > 0) {
                refinedType = 4;
            }
        }
        return refinedType;
    }

    /**
     * All three lists must be non-null. A single voice attachment gives 3, which overrides the
     * HTML result of 1.
     */
    public static int getVoiceAwareType(List<String> plainBodies,
                                        List<String> htmlBodies, List<AttachmentInfo> attachments) {
        int voiceAwareType = 0;
        if (plainBodies.size() > 0) {
        }
        if (htmlBodies.size() > 0) {
            voiceAwareType = 1;
        }
        if (attachments.size() == 1) {
            if (SolnerioUtil.isWeMailVoice(attachments.get(0).filename)) {
                // a single voice attachment
                voiceAwareType = 3;
            }
        }
        return voiceAwareType;
    }
}
