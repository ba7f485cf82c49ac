/*
 * A full-screen pager that shows the active account's mail attachments one per page, either all of
 * them or only those from one contact's email. onCreate wires the steps in order: it binds the
 * views and the account, reads the extras, fills one shared list from DataSource, and gives that
 * same list to the pager adapter. The adapter builds each page as a zoomable image or as a file
 * icon that opens the file, downloading it first when it is missing. Every page change refreshes
 * the header from the selected attachment's message, and tapping the subject jumps to that
 * message's conversation.
 */
package com.solnerio.activity;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnerio.SolnerioApplication;
import com.solnerio.database.DataSource;
import com.solnerio.model.Account;
import com.solnerio.model.Attachment;
import com.solnerio.util.DownloadUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.widget.CircularImageView;
import com.solnerio.widget.HackyViewPager;
import com.wemail.R;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import com.solnerio.constant.AppConst;

public class AttachmentViewerActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener {
	/**
	 * Read as an int, defaulting to 0 when absent, and used as the first pager page.
	 */
	public static final String EXTRA_INT_POSITION = "com.solnerio.extra.long.position";
	/**
	 * The value is stored in mContactEmail and used as a contact email filter when loading
	 * attachments.
	 */
	public static final String EXTRA_STRING_CONTACT_NAME = "com.solnerio.extra.string.contactName";
	private int AVATAR_WIDTH;
	private int AVATAR_HEIGHT;
	private int AVATAR_FONT_SIZE;
	private int mStartPosition = 0;
	public static final long GMAIL_THREAD_ALL = 0;
	private DataSource mDataSource;
	private Account mAccount;
	private ArrayList<Attachment> mAttachments;
	private HackyViewPager mViewPager;
	private AttachmentPagerAdapter mAdapter;
	private String mContactEmail;
	private TextView mSubjectTextView;
	private TextView mTimeTextView;
	private TextView mSenderNameTextView;
	private TextView mSenderEmailTextView;
	private CircularImageView mAvatarImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initLayout must run before loadAttachments because it sets mAccount. initExtras must
		// also run first because it sets the contact filter. The adapter gets the same list
		// instance that updateHeaderAndFooter and goToMessageList index, so a pager position
		// always maps to the same attachment in all three.
		super.onCreate(savedInstanceState);
		initLayout();
		initExtras();
		initActionBar();
		mDataSource = new DataSource(this);
		mAttachments = new ArrayList<Attachment>();
		loadAttachments(mAttachments);
		mAdapter = new AttachmentPagerAdapter(mAttachments);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mStartPosition);
		// The header is filled directly for the start page instead of waiting for an
		// onPageSelected callback. The pager keeps the start page within its pages, and an
		// empty list leaves the header unfilled.
		if (!mAttachments.isEmpty()) {
			updateHeaderAndFooter(mViewPager.getCurrentItem());
		}
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void initExtras() {
		Bundle extras = getIntent().getExtras();
		// Without extras, the defaults remain: no contact filter and start page 0.
		if (extras != null) {
			mContactEmail = getIntent().getStringExtra(
					EXTRA_STRING_CONTACT_NAME);
			mStartPosition = getIntent().getIntExtra(EXTRA_INT_POSITION, 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void loadAttachments(ArrayList<Attachment> result) {
		// The list is cleared first, so a repeated load replaces its contents rather than
		// appending duplicates.
		result.clear();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A null or empty contact email falls back to loading every attachment of the account.
			if (!TextUtils.isEmpty(mContactEmail)) {
				mDataSource.loadAttachmentsByContact(result,
						mAccount.getEmail(), mContactEmail);
			} else {
				mDataSource.loadAllAttachments(result, mAccount.getEmail());
			}
		} else {
			mDataSource.loadAllAttachments(result, mAccount.getEmail());
		}
	}

	@SuppressWarnings("deprecation")
	private View getPhotoView(File file, ViewGroup container) {
		// The layout is inflated without a parent and then added to the container explicitly,
		// because the pager adapter requires instantiateItem to attach its page view.
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.attachment_view, null);
		PhotoView photoView = (PhotoView) layout.findViewById(R.id.photo);
		photoView.setImageURI(Uri.fromFile(file));
		photoView.setVisibility(View.VISIBLE);

		container.addView(layout, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		return layout;
	}

	@SuppressWarnings("deprecation")
	private View getEmptyView() {
		LinearLayout emptyLayout = new LinearLayout(this);
		emptyLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		return emptyLayout;
	}

	private void initLayout() {
		setContentView(R.layout.attachment_viewer_activity);

		// The active account is taken once here, and loadAttachments and the download path both
		// use it.
		mAccount = SolnerioApplication.getInstance().getActiveAccount();
		mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
		mSubjectTextView = (TextView) findViewById(R.id.subject);
		mTimeTextView = (TextView) findViewById(R.id.time);
		mSenderNameTextView = (TextView) findViewById(R.id.sender_name);
		mSenderEmailTextView = (TextView) findViewById(R.id.sender_email);
		mAvatarImageView = (CircularImageView) findViewById(R.id.avatar);

		TextUtil.setRobotoBold(mSubjectTextView);
		TextUtil.setRobotoBold(mSenderNameTextView);
		TextUtil.setRobotoLight(mSenderEmailTextView);
		TextUtil.setRobotoLight(mTimeTextView);

		mSubjectTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				goToMessageList();
			}
		});
		
		Resources r = getResources();
		// Width and height come from the same dimension, so the avatar is square. The letter size
		// is 64.8% of the width, truncated, so a 100 px avatar gets a font size of 64.
		AVATAR_WIDTH = r.getDimensionPixelSize(R.dimen.attachment_viewer_avatar_height);
		AVATAR_HEIGHT = r.getDimensionPixelSize(R.dimen.attachment_viewer_avatar_height);
		AVATAR_FONT_SIZE = (int)(AVATAR_WIDTH * AppConst.AVATAR_WIDTH_TO_FONT_SIZE_RATIO);
	}

	private void goToMessageList() {
		if (mAttachments.isEmpty()) {
			return;
		}
		// The current pager item indexes mAttachments, which is the adapter's own list. The thread
		// id and message id of that attachment's message are passed on.
		Attachment attachment = mAttachments.get(mViewPager.getCurrentItem());
		goToConvThread(null, attachment.getMessage().getThreadId(), attachment
				.getMessage().getId());
	}

	@SuppressWarnings("deprecation")
	private View getUnknownFileTypeView(final Attachment attachment,
			final String path, String resName, ViewGroup container) {
		int fileIconResource = SolnerioUtil.getDefaultFileIconResource(resName);
		// This uses the same layout as the photo page but reveals the file_view part instead of
		// the photo.
		RelativeLayout fileLayout = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.attachment_view, null);
		View fileView = fileLayout.findViewById(R.id.file_view);
		ImageView icon = (ImageView) fileLayout.findViewById(R.id.icon);
		TextView attachmentName = (TextView) fileLayout
				.findViewById(R.id.filename);
		icon.setImageResource(fileIconResource);
		attachmentName.setText(resName);
		fileView.setVisibility(View.VISIBLE);
		fileView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				File file = null;
				// When there is no local path, the file stays null and a tap does nothing.
				if(path != null){
					file = new File(path);
				}
				if (file != null && file.exists()) {
					DownloadUtil.openFile(AttachmentViewerActivity.this, file);
				}
				// Not downloaded yet: fetch it first, then open it
				if (file != null && !file.exists()) {
					// The dialog is passed to startDownloadDialog to show progress, and the file
					// opens only once onDownloadFinish delivers it.
					final ProgressDialog dialog = new ProgressDialog(
							AttachmentViewerActivity.this);
					DownloadUtil.startDownloadDialog(
							AttachmentViewerActivity.this, mAccount,
							new Attachment[] { attachment },
							new DownloadUtil.OnFileDownloadListener() {

								@Override
								public void onDownloadFinish(File file) {
									DownloadUtil.openFile(
											AttachmentViewerActivity.this, file);
								}
							}, dialog);
				}
			}
		});
		container.addView(fileLayout, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		return fileLayout;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		updateHeaderAndFooter(position);
	}

	private void updateHeaderAndFooter(int position) {
		// The position comes from the pager, so it always falls within the adapter's list, which
		// is mAttachments itself.
		Attachment attachment = mAttachments.get(position);
		// A null or empty subject shows the no_subject string.
		if (TextUtils.isEmpty(attachment.getMessage().getSubject())) {
			mSubjectTextView.setText(getString(R.string.no_subject));
		} else {
			mSubjectTextView.setText(attachment.getMessage().getSubject());
		}
		mTimeTextView.setText(TextUtil.parseDateText(attachment.getMessage()
				.getTime()));
		mSenderNameTextView.setText(attachment.getMessage().getFrom().name);
		mSenderEmailTextView.setText(attachment.getMessage().getFrom().email);

		// The avatar is drawn at the square size and font size computed in initLayout.
		mAvatarImageView
				.setImageBitmap(SolnerioUtil.getAvatarBitmap(this, attachment.getMessage()
						.getFrom(), AVATAR_WIDTH, AVATAR_HEIGHT,AVATAR_FONT_SIZE,true));
	}

	class AttachmentPagerAdapter extends PagerAdapter {
		/**
		 * This is the activity's mAttachments instance, not a copy, so getCount follows any reload
		 * of that list.
		 */
		ArrayList<Attachment> attachments;

		public AttachmentPagerAdapter(ArrayList<Attachment> attachments) {
			this.attachments = attachments;
		}

		@Override
		public int getCount() {
			return attachments.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the page View that instantiateItem returned, so it can be removed
			// directly.
			container.removeView((View) object);
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			Attachment attachment = attachments.get(position);
			String filename = attachment.getName();
			View itemView = null;
			// Images with a preview on disk are shown directly, everything else as a file icon
			if (SolnerioUtil.isImageFile(attachment)) {
				// Only the preview file is checked here. If it is missing, the image falls back to
				// the file page, which opens or downloads the full local file.
				String filePath = attachment.getPreviewFilePath();
				File file = new File(filePath);
				if (file.exists()) {
					itemView = getPhotoView(file, container);
				} else {
					itemView = getUnknownFileTypeView(attachment,attachment.getLocalFilePath(), filename, container);
				}
			} else {
				itemView = getUnknownFileTypeView(attachment,attachment.getLocalFilePath(), filename, container);
			}
			return itemView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are keyed by the view itself, because instantiateItem returns the view as the
			// key object.
			return view == object;
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

}
