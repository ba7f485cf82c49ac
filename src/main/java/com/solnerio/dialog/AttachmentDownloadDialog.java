/*
 * Shows a progress dialog while an attachment downloads into the account's voice folder. It
 * reports completion or failure to a DownloadResultListener and then dismisses itself. onCreate
 * starts the download only when attachment and account are set and the target path resolves inside
 * the voice folder. Progress callbacks turn the spinner into a progress bar, and dismissing the
 * dialog cancels the task.
 */
package com.solnerio.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.solnerio.listener.OnAttachmentDownloadListener;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.util.AttachmentLoader;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.SolnerioUtil;
import com.wemail.R;

import java.io.File;
import java.io.IOException;

public class AttachmentDownloadDialog extends DialogFragment implements OnAttachmentDownloadListener {
    private Attachment attachment;
    private Account account;
    private AttachmentLoader.DownloadAttachmentTask downloadTask;
    private DownloadResultListener callback;

    /**
     * The arguments are kept only in fields, not in a Bundle, so an instance created through the
     * no-arg constructor has none and onCreate only logs.
     */
    public static AttachmentDownloadDialog newInstance(Attachment attachment, Account account, DownloadResultListener callback) {
        return new AttachmentDownloadDialog(attachment, account, callback);
    }

    public AttachmentDownloadDialog() {
    }

    private AttachmentDownloadDialog(Attachment attachment, Account account, DownloadResultListener callback) {
        this.attachment = attachment;
        this.account = account;
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog downloadDialog = new ProgressDialog(getActivity());
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setMessage(String.format(getActivity().getString(R.string.download_dialog_title), getActivity().getString(R.string.voice_message_default_content_for_wemail_user)));
        // The bar stays indeterminate until the first onDownloading call. The two null formats
        // hide the percent and count text.
        downloadDialog.setIndeterminate(true);
        downloadDialog.setCancelable(true);
        downloadDialog.setProgressPercentFormat(null);
        downloadDialog.setProgressNumberFormat(null);
        return downloadDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (attachment != null && account != null) {
            String voiceFolder = SolnerioUtil.getVoiceFilePath(account.getEmail());
            // The attachment name is joined to the folder as it is, so a name with path segments
            // is checked by isInsideFolder before any download starts.
            String destPath = voiceFolder + "/" + attachment.getName();
            if (isInsideFolder(voiceFolder, destPath)) {
                startDownload(attachment, destPath, account, this);
            } else {
                DebugLogger.d("cannot start a download task for a file outside the voice folder");
            }
        } else {
            DebugLogger.d("cannot start a download task without sufficient params");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (downloadTask != null) {
            // Dismissing the dialog, whether by cancel or completion, stops any running task.
            downloadTask.cancel(true);
        }
        super.onDismiss(dialog);
    }

    /**
     * Both paths are canonicalised and compared with a trailing separator added, so with base
     * /a/voice the target /a/voiceX/f is rejected, and /a/voice/f is accepted; any IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private void startDownload(Attachment attachment, String destPath, Account account, OnAttachmentDownloadListener callback) {
        downloadTask = AttachmentLoader.downloadAttachment(attachment, destPath, account, callback);
    }


    public interface DownloadResultListener {
        void onDownloadFinish();

        void onDownloadFailed();
    }

    @Override
    public void onDownloadComplete(long messageId, String filePath, int type) {
        DebugLogger.d("onDownloadComplete!!!");
        if (callback != null) {
            callback.onDownloadFinish();
        }
        // dismiss triggers onDismiss, which also cancels the task that has just finished.
        dismiss();
    }

    @Override
    public void onFailed(Exception e) {
        DebugLogger.d("onFailed!!!");
        if (callback != null) {
            callback.onDownloadFailed();
        }
        dismiss();
    }

    @Override
    public void onDownloading(int progress, int size) {
        ProgressDialog downloadDialog = (ProgressDialog) getDialog();
        if (downloadDialog != null) {
            // The first progress report switches the dialog to determinate, so later values move
            // the bar.
            if (downloadDialog.isIndeterminate()) {
                downloadDialog.setIndeterminate(false);
            }
            downloadDialog.setProgress(progress);
        }
    }
}
