/*
 * Shows the image attachments of one email message as swipeable full-screen pages, and lets the
 * user save the current image or share it. onCreate reads the intent extras, builds the layout and
 * action bar, then loads the message through MessageLoader. Its callback filters the attachments
 * to decodable images and only then installs ImageViewerAdapter, so every other method must
 * tolerate mAttachments and the adapter still being null. Pages whose local file is missing are
 * downloaded on demand and tracked per position in downloadTasks, so at most one live task exists
 * for a page. Leaving the screen cancels those tasks, and finish reports through the result
 * whether any download completed.
 */
package com.solnerio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solnerio.CrashReport;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.MessageLoader;
import com.solnerio.listener.OnAttachmentDownloadListener;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.AttachmentLoader;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.DownloadUtil;
import com.solnerio.util.FileUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.widget.HackyViewPager;
import com.wemail.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageViewerActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    public static final String TAG = "ImageViewerActivity";

    public static final String EXTRA_INT_POSITION = "com.solnerio.extra.int.position";
    public static final String EXTRA_STRING_SUBJECT = "com.solnerio.extra.string.subject";
    public static final String EXTRA_LONG_MESSAGE_ID = "com.solnerio.extra.long.messageId";
    public static final String EXTRA_BOOLEAN_IS_MESSAGE_IN_SYNC = "com.solnerio.extra.boolean.isMessageInSync";

    private SolnerioMessage mMessage;
    private Account mAccount;
    private String mEmail;

    private HackyViewPager mViewPager;
    private ProgressBar mProgressBar;
    private List<Attachment> mAttachments;
    private ImageViewerAdapter mAdapter;
    private int mPosition;
    private Menu mMenu;

    /**
     * Built once per activity and passed to every ImageLoader.getInstance().displayImage call, so all pages, including those
     * shown after a download, use the same options.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true)
            .considerExifParams(true).build();
    private DataSource mDataSource;
    private String mSubject;
    /**
     * Keyed by pager position. A cancelled or finished-with-failure entry is overwritten with null
     * rather than removed, so keys stay in place and a null value means "no active task" for that
     * position.
     */
    private SparseArray<AttachmentLoader.DownloadAttachmentTask> downloadTasks;
    /**
     * Read from the intent in initExtras and defaults to -1 when absent. It is used both to load
     * the message and as the id echoed back in finish.
     */
    private long mMessageUid;
    private boolean mIsMessageInSync;
    /**
     * Set to true only by a completed download, and never reset. finish turns it into RESULT_OK so
     * the caller can tell that at least one attachment file now exists locally.
     */
    private boolean imageDownloaded = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu can be created before or after MessageLoader delivers the message, so mMenu is
        // kept for updateMenuItem to use later.
        getMenuInflater().inflate(R.menu.image_viewer_activity_actions, menu);
        mMenu = menu;
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            updateMenuItem(mViewPager.getCurrentItem());
        } else {
            // While no adapter is set there is no current attachment to save, so only the save
            // item is hidden. The share item keeps its inflated visibility until updateMenuItem
            // runs from onMessageLoad.
            mMenu.findItem(R.id.action_save).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_save:
                saveCurrentImage();
                break;
            case R.id.action_save_to_cloud:
                // Uses the page the pager currently shows, not mPosition. The item is only made
                // visible by updateMenuItem when the local file exists and a share intent could be
                // built.
                Attachment attachment = mAttachments.get(mViewPager
                        .getCurrentItem());
                Intent shareIntent = DownloadUtil.createFileShareActionIntent(
                        this, new File(attachment.getLocalFilePath()));
                startActivity(shareIntent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels every tracked download when the activity leaves the foreground.
        // removeDownloadTask stores null instead of deleting the key, so the size and keys stay
        // stable while this loop indexes them.
        if (downloadTasks != null) {
            for (int i = 0; i < downloadTasks.size(); i++) {
                int position = downloadTasks.keyAt(i);
                removeDownloadTask(position);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras must be read first, because initActionBar shows mSubject and the account lookup
        // below needs mEmail.
        initExtras();
        initLayout();
        initActionBar();

        mDataSource = new DataSource(this);

        mAccount = AccountHelper.getAccount(this, mEmail);

        // Created before the loader starts, since the callback's adapter pages may call
        // startDownload, which reads and writes this map.
        downloadTasks = new SparseArray<AttachmentLoader.DownloadAttachmentTask>();
        // The message is identified by mMessageUid. mIsMessageInSync, which defaults to true, is
        // passed through to the loader unchanged.
        new MessageLoader(this, mAccount, new MessageLoader.MessageLoaderListener() {

            @Override
            public void onPreMessageLoad() {
            }

            @Override
            public void onMessageLoad(List<SolnerioMessage> messages) {

                // Only the first message is used, so the loader is expected to return a non-empty
                // list for this uid.
                mMessage = messages.get(0);
                mAttachments = new ArrayList<Attachment>();
                DebugLogger.d(" before loadAttachmentsByMessage");
                // The last argument is true when the message is in sync, pending a new uid or
                // unassigned. DataSource fills mAttachments in place.
                mDataSource.loadAttachmentsByMessage(mAttachments,
                        mAccount.getEmail(), mMessage.getId(), mMessage
                                .isInSync()
                                || mMessage.isPendingNewUid()
                                || mMessage.isUnassigned());

                // remove attachments that Android can't decode as images
                DebugLogger.d(" before mAttachments.iterator "
                        + mAttachments.size());
                // Filtering happens before the adapter exists, so pager positions,
                // EXTRA_INT_POSITION and downloadTasks keys all index this filtered list. For
                // example, if the list is pdf, jpg, png, the jpg is position 0.
                for (Iterator<Attachment> it = mAttachments.iterator(); it
                        .hasNext();) {
                    Attachment attachment = it.next();
                    DebugLogger.d(" att.getName " + attachment.getName());
                    if (!SolnerioUtil
                            .isAndroidSupportedImageDecodeFormat(attachment)) {
                        it.remove();
                    }
                }

                LogUtil.e(TAG, " before ImageViewerAdapter");

                mAdapter = new ImageViewerAdapter();
                mViewPager.setAdapter(mAdapter);
                mViewPager.setOnPageChangeListener(ImageViewerActivity.this);
                // mPosition still holds the intent's position here, so instantiateItem for that
                // page starts its download when the file is missing. The other pages wait until
                // they are selected.
                mViewPager.setCurrentItem(mPosition);
                updateActionBar(mPosition);
                updateMenuItem(mPosition);
            }
        }).load(mMessageUid, mIsMessageInSync);
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_LONG_MESSAGE_ID, mMessageUid);
        // The message uid is returned in both cases so the caller can identify the message. The
        // result code reflects only whether a download finished during this visit.
        setResult(imageDownloaded ? RESULT_OK : RESULT_CANCELED, intent);
        super.finish();
    }

    private void initExtras() {
        // Uses a key with a different prefix from the EXTRA_ constants. A missing email reaches
        // AccountHelper.getAccount as null.
        mEmail = this.getIntent().getStringExtra(
                "com.wemail.extra.string.EMAIL");
        mMessageUid = this.getIntent().getLongExtra(EXTRA_LONG_MESSAGE_ID, -1);
        mIsMessageInSync = this.getIntent().getBooleanExtra(
                EXTRA_BOOLEAN_IS_MESSAGE_IN_SYNC, true);
        // Defaults to the first image. It is an index into the filtered image list, not into the
        // message's full attachment list.
        mPosition = this.getIntent().getIntExtra(EXTRA_INT_POSITION, 0);
        mSubject = this.getIntent().getStringExtra(EXTRA_STRING_SUBJECT);

    }

    private void initLayout() {
        setContentView(R.layout.image_viewer_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only found here. The adapter and page listener are attached later, in onMessageLoad.
        mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Sets the same flags as the individual setters above, replacing the whole display-option
        // mask.
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM
                        | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_USE_LOGO);
        actionBar.setCustomView(R.layout.actionbar_title);
        actionBar.getCustomView().setClickable(true);
        // These views come from the actionbar_title custom view just set, so this lookup must
        // follow setCustomView.
        TextView title = (TextView) findViewById(R.id.acb_title);
        title.setSingleLine(true);
        TextUtil.setRobotoBold(title);

        TextView subtitle = (TextView) findViewById(R.id.subtitle);
        subtitle.setSingleLine(true);
        TextUtil.setRobotoLight(subtitle);

        if (TextUtils.isEmpty(mSubject)) {
            title.setText(getString(R.string.no_subject));
        } else {
            title.setText(mSubject);
        }
        // The subtitle starts empty because the attachment names are unknown until the message
        // loads. updateActionBar fills it for the current page.
        subtitle.setText("");
    }

    /**
     * Repeats initActionBar's setup, re-inflating the custom view each time, and then puts the
     * selected attachment's name in the subtitle. getAttachmentName returns null for an
     * out-of-range position.
     */
    private void updateActionBar(int currentItem) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM
                        | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_USE_LOGO);
        actionBar.setCustomView(R.layout.actionbar_title);
        actionBar.getCustomView().setClickable(true);
        TextView title = (TextView) findViewById(R.id.acb_title);
        title.setSingleLine(true);
        TextUtil.setRobotoBold(title);

        TextView subtitle = (TextView) findViewById(R.id.subtitle);
        subtitle.setSingleLine(true);
        TextUtil.setRobotoLight(subtitle);

        if (TextUtils.isEmpty(mSubject)) {
            title.setText(getString(R.string.no_subject));
        } else {
            title.setText(mSubject);
        }
        subtitle.setText(getAttachmentName(currentItem));
    }

    private void updateMenuItem(int currentItem) {
        // Skips silently until both the menu and the attachment list exist, and when the index is
        // out of range. For example, with 3 images, position 3 changes nothing.
        if (mMenu != null && mAttachments != null
                && mAttachments.size() > currentItem) {
            File localfile = new File(mAttachments.get(currentItem)
                    .getLocalFilePath());
            MenuItem save = mMenu.findItem(R.id.action_save);
            // Saving copies the local file, so it is offered only once the attachment is on disk.
            if (localfile.exists()) {
                save.setVisible(true);
            } else {
                save.setVisible(false);
            }

            MenuItem saveToCloud = mMenu.findItem(R.id.action_save_to_cloud);
            Intent shareIntent = DownloadUtil.createFileShareActionIntent(this,
                    localfile);
            // Sharing needs both a local file and an intent from DownloadUtil. If either is
            // missing, the item is hidden.
            if (localfile.exists() && shareIntent != null) {
                saveToCloud.setVisible(true);
            } else {
                saveToCloud.setVisible(false);
            }
        }
    }

    private void notifyMediaUpdate(File dir, File file) {
        // Broadcasting a media-scanner request for the copied file lets other apps find it. The
        // dir argument is not used.
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    private void saveCurrentImage() {
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            int currentItem = mViewPager.getCurrentItem();
            File localfile = new File(mAttachments.get(currentItem)
                    .getLocalFilePath());

            if (localfile.exists()) {
                // A tracked task that is not RUNNING and an untracked position both copy the file.
                // When the task is still RUNNING, neither branch matches, so nothing is copied and
                // no toast appears.
                AttachmentLoader.DownloadAttachmentTask task = downloadTasks.get(currentItem);
                if (task != null
                        && task.getStatus() != AsyncTask.Status.RUNNING) {
                    File dir = Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // Keeps the local file's name, so saving the same attachment twice targets the
                    // same path in the public Downloads directory.
                    File destFile = new File(dir, localfile.getName());
                    try {
                        FileUtil.copy(localfile, destFile);
                        Toast.makeText(
                                this,
                                getString(R.string.saved_to_download_directory),
                                Toast.LENGTH_SHORT).show();
                        notifyMediaUpdate(dir, destFile);
                    } catch (IOException e) {
                        CrashReport.logHandledException(e);
                        LogUtil.printStackTrace(e);
                        Toast.makeText(this,
                                getString(R.string.failed_to_save_file),
                                Toast.LENGTH_SHORT).show();
                    }
                } else if (task == null) {
                    File dir = Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File destFile = new File(dir, localfile.getName());
                    try {
                        FileUtil.copy(localfile, destFile);
                        Toast.makeText(
                                this,
                                getString(R.string.saved_to_download_directory),
                                Toast.LENGTH_SHORT).show();
                        notifyMediaUpdate(dir, destFile);
                    } catch (IOException e) {
                        CrashReport.logHandledException(e);
                        LogUtil.printStackTrace(e);
                        Toast.makeText(this,
                                getString(R.string.failed_to_save_file),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Shown when the current page's file has not been downloaded, or was deleted after
                // a failed image load.
                Toast.makeText(this, getString(R.string.file_not_available),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void addDownloadTask(AttachmentLoader.DownloadAttachmentTask downloadTask,
            int position) {
        downloadTasks.put(position, downloadTask);
    }

    /**
     * Cancels with interruption allowed. The slot is set to null so isStartDownloading treats the
     * position as free and a later startDownload can create a new task.
     */
    private void removeDownloadTask(int position) {
        AttachmentLoader.DownloadAttachmentTask task = downloadTasks.get(position);
        if (task != null) {
            task.cancel(true);
            downloadTasks.put(position, null);
        }
    }

    /**
     * Returns true only for a live task that is neither cancelled nor finished. Any other task is
     * cleared here, so a page whose download was cancelled in onPause, or whose downloaded file
     * was later deleted, can start a fresh one when it is shown again.
     */
    private boolean isStartDownloading(int position) {
        AttachmentLoader.DownloadAttachmentTask downloadTask = downloadTasks.get(position);
        if (downloadTask != null) {
            if (downloadTask.isCancelled()
                    || downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
                removeDownloadTask(position);
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    private void showImage(final File localfile, ImageView photoView,
            final ProgressBar progressBar) {
        // The file URI string is decoded before being handed over, so characters the platform
        // escapes, such as spaces in the name, are passed unescaped.
        ImageLoader.getInstance().displayImage(
                Uri.decode(Uri.fromFile(localfile).toString()),
                photoView,
                displayOptions,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // The spinner stays indeterminate and visible until onLoadingComplete
                        // hides it. The failure callback leaves it showing.
                        progressBar.setIndeterminate(true);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {
                        // Deletes the local copy when it cannot be shown. The file then counts as
                        // missing, so the next onPageSelected or instantiateItem of this page
                        // downloads it again, and the save and share items hide on the next
                        // updateMenuItem.
                        localfile.delete();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
    }

    private void startDownload(final int position, final ImageView photoView,
            final ProgressBar progressBar, final TextView tvFail) {
        final Attachment attachment = mAttachments.get(position);

        // The page is reset to a loading state before the duplicate check, so tapping the failure
        // text again always hides that text, even if a task is already running.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        progressBar.setMax(100);
        tvFail.setVisibility(View.GONE);

        // Prevents a second task for the same position when both instantiateItem and
        // onPageSelected, or a repeated retry tap, call this.
        if (!isStartDownloading(position)) {
            AttachmentLoader.DownloadAttachmentTask task = AttachmentLoader.downloadAttachment(
                    attachment, mAccount, new OnAttachmentDownloadListener() {

                        @Override
                        public void onFailed(Exception e) {
                            // The listener's thread is not assumed, so the view changes are posted
                            // to the UI thread. The task slot is cleared there so that tapping the
                            // failure text can retry.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    tvFail.setVisibility(View.VISIBLE);
                                    int resource = SolnerioUtil
                                            .getDefaultFileIconResource(attachment
                                                    .getName());
                                    // Shows the generic icon for the attachment's name, centred
                                    // without scaling, instead of the image.
                                    photoView
                                            .setScaleType(ImageView.ScaleType.CENTER);
                                    photoView.setImageResource(resource);
                                    progressBar.setVisibility(View.INVISIBLE);
                                    removeDownloadTask(position);
                                }
                            });
                            LogUtil.printStackTrace(e);
                        }

                        @Override
                        public void onDownloading(int progress, int total) {
                            // The first progress report switches the bar from spinner to
                            // determinate. Later reports only update the value.
                            if (progressBar.isIndeterminate()) {
                                progressBar.setIndeterminate(false);
                            }
                            progressBar.setProgress(progress);
                        }

                        @Override
                        public void onDownloadComplete(long downloadId,
                                String localFilePath, int status) {
                            // Records the download for finish and re-evaluates the save and share
                            // items for this position. That update only takes effect visibly when
                            // it matches what the user is viewing.
                            imageDownloaded = true;
                            updateMenuItem(position);
                            progressBar.setVisibility(View.INVISIBLE);

                            // After the download, the image is shown from
                            // attachment.getLocalFilePath(), not from the localFilePath callback
                            // argument. Unlike showImage, a failed load here does not delete the
                            // file.
                            ImageLoader
                                    .getInstance()
                                    .displayImage(
                                            Uri.decode(Uri
                                                    .fromFile(
                                                            new File(
                                                                    attachment
                                                                            .getLocalFilePath()))
                                                    .toString()),
                                            photoView,
                                            displayOptions,
                                            new ImageLoadingListener() {

                                                @Override
                                                public void onLoadingStarted(
                                                        String imageUri,
                                                        View view) {
                                                    progressBar
                                                            .setIndeterminate(true);
                                                    progressBar
                                                            .setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onLoadingFailed(
                                                        String imageUri,
                                                        View view,
                                                        FailReason failReason) {
                                                }

                                                @Override
                                                public void onLoadingComplete(
                                                        String imageUri,
                                                        View view,
                                                        Bitmap loadedImage) {
                                                    progressBar
                                                            .setVisibility(View.INVISIBLE);
                                                }

                                                @Override
                                                public void onLoadingCancelled(
                                                        String imageUri,
                                                        View view) {
                                                }
                                            });
                        }
                    });

            // Recorded only after the task object exists. If the same position is requested again
            // before this line, isStartDownloading does not see it yet.
            addDownloadTask(task, position);
        }
    }

    @Override
    public void onPageSelected(final int position) {
        // Guards against selections before or beyond the filtered list. Because mPosition is
        // updated here, an adapter page created later for this position auto-starts its download.
        if (mAttachments.size() > position) {
            mPosition = position;
            updateActionBar(position);
            updateMenuItem(position);

            Attachment attachment = mAttachments.get(position);
            File localfile = new File(attachment.getLocalFilePath());
            // A page that is already downloading needs nothing more, because its listener will
            // update the same views.
            if (isStartDownloading(position)) {
                return;
            }
            // Pages are tagged with their Integer position in instantiateItem, so this finds the
            // page only while the pager keeps its view. If it is null, instantiateItem handles the
            // page when it is created.
            View currentView = mViewPager.findViewWithTag(position);
            if (currentView != null) {
                final ImageView photoView = (ImageView) currentView
                        .findViewById(R.id.photo);
                final ProgressBar progressBar = (ProgressBar) currentView
                        .findViewById(R.id.progress_bar);
                final TextView tvFail = (TextView) currentView
                        .findViewById(R.id.download_fail_text);
                if (localfile.exists()) {
                    showImage(localfile, photoView, progressBar);
                } else {
                    // Before downloading the selected image, every other position's task is
                    // cancelled, so only the visible page keeps downloading.
                    for (int i = 0; i < downloadTasks.size(); i++) {
                        int key = downloadTasks.keyAt(i);
                        if (key != position) {
                            removeDownloadTask(key);
                        }
                    }
                    startDownload(position, photoView, progressBar, tvFail);
                }
            }
        }
    }

    private String getAttachmentName(int position) {
        if (mAttachments != null && mAttachments.size() > position) {
            return mAttachments.get(position).getName();
        }
        return null;
    }

    /**
     * Builds one page per filtered image. Each page's layout is tagged with its position so
     * onPageSelected can find it.
     */
    class ImageViewerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Only valid after onMessageLoad has filled mAttachments. The adapter is installed
            // there, so getCount is never reached earlier.
            return mAttachments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final RelativeLayout imageLayout = (RelativeLayout) LayoutInflater
                    .from(ImageViewerActivity.this).inflate(
                            R.layout.attachment_view, null);
            imageLayout.setTag(position);
            final ImageView photoView = (ImageView) imageLayout
                    .findViewById(R.id.photo);
            final ProgressBar progressBar = (ProgressBar) imageLayout
                    .findViewById(R.id.progress_bar);
            final TextView tvFail = (TextView) imageLayout
                    .findViewById(R.id.download_fail_text);
            Attachment attachment = mAttachments.get(position);
            final File localfile = new File(attachment.getLocalFilePath());
            // Existing files are shown at once. A missing file is downloaded only for the page at
            // mPosition, so neighbouring pages that the pager builds ahead stay blank until they
            // are selected.
            if (localfile.exists()) {
                showImage(localfile, photoView, progressBar);
            } else {
                if (position == mPosition) {
                    startDownload(position, photoView, progressBar, tvFail);
                }
            }
            // Hidden after the download call, so a failure reported through runOnUiThread still
            // shows the text afterwards.
            tvFail.setVisibility(View.GONE);
            TextUtil.setRobotoRegular(tvFail);
            tvFail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the failure text retries the download for this page with the same
                    // views.
                    startDownload(position, photoView, progressBar, tvFail);
                }
            });

            photoView.setVisibility(View.VISIBLE);

            container.addView(imageLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view. Any download task for this position stays in downloadTasks
            // and keeps running.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the layout itself as the page key, so identity comparison is
            // enough.
            return view == object;
        }
    }
}
