/*
 * Builds multipart test mails with a short text part and one attachment per given name, then
 * stores them straight in a GreenMail user's inbox without going through SMTP. Each attachment's
 * content comes from `bytes`, so tests can compare a downloaded file with the same call.
 */
package com.solnerio.attach;

import com.solnerio.MailTestServer;


import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/** Mail with attachments in GreenMail. */
class AttachmentMail {

    /** The 300 bytes of an attached file, different for each name. */
    static byte[] bytes(String name) {
        // Byte i is (i × 7 + the name's first character), cast to a byte, so only that first
        // character shapes the content. For "a.png" ('a' is 97), byte 0 is 97, byte 1 is 104, and
        // byte 40 is 377, which wraps to 121. An empty name makes `charAt(0)` throw.
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7 + name.charAt(0));
        }
        return data;
    }

    /** Puts a mail with the named files into the inbox of the first recipient. */
    static void deliver(MailTestServer server, String from, String to, String subject, String... names) throws Exception {
        // A session with empty properties is used here only to build the message.
        MimeMessage m = new MimeMessage(Session.getInstance(new java.util.Properties()));
        m.setFrom(new InternetAddress(from));
        m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        m.setSubject(subject);
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("See attached");
        parts.addBodyPart(text);
        for (String name : names) {
            MimeBodyPart part = new MimeBodyPart();
            // A name ending in "png" is given `image/png`; any other name is given
            // `application/pdf`.
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes(name),
                    name.endsWith("png") ? "image/png" : "application/pdf")));
            part.setFileName(name);
            parts.addBodyPart(part);
        }
        m.setContent(parts);
        // `saveChanges` fills in the MIME headers before the message is delivered.
        m.saveChanges();
        // Only the first address parsed from `to` gets the mail, even when `to` lists several.
        String user = InternetAddress.parse(to)[0].getAddress();
        server.greenMail.getManagers().getUserManager().getUser(user).deliver(m);
    }

}
