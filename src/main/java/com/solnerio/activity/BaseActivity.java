/*
 * Shared base for the app's screens. While resumed it registers itself as the application's
 * current activity, and from onCreate it listens for a no-connection broadcast, which it turns
 * into a rate-limited toast. Subclasses may also bind an authentication receiver. That receiver
 * counts failures per account and, at the third counted failure, shows a sign-in dialog that leads
 * to the login screen, whose result comes back through onActivityResult. The class also saves
 * camera captures into a public pictures folder and sends them to the media scanner, and offers
 * many navigation helpers that fill intents with the extras each target screen reads.
 */
package com.solnerio.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.exception.AuthenticationErrorException;
import com.solnerio.fragment.SelfNoteFragment;
import com.solnerio.fragment.UnifiedSelfNoteFragment;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.listener.NotificationListener;
import com.solnerio.model.Account;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.KeyboardUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.T;
import com.wemail.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class BaseActivity extends ActionBarActivity implements NotificationListener{
	private static final String TAG = "BaseActivity";
	
	/**
	 * These request codes are shared with subclasses; onActivityResult below acts on 106, 105 and
	 * 108, while 107 and 101 reach its default branch and are not handled in this class.
	 */
	public static final int REQUEST_CODE_SELECT_RECIPIENTS = 106;
	public static final int REQUEST_CODE_DOWNLOAD_IMAGE = 107;
	public static final int REQUEST_IMAGE_CAPTURE = 108;

	private static final int LOGIN_REQUEST_CODE = 105;
	public static final int SELECT_FILE_REQUEST_CODE = 101;

	/**
	 * Set by createImageFile just before the camera is launched and read when
	 * REQUEST_IMAGE_CAPTURE returns; it is saved and restored with the instance state because the
	 * activity can be recreated while the camera app is in front.
	 */
	private String mCurrentPhotoPath;
	
	/**
	 * Throttle window for the no-connection toast, compared against T.diffNow of the last shown
	 * time; a broadcast arriving sooner than 5000 after the previous toast is dropped.
	 */
	private static final long SHOW_NO_CONNECTION_THRESHOLD = 5000;
	private long mLastShowNoConnectionTimestamp = 0;
	
	/**
	 * One dialog instance is built lazily and reused; reAuthenticateAccount records which account
	 * it was last shown for, so that a success for a different account leaves it open.
	 */
	private AlertDialog reAuthenticateDialog = null;
	private String reAuthenticateAccount = null;
	/**
	 * Consecutive counted authentication failures keyed by account string, reset to 0 on a success
	 * broadcast.
	 */
	private HashMap<String, Integer> authenticateErrorCount = new HashMap<String, Integer>();
	/**
	 * Compared with >=, so failures 1 and 2 are only counted, failure 3 shows the dialog, and
	 * every later failure asks again.
	 */
	private final int SHOW_REAUTH_DIALOG_THRESHOLD = 3;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The photo path is restored before receivers are bound so that a camera result after
        // recreation still finds its file.
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("com.solnerio.state.string.currentPhotoPath");
        // Only the no-connection receiver is registered here; the authentication receiver is
        // registered only when a subclass calls bindAuthenticationReceiver.
        bindReceiver();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Key must match the one read in onCreate, otherwise the path is lost across recreation.
		outState.putString("com.solnerio.state.string.currentPhotoPath", mCurrentPhotoPath);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Makes this the target returned by getCurrentActivity until it pauses.
		SolnerioApplication.getInstance().setCurrentActivity(this);
	}
	
	@Override
	protected void onPause() {
		// Cleared on pause as well as destroy, so the application holds this activity only while
		// it is resumed.
		clearReferences();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		clearReferences();
		super.onDestroy();
		// Unregisters only the no-connection receiver; an authentication receiver bound by a
		// subclass must be released with unbindAuthenticationReceiver.
		unbindReceivers();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The orientation switch only logs; this callback runs only for configuration changes the
		// activity handles itself instead of being recreated.
		switch (newConfig.orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
            DebugLogger.d("portrait!!!");
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
        	DebugLogger.d("landscape!!!");
            break;
        default :
        	break;
		}
		// The toolbar height comes from a dimension resource that can differ per configuration, so
		// it is re-read after the change.
		updateToolbar();
	}
	
	private void updateToolbar() {
		// No-op when the current layout has no view with this id.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			ViewGroup.LayoutParams params = toolbar.getLayoutParams();
			params.height = (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
			toolbar.setLayoutParams(params);
		}
	}
	
	private void clearReferences(){
		BaseActivity currActivity = SolnerioApplication.getInstance().getCurrentActivity();
		// Clears the shared reference only when it still points at this instance, because a newer
		// activity may already have registered itself before this one is destroyed.
		if (currActivity != null && currActivity.equals(this))
			SolnerioApplication.getInstance().setCurrentActivity(null);
	}

	/**
	 * Base answer is false for every notification; subclasses override it to change that.
	 */
	@Override
	public boolean onPreNotificationShow(String account, long conversationId, long fromMemberId, long messageId) {
		return false;
	}

	/**
	 * Receivers are kept in fields so the same instances can be passed to unregisterReceiver
	 * later.
	 */
	BroadcastReceiver noConnectionReceiver;
	BroadcastReceiver onAuthenticationReceiver;
	BroadcastReceiver onAuthenticationErrorReceiver;
	
	private void bindReceiver(){
		noConnectionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The timestamp is updated only when a toast is actually shown, so a burst of
				// broadcasts produces one toast per window.
				if (T.diffNow(mLastShowNoConnectionTimestamp) > SHOW_NO_CONNECTION_THRESHOLD) {
					onError(getString(R.string.error_no_connections));
					mLastShowNoConnectionTimestamp = T.now();
				}
			}
		};
		registerReceiver(noConnectionReceiver, new IntentFilter("com.wemail.on_no_connection"));
	}
	
	/**
	 * Must be paired with unbindAuthenticationReceiver; each call replaces the field with a new
	 * receiver.
	 */
	public void bindAuthenticationReceiver() {
		onAuthenticationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onAuthentication(intent);
			}
		};
		registerReceiver(onAuthenticationReceiver, new IntentFilter("com.wemail.on_authentication"));
	}
	
	public void unbindAuthenticationReceiver() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so unbinding twice or without binding is swallowed here.
		try {
			unregisterReceiver(onAuthenticationReceiver);
		} catch (Exception e) {}
	}
	
	private void unbindReceivers(){
		try {
			unregisterReceiver(noConnectionReceiver);
		} catch (Exception e) {}
	}
	
	private void onAuthentication(Intent intent) {
		String account = intent.getStringExtra("account");
		String errorMsg = intent.getStringExtra("message");
		// A broadcast without the is_success extra is treated as a success.
		boolean isSuccess = intent.getBooleanExtra("is_success", true);
		if (isSuccess){
			// Success resets the count to 0, so the threshold of three applies to consecutive
			// failures only.
			authenticateErrorCount.put(account, 0);
			dismissReauthenticateDialog(account);
		}
		else {
			Integer errorCount = 0;
			
			// Failures are counted only while the unified inbox is shown or when they belong to
			// the active account; other accounts are still logged and reported below.
			if (AppConfigHelper.isShowingUnifiedInbox(this) || SolnerioApplication.getInstance().getActiveAccount().getEmail().equals(account)) {
				// The server's too-many-connections alert is excluded from the count, so it never
				// opens the dialog on its own.
				if (errorMsg == null || !errorMsg.equals("[ALERT] Too many simultaneous connections. (Failure)")) {
					// Map.get returns null for an account with no earlier failure, which is
					// normalised to 0 before incrementing.
					errorCount = authenticateErrorCount.get(account);
					if (errorCount == null)
						errorCount = 0;
					
					errorCount ++;
					authenticateErrorCount.put(account, errorCount);
					LogReport.d("BaseActivity", "authenticateErrorCount:"+errorCount);
					if (errorCount >= SHOW_REAUTH_DIALOG_THRESHOLD){
						showReauthenticateDialog(account, errorMsg);
					}
				}
			}
			// Logging and the handled-exception report happen for every failure, whether it was
			// counted or not.
			LogReport.i("ReauthenticationError", "account:"+account+"|error:"+errorMsg);
			CrashReport.logHandledException(new AuthenticationErrorException(errorMsg));
		}
		
	}
	
	private void dismissReauthenticateDialog(String account) {
		// Dismisses only when a dialog exists and was last shown for the same account.
		if (reAuthenticateDialog != null && !TextUtils.isEmpty(reAuthenticateAccount)) {
			if (account.equals(reAuthenticateAccount)) {
				reAuthenticateDialog.dismiss();
			}
		}
	}
	
	/**
	 * Despite its name this overload shows no dialog: it looks up the account's provider and opens
	 * the login screen directly.
	 */
	public void showReauthenticateDialog(String account){
		int provider = AccountHelper.getAccountProvider(SolnerioApplication.getInstance(), account);
		reauthenticate(account, provider);
	}

	private void showReauthenticateDialog(final String account, String errorMsg){
		// The automatic path always uses the couldn't-sign-in wording.
		showReauthenticateDialog(account, errorMsg, true);
	}
	
	/**
	 * First call builds the dialog; later calls refill its message and sign-in button only when it
	 * is not showing, so while it is visible it keeps the account it was opened for.
	 */
	private void showReauthenticateDialog(final String account, String errorMsg, boolean couldntSignin){
		if (reAuthenticateDialog == null) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			if (couldntSignin) {
				// The account string is substituted into the couldnt_signin resource with
				// String.format.
				alertBuilder.setMessage(String.format(getString(R.string.couldnt_signin), account));
			}
			else {
				alertBuilder.setMessage(R.string.reauthenticate);
			}
			alertBuilder.setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() { 
			    @Override
			    public void onClick(DialogInterface arg0, int arg1) { 
					// reauthenticate
			    	final int provider = AccountHelper.getAccountProvider(SolnerioApplication.getInstance(), account);
			    	reauthenticate(account, provider);
			    }

			});
			
			// The cancel listener is empty; AlertDialog buttons dismiss the dialog themselves, so
			// cancel just closes it.
			alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			    @Override
			    public void onClick(DialogInterface arg0, int arg1) { 
			    	
			    }
			});
			
			// Recorded before show so a later success broadcast for this account can dismiss it.
			reAuthenticateAccount = account;
			
			
			reAuthenticateDialog = alertBuilder.create();
			reAuthenticateDialog.show();
		}
		else if (!reAuthenticateDialog.isShowing()) {
			
			// Reuse always switches to the couldn't-sign-in message, whatever the first call used.
			reAuthenticateDialog.setMessage(String.format(getString(R.string.couldnt_signin), account));
			// The positive button is replaced so it acts on the new account rather than the one
			// captured when the dialog was built.
			reAuthenticateDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.signin), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					final int provider = AccountHelper.getAccountProvider(SolnerioApplication.getInstance(), account);
					LogUtil.d("reAuthenticateDialog", "reAuthenticateDialog|p:"+provider+"|a:"+account);
					BaseActivity.this.reauthenticate(account, provider);
				}
				
			});
			
			reAuthenticateAccount = account;
			reAuthenticateDialog.show();
		}
	}
	
	public void reauthenticate(String account, int provider){
		DebugLogger.e("reauthenticate with p:"+provider+"|a:"+account);
		// The login screen is started for LOGIN_REQUEST_CODE, so its outcome arrives in
		// onActivityResult.
		gotoLogin(provider, account);
		
	}
	
	protected void onError(final String message) {
		// Posted to the UI thread so receivers and background callers can use it; the message is
		// always logged, and the toast appears only while the application reports being in the
		// foreground.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DebugLogger.e(message);
				if (SolnerioApplication.isAtForeground())
					Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super runs first so fragments and subclasses still see every result.
		super.onActivityResult(requestCode, resultCode, data);
		DebugLogger.e("onActivityResult on BaseActivity rc:"+requestCode);
		switch (requestCode) {
		case REQUEST_CODE_SELECT_RECIPIENTS:
			if (RESULT_OK == resultCode) {
				goToComposeVoice(data);
			}
			break;
		case LOGIN_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// A successful login closes the dialog if visible and then runs pending mail tasks
				// for the email the login screen returned; on RESULT_OK data is read without a
				// null check.
				if (reAuthenticateDialog != null && reAuthenticateDialog.isShowing()) {
					reAuthenticateDialog.dismiss();
				}
				MailServiceHelper.executeTasks(this, data.getStringExtra("com.wemail.extra.string.EMAIL"));
				DebugLogger.d("Reauthenticate successfull");
			}
			else {
				DebugLogger.e("Reauthenticate unsuccessfull");
			}
			break;
		case REQUEST_IMAGE_CAPTURE:
			if (RESULT_OK == resultCode) {
				// Uses the path saved before the camera was launched, restored from state if the
				// activity was recreated meanwhile.
				onCaptureFinish(mCurrentPhotoPath);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Hook for subclasses; an override that does not call super skips the gallery scan.
	 */
	protected void onCaptureFinish(final String path) {
		galleryAddPic(path);
	}
	
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = "IMG_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_";
	    String imageFileName = timeStamp;
	    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/WeMail";
	    File storageDir = new File(path);
	    // The mkdirs result is not checked; if the folder cannot be made, createTempFile throws
	    // IOException, which openTakePictureIntent catches.
	    if (!storageDir.exists())
	    	storageDir.mkdirs();
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    );

	    // Remember the path so the capture result can be added to the gallery
	    mCurrentPhotoPath = image.getAbsolutePath();
	    return image;
	}
	
	private void galleryAddPic(String currentPhotoPath) {
	    // The media-scanner broadcast makes the new photo visible to gallery apps;
	    // currentPhotoPath must be non-null, since new File(null) throws NullPointerException.
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File f = new File(currentPhotoPath);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    this.sendBroadcast(mediaScanIntent);
	}

	public void hideKeyboard(View view){
		KeyboardUtil.hideKeyboard(this, view);
	}
	
	public void showKeyboard(View view){
		KeyboardUtil.showKeyboard(this, view);
	}
	
	public void goToSplash(boolean isAddingAccount){
		Intent splashIntent = new Intent(this, NewSplashActivity.class);
		splashIntent.putExtra("com.solnerio.extra.bool.initialAccount", isAddingAccount);
		startActivity(splashIntent);
	}
	
	public void goToTutorial(boolean isFromHelp) {
		Intent intent = new Intent(this, TutorialActivity.class);
		intent.putExtra("com.solnerio.extra.bool.isFromHelp", isFromHelp);
		startActivity(intent);
	}
	
	public void goToHtmlViewer(SolnerioMessage searchResult, int requestCode, boolean isOnlineMessage){
		// Same as the four-argument form with isSp false.
		goToHtmlViewer(searchResult, requestCode, false, isOnlineMessage);
	}
	
	public void goToHtmlViewer(SolnerioMessage searchResult, int requestCode, boolean isSp, boolean isOnlineMessage){
		Intent intent = new Intent(this, MessageViewerActivity.class);
		// Nothing is started when searchResult is null; otherwise the result returns with the
		// caller's requestCode.
		if (searchResult != null) {
			intent.putExtra("com.solnerio.extra.serializable.sender", searchResult.getFrom());
			intent.putExtra("com.solnerio.extra.long.messageId", searchResult.getId());
			intent.putExtra("com.solnerio.extra.bool.isSp", isSp);
			intent.putExtra("com.solnerio.extra.bool.isInSync", searchResult.isInSync());

			intent.putExtra("com.solnerio.extra.bool.isOnlineMessage", isOnlineMessage);
			startActivityForResult(intent, requestCode);
		}
	}
	
	public void goToSearch() {
		Intent intent = new Intent(this, SearchActivity.class);
		startActivity(intent);
	}
	
	public void goToUnifiedSearch() {
		Intent intent = new Intent(this, UnifiedSearchActivity.class);
		startActivity(intent);
	}
	
	public void goToSelectRecipients() {
		Intent intent = new Intent(this, RecipientSelectionActivity.class);
		// The selection result is handled in onActivityResult, which forwards its data to
		// goToComposeVoice.
		startActivityForResult(intent, REQUEST_CODE_SELECT_RECIPIENTS);
	}
	
	public void goToComposeVoice(Intent data) {
		String account = data.getStringExtra("com.solnerio.extra.string.account");
		String subject = data.getStringExtra("subject");
		
		// Any of the member lists may be null when the extra is absent.
		ArrayList<String> toMembers = data.getStringArrayListExtra("to_members");
		ArrayList<String> ccMembers = data.getStringArrayListExtra("cc_members");
		ArrayList<String> bccMembers = data.getStringArrayListExtra("bcc_members");
		
		goToComposeVoice(account, subject, toMembers, ccMembers, bccMembers);
	}
	
	public void goToComposeVoice(String account, String subject, ArrayList<String> toMembers, ArrayList<String> ccMembers, ArrayList<String> bccMembers) {
		Intent convMessageIntent = new Intent(this, ConvThreadActivity.class);
		convMessageIntent.putExtra("parent_folder", MailFolderConst.WEMAIL_INBOX);
		// Thread id -1 together with is_composing_voice_mail asks ConvThreadActivity for a new
		// composition rather than an existing thread.
		convMessageIntent.putExtra("thread_id", -1);
		convMessageIntent.putExtra("is_composing_voice_mail", true);
		
		convMessageIntent.putExtra("subject", subject);
		convMessageIntent.putExtra("account", account);
		
		// to_members is stored even when null, while cc and bcc extras are added only when
		// present.
		convMessageIntent.putStringArrayListExtra("to_members", toMembers);
		if (ccMembers != null)
			convMessageIntent.putStringArrayListExtra("cc_members", ccMembers);
		if (bccMembers != null)
			convMessageIntent.putStringArrayListExtra("bcc_members", bccMembers);
		startActivity(convMessageIntent);
	}
	
	public void gotoLogin(int provider, String email){
		Intent loginIntent = new Intent(this, LoginActivity.class);
		// The result data is read back under this same email key in onActivityResult.
		loginIntent.putExtra("com.wemail.extra.string.EMAIL", email);
		loginIntent.putExtra("com.solnerio.extra.int.provider", provider);
		startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
	}
	
	public void goToMedia(long groupId, String folder, long threadId) {
		Intent mediaIntent = new Intent(this, GroupProfileActivity.class);
		mediaIntent.putExtra("com.solnerio.extra.long.group_id", groupId);
		mediaIntent.putExtra("com.solnerio.extra.long.thread_id", threadId);
		mediaIntent.putExtra("com.solnerio.extra.string.matcher", folder);
		startActivity(mediaIntent);
	}
	
	public void goToHomeActivity() {
		// Opens the home screen with no account and no folder, clearing activities above it.
		goToHomeActivity(null, null, Intent.FLAG_ACTIVITY_CLEAR_TOP, false);
	}
	
	public void goToHomeActivity(String email, String extraFragment, int flags, boolean isAfterAddAccount) {
		Intent intent = new Intent(BaseActivity.this, DrawerFragmentActivity.class);
		// The account extra is omitted when email is null, but the folder and flag extras are
		// always set, possibly to null.
		if (email != null)
			intent.putExtra("com.solnerio.extra.string.account", email);
		
		intent.putExtra("com.solnerio.extra.string.folder", extraFragment);
		intent.putExtra("com.solnerio.extra.boolean.is_after_add_account", isAfterAddAccount);
		intent.setFlags(flags);
		
		startActivity(intent);
	}
	
	public void goToGroupList(String extraFragment){
		goToGroupList(extraFragment, false);
	}
	
	public void goToGroupList(String extraFragment, boolean isAfterAddAccount) {
		goToGroupList(null, extraFragment, Intent.FLAG_ACTIVITY_CLEAR_TOP, isAfterAddAccount);
	}
	
	public void goToGroupList(String email, String extraFragment, int flags, boolean isAfterAddAccount) {
		// Group-list navigation ends at the same home screen as goToHomeActivity.
		goToHomeActivity(email, extraFragment, flags, isAfterAddAccount);
	}
	
	public void goToSelfNote(String account, String folder){
		Intent selfNoteIntent = new Intent(this, DrawerFragmentActivity.class);
		selfNoteIntent.putExtra("com.solnerio.extra.string.fragment", SelfNoteFragment.class.getName());
		selfNoteIntent.putExtra("com.solnerio.extra.string.folder", folder);
		selfNoteIntent.putExtra("com.solnerio.extra.string.email", account);
		startActivity(selfNoteIntent);
	}
	
	public void goToInbox(){
		goToInbox(false);
	}
	
	public void goToInbox(boolean isAfterLogin) {
		// The unified-inbox flag is stored before navigating; onAuthentication also reads it to
		// decide which accounts' failures are counted.
		AppConfigHelper.setShowingUnifiedInbox(this, false);
		goToGroupList(MailFolderConst.WEMAIL_INBOX, isAfterLogin);
	}
	
	public void goToUnifiedInbox(boolean isAfterLogin) {
		AppConfigHelper.setShowingUnifiedInbox(this, true);
		goToGroupList(MailFolderConst.WEMAIL_INBOX, isAfterLogin);
	}
	
	public void goToUnifiedSelfNote(String folder){
		AppConfigHelper.setShowingUnifiedInbox(this, true);
		Intent selfNoteIntent = new Intent(this, DrawerFragmentActivity.class);
		// Unlike goToSelfNote, no account extra is sent, since the unified view is selected.
		selfNoteIntent.putExtra("com.solnerio.extra.string.fragment", UnifiedSelfNoteFragment.class.getName());
		selfNoteIntent.putExtra("com.solnerio.extra.string.folder", folder);
		startActivity(selfNoteIntent);
	}
	
	public void goToSocialPromotion() {
		goToGroupList(MailFolderConst.WEMAIL_SOCIAL_PROMOTION);
	}
	
	public void goToThreadList(long groupId, String matcher) {
		Intent cardThreadListIntent = new Intent(this, CardThreadListActivity.class);
		if (matcher != null)
			cardThreadListIntent.putExtra("folder", matcher);
		cardThreadListIntent.putExtra("group_id", groupId);
		// CLEAR_TOP reuses an existing list screen in the task, and overridePendingTransition must
		// follow startActivity to apply the slide.
		cardThreadListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(cardThreadListIntent);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}
	
	public void goToConvMessage(String parentFolder, long threadId, long messageId, String[] highlightedKeywords){
		Intent convMessageIntent = getConvMessageIntent(parentFolder, threadId, messageId, highlightedKeywords);
		// Request code -1 makes goToConv use plain startActivity.
		goToConv(convMessageIntent, -1);
	}
	
	public void goToConvThread(String parentFolder, long threadId, long messageId){
		Intent convThreadIntent = getConvThreadIntent(parentFolder, threadId, messageId, null);
		goToConv(convThreadIntent, -1);
	}

	public void gotoConvThread(String parentFolder, long threadId, long messageId, String[] highlightedKeywords){
		Intent convThreadIntent = getConvThreadIntent(parentFolder, threadId, messageId, highlightedKeywords);
		goToConv(convThreadIntent, -1);
	}
	
	public void gotoConvThread(String parentFolder, long threadId, long messageId, int requestCode){
		Intent convThreadIntent = getConvThreadIntent(parentFolder, threadId, messageId, null);
		goToConv(convThreadIntent, requestCode);
	}
	
	public void goToConvThreadFromSelfNote(String parentFolder, long threadId, long messageId){
		Intent convThreadIntent = getConvThreadIntent(parentFolder, threadId, messageId, null);
		convThreadIntent.putExtra("from_self_note", true);
		goToConv(convThreadIntent, -1);
	}
	
	public void goToConv(Intent convIntent, int requestCode) {
		// Only positive codes request a result: gotoConvThread with 5 gets one back, while -1 or 0
		// does not.
		if (requestCode > 0) {
			startActivityForResult(convIntent, requestCode);
		}
		else {
			startActivity(convIntent);
		}
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}
	
	public Intent getConvThreadIntent(String parentFolder, long threadId, long messageId, String[] highlightedKeywords){
		Intent convThreadIntent = new Intent(this, ConvThreadActivity.class);
		convThreadIntent.putExtra("parent_folder", parentFolder);
		convThreadIntent.putExtra("thread_id", threadId);
		// getConvMessageIntent fills the same extras and differs only in the target class.
		convThreadIntent.putExtra("scroll_to_message_id", messageId);
		if (highlightedKeywords != null) {
			convThreadIntent.putExtra("search_keywords", highlightedKeywords);
		}
		return convThreadIntent;
	}
	
	public Intent getConvMessageIntent(String parentFolder, long threadId, long messageId, String[] highlightedKeywords){
		Intent convMessageIntent = new Intent(this, ConvMessageActivity.class);
		
		convMessageIntent.putExtra("parent_folder", parentFolder);
		convMessageIntent.putExtra("thread_id", threadId);
		convMessageIntent.putExtra("scroll_to_message_id", messageId);
		if (highlightedKeywords != null) {
			convMessageIntent.putExtra("search_keywords", highlightedKeywords);
		}
		return convMessageIntent;
	}
	
	public void goToContactProfile(Member member){
		// member must be non-null.
		Intent contactProfileIntent = new Intent(this, ContactProfileActivity.class);
		contactProfileIntent.putExtra("name", member.getName());
		contactProfileIntent.putExtra("email", member.getEmail());
		startActivity(contactProfileIntent);
	}
	
	public void goToImageViewer(final String account, final long
	conversationId, final boolean messageInSync, final int attachmentIndex, final String imagePath) {
		Intent i = new Intent(this, ImageViewerActivity.class); 
		i.putExtra("com.wemail.extra.string.EMAIL", account);  
		i.putExtra("com.solnerio.extra.int.position", attachmentIndex);
		// The receiving screen reads conversationId under the messageId key and imagePath under
		// the subject key.
		i.putExtra("com.solnerio.extra.long.messageId", conversationId);
		i.putExtra("com.solnerio.extra.boolean.isMessageInSync", messageInSync);
		i.putExtra("com.solnerio.extra.string.subject", imagePath);

		startActivityForResult(i, REQUEST_CODE_DOWNLOAD_IMAGE);
	}
	
	public void goToSettings(int requestCode) {
		Intent i = new Intent(this, SettingActivity.class); 
		startActivityForResult(i, requestCode);
	}
	
	public Account getMyAccountOrShowLogin() {
		BaseActivity activity = this;
		Account me = SolnerioApplication.getInstance().getActiveAccount();
		// When no account is active this starts the splash screen and finishes, yet still returns
		// null, because finish does not stop this method; callers must check for null and stop.
		if (me == null) {
			LogUtil.e(TAG, "me == null");
			activity.goToSplash(true);
			activity.finish();
		}
		return me;
	}

	public void showFileChooser() {
		Intent intent = new Intent();
		intent.setType("*/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// File and image choosers share SELECT_FILE_REQUEST_CODE, so a result handler cannot tell
		// which one was opened.
		startActivityForResult(
				Intent.createChooser(intent, getString(R.string.select_file_to_share)),
				SELECT_FILE_REQUEST_CODE);
	}
	
	public void showImageChooser() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(
				Intent.createChooser(intent, getString(R.string.select_image_to_share)),
				SELECT_FILE_REQUEST_CODE);
	}
	
	public void openTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Ensure that there's a camera activity to handle the intent
	    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
	        // Create the File where the photo should go
	        File photoFile = null;
	        try {
	            photoFile = createImageFile();
	        } catch (IOException ex) {
	            // Error occurred while creating the File
	            ex.printStackTrace();
	        }
	        // Continue only if the File was successfully created
	        if (photoFile != null) {
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
	                    Uri.fromFile(photoFile));
	            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
	        }
	    }
	}

	public boolean isPortrait() {
		// Rotation is measured from the display's natural orientation, so 90 and 270 report false
		// and 0 and 180 report true.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			return false;
		default:
			return true;
		}
	}
	
}
