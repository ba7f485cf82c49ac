/*
 * Subscribes the device to push channels for its stored accounts and sends instant text and voice
 * messages as push notifications. Subscription channels are "email" plus an account's push GUID,
 * while outgoing channels are "email" plus a SHA-1 hex hash of each recipient address.
 * sendInstantText builds its JSON payload at once and sends it. sendInstantVoice first uploads the
 * recording as a ParseFile, and only its save callback builds and sends the payload, because that
 * payload carries the uploaded file's URL. Both payloads hold an action string and the serialized
 * InstantMessageData, and both go to the to, cc and bcc recipients.
 */
package com.solnerio.helper;

import android.content.Context;
import android.text.TextUtils;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;
import com.solnerio.CrashReport;
import com.solnerio.model.Account;
import com.solnerio.model.InstantMessageData;
import com.solnerio.model.Member;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.JsonUtil;
import com.solnerio.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper {

    /**
     * Lowercase hex digits indexed by nibble value 0 to 15, read by toHex.
     */
    protected static final char[] hexDigits = "0123456789abcdef".toCharArray();


    /**
     * Old channel are cleared and new channels are subscribed
     */
    public static void syncChannels(Context context) {
        // Desired channel set; the HashSet keeps a single entry when two accounts report the same
        // GUID.
        HashSet<String> pushChannels = new HashSet<String>();
        for (final Account account : AccountHelper.getAccounts(context)) {
            if (account != null && account.getPushGuid() != null) {
                pushChannels.add("email" + account.getPushGuid());
            }
        }
        // A missing "channels" list comes back as null and is treated as no current subscriptions.
        List<String> currentChannel = ParseInstallation.getCurrentInstallation().getList("channels");
        if (currentChannel != null) {
            for (String s : currentChannel) {
                // Any current channel not in the desired set is dropped, including channels not
                // built from account GUIDs. Example: current {emailA, emailB} and desired {emailB,
                // emailC} unsubscribes emailA, then subscribes emailB and emailC.
                if (s != null && !pushChannels.contains(s)) {
                    ParsePush.unsubscribeInBackground(s);
                }
            }
        }

        // Every desired channel is subscribed, including ones already present, so a repeated sync
        // ends with the same channel set.
        for (String s : pushChannels) {
            ParsePush.subscribeInBackground(s);
        }
    }

    public static void subscribeAccount(Context context, String email) {
        // An unknown email or an account with a null or empty GUID subscribes nothing.
        Account account = AccountHelper.getAccount(context, email);
        if (account != null && !TextUtils.isEmpty(account.getPushGuid())) {
            ParsePush.subscribeInBackground("email" + account.getPushGuid());
        }
    }

    public static void unsubscribeAccount(Context context, Account account) {
        if (account != null && !TextUtils.isEmpty(account.getPushGuid())) {
            // The channel is built the same way as in syncChannels and subscribeAccount, so it
            // removes exactly the channel those calls added.
            ParsePush.unsubscribeInBackground("email" + account.getPushGuid());
        }
    }

    /**
     * Hash used for the channel that instant messages are sent to
     */
    public static String hashEmail(String email) {
        try {
            // The digest covers the email followed by a fixed suffix, UTF-8 encoded. The email is
            // not trimmed or lowercased, so addresses differing only in case get different
            // channels.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update((email + "Z:<qJag49=2/\\`T!").getBytes("UTF-8"));
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            LogUtil.printStackTrace(e);
        } catch (UnsupportedEncodingException e) {
            LogUtil.printStackTrace(e);
        }
        // Null is returned only when SHA-1 or UTF-8 is unavailable; channelForEmail passes that
        // null on.
        return null;
    }

    public static String channelForEmail(String email) {
        String channel = hashEmail(email);
        // A successful result is "email" followed by 40 hex characters, since SHA-1 yields 20
        // bytes.
        return channel != null ? "email" + channel : null;
    }

    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff turns the signed byte into 0 to 255; without it, byte -1 shifted
            // right would give an index far past 15.
            int b = bytes[i] & 0xff;
            // High nibble first, then low nibble. Example: byte 0x0a gives "0a" and byte -1 gives
            // "ff".
            chars[i * 2] = hexDigits[b >>> 4];
            chars[i * 2 + 1] = hexDigits[b & 0xf];
        }
        return new String(chars);
    }

    private static void sendPushToEmails(String[] emails, JSONObject data) {
        // A null or empty array sends nothing; a single address uses setChannel, several use
        // setChannels.
        if (emails != null && emails.length != 0) {//One or more receivers
            DebugLogger.wtf(data.toString());
            ParsePush parsePush = new ParsePush();
            if (emails.length == 1) {
                parsePush.setChannel(channelForEmail(emails[0]));
            } else {
                LinkedList<String> channels = new LinkedList<String>();
                for (String email : emails) {
                    channels.add(channelForEmail(email));
                }
                parsePush.setChannels(channels);
            }

            // A null payload means JSON building failed; it is reported and no push goes out.
            if (data != null) {
                parsePush.setData(data);
                parsePush.sendInBackground();
            } else {
                CrashReport.logError("Empty data in Push sendText");
            }
        }
    }

    public static void sendInstantText(Member[] from, Member[] to, Member[] cc, Member[] bcc,
                                       String mimeMessageId, String mimeInReplyTo, String subject,
                                       String content) {
        // The sender array goes into the payload only; collectEmails leaves it out of the
        // receivers.
        JSONObject pushData = buildTextMessage(from, to, cc, bcc, mimeMessageId,
                mimeInReplyTo, subject, content);
        String[] emails = collectEmails(from, to, cc, bcc);
        sendPushToEmails(emails, pushData);
    }

    public static void sendInstantVoice(Member[] from, Member[] to, Member[] cc, Member[] bcc,
                                        String mimeMessageId, String mimeInReplyTo, String subject,
                                        String content, final File file) {
        // The whole file is read into memory at once, into a buffer sized to the file length.
        int size = (int) file.length();

        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            byte[] bytes = new byte[size];
            buf.read(bytes, 0, size);
            buf.close();
            final ParseFile parseFile = new ParseFile(file.getName(), bytes);
            // The push is sent from this callback because parseFile.getUrl() is read only after
            // the upload has saved. A failed upload is logged and reported, and no push is sent.
            parseFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        JSONObject pushData = buildVoiceMessage(from, to, cc, bcc, mimeMessageId,
                                mimeInReplyTo, subject, content, file.getName(),
                                parseFile.getUrl());
                        sendPushToEmails(collectEmails(from, to, cc, bcc), pushData);
                    } else {
                        LogUtil.printStackTrace(e);
                        CrashReport.logHandledException(e);
                    }
                }
            });
        } catch (FileNotFoundException e) {
            LogUtil.printStackTrace(e);
        } catch (IOException e) {
            LogUtil.printStackTrace(e);
        }
    }

    // Only to, cc and bcc are collected as receivers; the sender is left out
    private static String[] collectEmails(Member[] from, Member[] to, Member[] cc, Member[] bcc) {
        // Only to and cc are counted here; bcc is added in the array size on the next line. A null
        // group adds zero.
        int length = (to == null ? 0 : to.length) + (cc == null ? 0 : cc.length);
        // Example: 2 to, 1 cc and 3 bcc give an array of 6, filled in to, cc, bcc order.
        String[] accountEmails = new String[length + (bcc == null ? 0 : bcc.length)];
        int index = 0;
        if (to != null) {
            for (Member member : to) {
                accountEmails[index++] = member.getEmail();
            }
        }
        if (cc != null) {
            for (Member member : cc) {
                accountEmails[index++] = member.getEmail();
            }
        }
        if (bcc != null) {
            for (Member member : bcc) {
                accountEmails[index++] = member.getEmail();
            }
        }

        // If all three groups are null or empty, this is a zero-length array and sendPushToEmails
        // sends nothing.
        return accountEmails;
    }

    private static JSONObject buildTextMessage(Member[] from, Member[] to, Member[] cc,
                                               Member[] bcc, String mimeMessageId,
                                               String mimeInReplyTo, String subject,
                                               String content) {
        JSONObject pushData = new JSONObject();
        try {
            // Text messages pass null for the file name and file URL. The timestamp is the current
            // time in milliseconds.
            InstantMessageData data = new InstantMessageData(from, to, cc, bcc,
                    new Date().getTime(), subject, content, null, null,
                    mimeMessageId, mimeInReplyTo);
            // The action string lets the receiving side tell text messages from voice messages.
            pushData.put("action", "com.solnerio.receiver.pushreceiver.INSTANT_TEXT");
            pushData.put("message_data", JsonUtil.toJson(data));
        } catch (JSONException e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
            // On a JSON failure the result is null, which sendPushToEmails reports instead of
            // sending.
            pushData = null;
        }
        return pushData;
    }

    private static JSONObject buildVoiceMessage(Member[] from, Member[] to, Member[] cc,
                                                Member[] bcc, String mimeMessageId,
                                                String mimeInReplyTo, String subject,
                                                String content, String fileName, String urlFile) {
        JSONObject pushData = new JSONObject();
        try {
            // This matches buildTextMessage, except that the file name and the uploaded file URL
            // are filled in.
            InstantMessageData data = new InstantMessageData(from, to, cc, bcc,
                    new Date().getTime(), subject, content, fileName, urlFile, mimeMessageId,
                    mimeInReplyTo);
            pushData.put("action", "com.solnerio.receiver.pushreceiver.INSTANT_VOICE");
            pushData.put("message_data", JsonUtil.toJson(data));
        } catch (JSONException e) {
            CrashReport.logHandledException(e);
            LogUtil.printStackTrace(e);
            pushData = null;
        }
        return pushData;
    }


}
