/*
 * Runs IMAP attachment downloads as AsyncTasks and relays their progress, failure and completion
 * to a caller's listener. Each downloadAttachment overload builds a DownloadAttachmentTask and
 * starts it. The background step resolves the message's UID and folder, using the pending-new-UID
 * record when the message has one, then hands IMAPClient an inner listener. That listener adds up
 * bytes read, publishes progress, removes the target file on failure or cancellation and builds an
 * image preview for finished image files. onPostExecute reports completion with the byte total
 * only when no failure was recorded.
 */
package com.solnerio.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.solnerio.AccountLogReport;
import com.solnerio.CrashReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.database.DataSource;
import com.solnerio.helper.ImagePreviewHelper;
import com.solnerio.listener.OnAttachmentDownloadListener;
import com.solnerio.mail.IMAPClient;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.PendingNewUidMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AttachmentLoader {
    private static final String TAG = "AttachmentLoader";

    /**
     * Runs on the shared thread pool, so several downloads can proceed at once; the returned task
     * can be cancelled by the caller.
     */
    public static DownloadAttachmentTask downloadAttachment(final Attachment attachment, final Account account, final OnAttachmentDownloadListener listener) {
        DownloadAttachmentTask task = new DownloadAttachmentTask(account, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, attachment);
        return task;
    }

    /**
     * Same as the overload above, but writes to filePath instead of the attachment's own local
     * path when filePath is non-empty.
     */
    public static DownloadAttachmentTask downloadAttachment(final Attachment attachment, String filePath, final Account account, final OnAttachmentDownloadListener listener) {
        DownloadAttachmentTask task = new DownloadAttachmentTask(account, filePath, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, attachment);
        return task;
    }

    /**
     * Loads the message's attachments and downloads only the first; at least one must exist, since
     * get(0) on an empty list throws IndexOutOfBoundsException. Unlike the other overloads it uses
     * execute(), which runs on AsyncTask's default serial executor.
     */
    public static DownloadAttachmentTask downloadAttachment(Context ctx, Account account, long msgId, boolean hasIncludedAttachments, final OnAttachmentDownloadListener listener) {
        DataSource ds = new DataSource(ctx);
        List<Attachment> attachments = new ArrayList<Attachment>(1);
        ds.loadAttachmentsByMessage(attachments,account.getEmail(),msgId,hasIncludedAttachments);
        DownloadAttachmentTask task = new DownloadAttachmentTask(account, listener);
        task.execute(attachments.get(0));
        return task;
    }

    /**
     * A non-empty custom path wins; null or "" falls back to the attachment's stored path.
     */
    private static String getLocalFilePath(Attachment attachment, String customFilePath){
        return !TextUtils.isEmpty(customFilePath)? customFilePath : attachment.getLocalFilePath();
    }

    public static class DownloadAttachmentTask extends AsyncTask<Attachment,Integer,Integer> {
        private static final String TAG = "DownloadAttachmentTask";
        OnAttachmentDownloadListener listener;
        Account account;
        String customFilePath;
        /**
         * Sum of bytes reported read so far; returned from doInBackground and reset to 0 on
         * failure.
         */
        int total;
        /**
         * Set by the inner onFailed; onPostExecute checks it to suppress the completion callback.
         */
        boolean failed;

        public DownloadAttachmentTask(Account account, OnAttachmentDownloadListener listener) {
            this.listener = listener;
            this.account = account;
        }

        public DownloadAttachmentTask(Account account, String customFilePath, OnAttachmentDownloadListener listener) {
            this.listener = listener;
            this.account = account;
            this.customFilePath = customFilePath;
        }

        @Override
        protected Integer doInBackground(final Attachment... attachments) {
            final Attachment attachment = attachments[0];
            final String email = account.getEmail();
            // Wraps the caller's listener so cleanup and bookkeeping happen before each event is
            // forwarded.
            OnAttachmentDownloadListener l = new OnAttachmentDownloadListener() {
                public void onFailed(Exception e) {
                    AccountLogReport.e(TAG, email, "onFailed", e.getMessage());
                    total = 0;
                    failed = true;
                    // Removes whatever was written at the path the download targeted, so a failed
                    // download leaves no truncated file behind.
                    File file = new File(getLocalFilePath(attachment, customFilePath));
                    if(file!=null && file.exists()){
                        FileUtil.safeDelete(file);
                    }

                    listener.onFailed(e);
                }

                public void onDownloading(int len, int read) {
                    // len is raised to at least 3 before it is published and forwarded; e.g. a len
                    // of 1 is reported as 3.
                    if(len<3){
                        len = 3;
                    }
                    publishProgress(len);
                    total = total + read;
                    listener.onDownloading(len, read);
                }

                @Override
                public void onDownloadComplete(long accountID, String messageID, int response) {
                    // The file is built from the messageID argument, which is treated here as the
                    // path of the written file.
                    File file = new File(messageID);

                    // isCancelled reflects cancel() on this task; a cancelled download's file is
                    // deleted rather than previewed.
                    if (isCancelled()) {
                        //delete file if cancelled
                        if (file != null && file.exists()) {
                            FileUtil.safeDelete(file);
                        }
                    } else if (file.exists()) {
                        //generate image thumbnail if applicable
                        if (SolnerioUtil.isImageFile(attachment)) {
                            ImagePreviewHelper.generatePreviewImage(account.getEmail(), attachment.getMessage().getRemoteFolder(), attachment.getMessage().getUid(), file.getName(), file.getAbsolutePath());
                        }
                    }
                }
            };

            // Bails out before any network work if the worker thread is already interrupted,
            // reporting a failure to the caller and returning 0.
            if(Thread.currentThread().isInterrupted()) {
                LogUtil.e(TAG,"IMAP downloadAttachment Interrrupted !!");
                if(listener!=null) {
                    listener.onFailed(new Exception("Download cancelled"));
                }
                return 0;
            }

            try {
                DataSource ds = new DataSource(SolnerioApplication.getInstance());
                long uid;
                String folder;
                // For a message still waiting for its new UID, the temporary UID and folder come
                // from the first pending record for its id, not from the attachment.
                if(attachment.getMessage().isPendingNewUid()){
                    long msgId = attachment.getMessage().getId();
                    PendingNewUidMessage[] pnums = ds.getPendingNewUidMsgsByMsgIds(account.getEmail(),new long[]{msgId});
                    uid = pnums[0].getTempUid();
                    folder = pnums[0].getFolder();
                    DebugLogger.e("attachment pendingNewUid m:"+msgId+"|u:"+uid+"|f:"+folder);
                }else{
                    uid = attachment.getUid();
                    folder = attachment.getMessage().getRemoteFolder();
                }

                // Blocks this worker thread until the download ends, calling l for progress,
                // failure and completion.
                IMAPClient.getInstance(account.getEmail()).downloadAttachment(
                        account,
                        folder,
                        uid,
                        attachment.getPartId(),
                        attachment.getEncoding(),
                        attachment.getName(),
                        getLocalFilePath(attachment, customFilePath),
                        l);
            }catch (Exception e1){
                // Exceptions are logged and reported to the caller as a failure, and onPostExecute
                // then reports no completion.
                CrashReport.logHandledException(e1);
                l.onFailed(e1);
            }
            // After a failure, total has been reset to 0, so 0 is returned.
            return total;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(Integer integer) {
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Completion goes out with accountID 0, a null messageID and the byte total as the
            // response value.
            if (!failed) {
                listener.onDownloadComplete(0, null, integer);
            }
        }
    }
}
