/*
 * Shows the settings of one account, chosen by the email in the launching intent, inside a
 * PreferenceFragment built from the preference_account XML. The activity only sets up the action
 * bar and swaps the fragment into R.id.content. The fragment loads the Account through
 * AccountHelper, then each setup method fills one group of preferences and removes the ones that
 * do not apply to the account's provider code. Listeners write changes to the Account or to
 * AppConfigHelper, keyed by the email, and most report the change through GATrackerManager.
 * Removing the account runs DeleteAccountTask behind a blocking spinner, then either returns to
 * the caller or restarts at the splash screen.
 */
package com.solnerio.activity;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.Toast;

import com.solnerio.SolnerioApplication;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.model.Account;
import com.solnerio.preference.AccountColorSelectionPreference;
import com.solnerio.preference.AliasPreference;
import com.solnerio.preference.CustomImapSettingPreference;
import com.solnerio.preference.SignaturePreference;
import com.solnerio.task.DeleteAccountTask;
import com.solnerio.util.AccountIndicatorUtil;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.NotficationRingtonePreference;
import com.wemail.R;

import java.util.ArrayList;

/**
 * The KEY_PREF_ constants must match the keys in the preference_account XML, because
 * findPreference looks items up by these strings and the casts below assume their declared types.
 */
public class AccountPreferenceActivity extends BaseActivity{
    public static final String EXTRA_ACCOUNT_EMAIL = "com.solnerio.extra.string.accountEmail";

    public static final String KEY_PREF_NAME = "account_name";
    public static final String KEY_PREF_SIGNATURE = "signature";
    public static final String KEY_PREF_REMOVE_ACCOUNT = "remove_account";
    public static final String KEY_PREF_FILTER_SP_IN_INBOX = "filter_sp_in_inbox";
    public static final String KEY_PREF_FILTER_SP_IN_INBOX_OTHER = "filter_sp_in_inbox_other";
    public static final String KEY_PREF_COLOR = "color";
    public static final String KEY_PREF_REAUTHENTICATE = "reauthenticate";
    public static final String KEY_PREF_COPY_SENT = "copy_sent";
    public static final String KEY_PREF_CUSTOM_INCOMING = "custom_incoming";
    public static final String KEY_PREF_CUSTOM_OUTGOING = "custom_outgoing";
    public static final String KEY_PREF_CUSTOM_ACCOUNT = "custom_account";
    public static final String KEY_PREF_NEW_MESSAGES = "new_messages";
    public static final String KEY_PREF_SOUNDS = "sounds";
    public static final String KEY_PREF_LIGHTS = "lights";
    public static final String KEY_PREF_VIBRATIONS = "vibrations";
    public static final String KEY_PREF_NOTIFICATION = "notification";
    public static final String KEY_PREF_ALIAS = "alias";
    /**
     * Email of the account being edited, taken from EXTRA_ACCOUNT_EMAIL; if the extra is absent,
     * both the title and the fragment get null.
     */
    private String mEmail;
    private CharSequence[] mRingtones;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_preference_activity);
        // Read before initActionBar, because the action bar title is set from mEmail.
        mEmail = getIntent().getStringExtra(EXTRA_ACCOUNT_EMAIL);
		initActionBar();

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// replace clears any fragment already in the container, including one the FragmentManager
		// restored after recreation, so only one settings fragment is shown.
		transaction.replace(R.id.content, AccountSettingFragment.newInstance(mEmail));
		transaction.commit();

	}

	private void initActionBar() {
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		// A transparent icon hides the logo area while the up arrow stays.
		getSupportActionBar().setIcon(android.R.color.transparent);
		getSupportActionBar().setTitle(mEmail);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The up arrow finishes this screen rather than opening a parent, so the user returns to
		// whatever started it.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Builds notification sound titles with "None" first, so the ringtone at cursor position i
     * sits at index i + 1; for example, three system sounds give a four-entry array.
     */
    private CharSequence[] getRingtones(){
        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        ArrayList<CharSequence> list = new ArrayList();
        list.add("None");
        Cursor ringtones = manager.getCursor();
        for(int i=0; i< ringtones.getCount(); i++){
            list.add(manager.getRingtone(i).getTitle(this));
        }
        return list.toArray(new CharSequence[list.size()]);
    }
	/**
	 * Holds all the account settings logic; everything depends on the "email" argument that
	 * newInstance sets.
	 */
	public static class AccountSettingFragment extends PreferenceFragment {
		public static final String SCREEN_NAME = "AccountSettingFragment";
		private String mEmail;
		private AccountColorSelectionPreference accountColorSelectionPreference;
		/**
		 * Provider code of the account, set in onActivityCreated and used for tracking in onStart
		 * and after deletion.
		 */
		private int mProvider;
		/**
		 * Created on first use and reused both to show and to dismiss the spinner.
		 */
		private ProgressDialog mProgressDialog;

		/**
		 * Passes the email through the arguments bundle, which the framework keeps across
		 * recreation, rather than through a constructor.
		 */
		public static AccountSettingFragment newInstance(String email) {
			Bundle args = new Bundle();
			args.putString("email", email);
			AccountSettingFragment fragment = new AccountSettingFragment();
			fragment.setArguments(args);
			return fragment;
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Preferences are inflated here, before onActivityCreated, so findPreference there
			// finds every XML item before any is removed.
			addPreferencesFromResource(R.xml.preference_account);
			mEmail = getArguments().getString("email");
		}

		@Override
		public void onStart() {
			super.onStart();
			// Relies on mProvider being set in onActivityCreated, which the fragment lifecycle
			// runs before onStart.
			GATrackerManager.sendScreen(SCREEN_NAME + "_" + AccountHelper.getAccountProviderName(mProvider));
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The stored account for the email is dereferenced at once, so the rest of the setup
			// assumes it exists.
			final Account acc = AccountHelper.getAccount(getActivity(), mEmail);
			mProvider = acc.getProvider();
			final String accountType = AccountHelper.getAccountProviderName(mProvider);
			PreferenceCategory generalCategory = (PreferenceCategory) findPreference("cat_general");

            loadColor();
			setupName(acc, generalCategory, accountType);
            setupSignature(accountType);
			setupSPPreference(acc, generalCategory, accountType);
            setupNotifcation();
            setupCustomAccountSettings(acc, generalCategory);
            setupAlias(acc, accountType);
            setupAuthentication(acc);
            setupRemoveAccount();
		}

		private void setupName(final Account acc, PreferenceCategory generalCategory, final String accountType) {
			final EditTextPreference pfName = (EditTextPreference) findPreference(KEY_PREF_NAME);
            // Summary, default and text all take the stored display name, so the edit dialog opens
            // prefilled with it.
            pfName.setSummary(acc.getDisplayName());
            pfName.setDefaultValue(acc.getDisplayName());
            pfName.setText(acc.getDisplayName());
			// Saves the new name on the Account and updates the shown text itself, then returns
			// false so the framework does not also store the string under account_name.
			pfName.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference pf, Object newName) {
					String value = (String) newName;
					acc.setDisplayName(value);
					acc.save(getActivity());
                    pfName.setText(value);
					pfName.setSummary(value);
					// Other screens learn of the rename through the account-changed intent; the
					// check below refreshes the cached active account only when this account is
					// the active one.
					SolnerioApplication.getInstance().sendAccountChangedIntent(acc.getEmail());
					if(acc.getEmail().equals(SolnerioApplication.getInstance().getActiveAccount().getEmail())){
						AccountHelper.updateCurrentActiveAccount();
					}
					GATrackerManager.sendPrefChangeEvent(getActivity(), KEY_PREF_NAME, accountType, 1);
					return false;
				}
			});
			// Accounts with provider code 5 get no name entry, so the listener above is never
			// reached for them.
			if(acc.getProvider() == 5){
				generalCategory.removePreference(pfName);
			}
		}

        private void setupSignature(final String accountType) {
            final SignaturePreference signaturePreference = (SignaturePreference) findPreference(KEY_PREF_SIGNATURE);
            // The signature is re-read after each save, so the summary always shows what
            // getSignatureToDisplay returns for this email rather than the raw input.
            CharSequence signature = AppConfigHelper.getSignatureToDisplay(getActivity(), mEmail);
            signaturePreference.setSummary(signature);
            signaturePreference.setDefaultValue(signature);
            signaturePreference.setSignatureText(signature);
            signaturePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pf, Object newValue) {
                    AppConfigHelper.setSignature(getActivity(), (String) newValue, mEmail);
                    CharSequence signatureToDisplay = AppConfigHelper.getSignatureToDisplay(getActivity(), mEmail);

                    signaturePreference.setSummary(signatureToDisplay);
                    signaturePreference.setSignatureText(signatureToDisplay);
                    GATrackerManager.sendPrefChangeEvent(getActivity(), KEY_PREF_SIGNATURE, accountType, 1);
                    // Returns false because AppConfigHelper has already saved the value, so the
                    // framework stores nothing.
                    return false;
                }
            });
        }

        private void setupAlias(Account acc, final String accountType) {
			final AliasPreference pfAlias = (AliasPreference) findPreference(KEY_PREF_ALIAS);
			// The preference gets the Account before the first refresh; each later change triggers
			// another refresh and returns false, so the framework stores nothing.
			pfAlias.setAccount(acc);
			pfAlias.refresh();
			pfAlias.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference pf, Object newName) {
					pfAlias.refresh();
					GATrackerManager.sendPrefChangeEvent(getActivity(), KEY_PREF_ALIAS, accountType, 1);
					return false;
				}
			});
		}

		private void setupSPPreference(Account acc, PreferenceCategory generalCategory, final String accountType) {
			final CheckBoxPreference pfFilterSP = (CheckBoxPreference) findPreference(KEY_PREF_FILTER_SP_IN_INBOX);
			final Preference pfFilterOther = findPreference(KEY_PREF_FILTER_SP_IN_INBOX_OTHER);
			// Provider 0 gets the working checkbox and loses the "other" entry; provider 5 loses
			// both. Any other provider keeps only the "other" entry, whose click just thanks the
			// user; for example, provider 2 shows that entry with its summary formatted with the
			// provider name.
			if (acc.getProvider() == 0) {
				pfFilterSP.setChecked(AppConfigHelper.isFilterSP(getActivity(), mEmail));
				pfFilterSP.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						Boolean value = (Boolean) newValue;
						// Marks the filter question as answered before storing the choice, then
						// broadcasts so that general-settings listeners can react; returning true
						// lets the checkbox keep its new state.
						AppConfigHelper.setFilterInSPAnswered(getActivity(), true, mEmail);
						AppConfigHelper.setFilterInSP(getActivity(), value, mEmail);
						Intent i = new Intent("com.wemail.on_general_settings_changed");
						getActivity().sendBroadcast(i);
						// The tracked value is 1 when filtering is turned on and 0 when it is
						// turned off.
						GATrackerManager.sendPrefChangeEvent(getActivity(), "filter_sp_in_inbox", accountType, value ? 1 : 0);
						return true;
					}
				});
				generalCategory.removePreference(pfFilterOther);
			} else {
				if(acc.getProvider() == 5){
					generalCategory.removePreference(pfFilterOther);
				}
				else{
					pfFilterOther.setSummary(String.format(getString(R.string.filter_sp_summary_others), accountType));
					pfFilterOther.setOnPreferenceClickListener(new OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {
							GATrackerManager.sendPrefChangeEvent(getActivity(), "filter_sp_in_inbox", accountType, 1);
							Toast.makeText(getActivity(), getString(R.string.filter_thanks), Toast.LENGTH_SHORT).show();
							return true;
						}
					});
				}
				generalCategory.removePreference(pfFilterSP);
			}
		}


        private void loadColor() {
			accountColorSelectionPreference = (AccountColorSelectionPreference) findPreference(KEY_PREF_COLOR);
			accountColorSelectionPreference.setEmail(mEmail);
			accountColorSelectionPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// newValue is the chosen position as text: "2" parses to 2, and the tracked
					// value is AccountIndicatorUtil.COLORS[2]. A position outside COLORS would
					// throw. Returning true lets the preference keep the choice.
					int checkedPosition = Integer.parseInt(newValue.toString());
					int color = AccountIndicatorUtil.COLORS[checkedPosition];
					GATrackerManager.sendPrefChangeEvent(getActivity(), KEY_PREF_COLOR, null, color);
					DebugLogger.wtf(checkedPosition + "");
					return true;
				}
			});
		}

		private void setupAuthentication(final Account acc) {
			final PreferenceCategory reauthCategory = (PreferenceCategory) findPreference("cat_reauthentication");
			final Preference reauthenticate = findPreference(KEY_PREF_REAUTHENTICATE);
			CustomImapSettingPreference customIncoming = getCustomImapPref(KEY_PREF_CUSTOM_ACCOUNT);
			String reauthTitle = String.format(getString(R.string.sign_in_again_to), acc.getEmail());
			// Providers 5, 1 and 3 sign in again through the custom account preference, which
			// takes the "sign in again" title and the account target. All other providers keep the
			// plain reauthenticate entry, whose click opens BaseActivity's dialog.
			if (acc.getProvider() == 5 || acc.getProvider() == 1 || acc.getProvider() == 3) {
				reauthCategory.removePreference(reauthenticate);
				customIncoming.setTitle(reauthTitle);
				customIncoming.setAccount(acc);
				customIncoming.setAccountTarget();
			} else {
				reauthCategory.removePreference(customIncoming);
				reauthenticate.setTitle(reauthTitle);
				reauthenticate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The cast holds because AccountPreferenceActivity extends BaseActivity.
						BaseActivity activity = (BaseActivity) getActivity();
						activity.showReauthenticateDialog(acc.getEmail());
						return false;
					}
				});
			}
		}

		private void setupCustomAccountSettings(Account acc, PreferenceCategory generalCategory) {
			CustomImapSettingPreference incomingPref = getCustomImapPref(KEY_PREF_CUSTOM_INCOMING);
			CustomImapSettingPreference outgoingPref = getCustomImapPref(KEY_PREF_CUSTOM_OUTGOING);
			final CheckBoxPreference copySentPref = (CheckBoxPreference) findPreference(KEY_PREF_COPY_SENT);
			// Only provider 5 keeps the incoming, outgoing and copy-sent items, with each server
			// preference given the Account and pointed at its own side; every other provider loses
			// all three.
			if (acc.getProvider() == 5) {
				incomingPref.setAccount(acc);
				incomingPref.setIncomingTarget();
				outgoingPref.setAccount(acc);
				outgoingPref.setOutgoingTarget();

				// The checkbox starts from the value AppConfigHelper stores for this email, and
				// each change is written back there.
				copySentPref.setChecked(AppConfigHelper.getCustomImapCopySent(getActivity(), mEmail));
				copySentPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						AppConfigHelper.setCustomImapCopySent(getActivity(), mEmail, (Boolean) newValue);
						return true;
					}
				});
			} else if (acc.getProvider() != 1 && acc.getProvider() != 3) {
				generalCategory.removePreference(incomingPref);
				generalCategory.removePreference(outgoingPref);
				generalCategory.removePreference(copySentPref);
			} else {
				generalCategory.removePreference(incomingPref);
				generalCategory.removePreference(outgoingPref);
				generalCategory.removePreference(copySentPref);
			}
		}

		private CustomImapSettingPreference getCustomImapPref(String key) {
			return (CustomImapSettingPreference) findPreference(key);
		}

        private void setupNotifcation() {
            PreferenceCategory notificationCategory = (PreferenceCategory) findPreference("cat_notification");
            final CheckBoxPreference pfNewMessages = (CheckBoxPreference) findPreference(KEY_PREF_NEW_MESSAGES);
            final CheckBoxPreference pfSound = (CheckBoxPreference) findPreference(KEY_PREF_SOUNDS);
            final CheckBoxPreference pfLights = (CheckBoxPreference) findPreference(KEY_PREF_LIGHTS);
            final CheckBoxPreference pfVibrations = (CheckBoxPreference) findPreference(KEY_PREF_VIBRATIONS);
            // The ringtone preference is created in code for this email rather than declared in
            // XML, and is appended at the end of the notification category.
            final NotficationRingtonePreference pfRingtone = new NotficationRingtonePreference(getActivity(), mEmail);
            notificationCategory.addPreference(pfRingtone);

            pfNewMessages.setChecked(AppConfigHelper.enableNotification(getActivity(), mEmail));
            pfNewMessages.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean value = (Boolean) newValue;
                    // Turning new-message notifications off greys out sounds, lights, vibrations
                    // and the ringtone; the ringtone comes back only if sounds is also checked.
                    AppConfigHelper.setEnableNotification(getActivity().getApplicationContext(), mEmail, value);
                    pfSound.setEnabled(value);
                    pfLights.setEnabled(value);
                    pfVibrations.setEnabled(value);
                    pfRingtone.setEnabled(value && pfSound.isChecked());
                    return true;
                }
            });

            // Initial enabled states follow the new-messages checkbox, which was set from stored
            // config just above.
            pfSound.setEnabled(pfNewMessages.isChecked());
            pfLights.setEnabled(pfNewMessages.isChecked());
            pfVibrations.setEnabled(pfNewMessages.isChecked());

            // An empty stored string keeps the system default notification URI; a non-empty stored
            // string is parsed and replaces it.
            String str = AppConfigHelper.getRingtone(getActivity(), mEmail);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getActivity(),
                    RingtoneManager.TYPE_NOTIFICATION);
            if(!str.isEmpty())
                uri = Uri.parse(str);
            RingtoneManager manager = new RingtoneManager(getActivity());
            manager.setType(RingtoneManager.TYPE_NOTIFICATION);
            // getRingtonePosition gives -1 when the URI is not in the notification list, and the
            // summary is then left unset.
            int id = manager.getRingtonePosition(uri);
            if(id >= 0)
                pfRingtone.setSummary(manager.getRingtone(id).getTitle(getActivity()));
            pfSound.setChecked(AppConfigHelper.enableSounds(getActivity(), mEmail));
            pfLights.setChecked(AppConfigHelper.enableLights(getActivity(), mEmail));
            pfVibrations.setChecked(AppConfigHelper.enableVibrations(getActivity(), mEmail));
            // The ringtone is usable only when both sounds and new-message notifications are on.
            pfRingtone.setEnabled(pfSound.isChecked() && pfNewMessages.isChecked());
            pfSound.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean value = (Boolean) newValue;
                    AppConfigHelper.setEnableSounds(getActivity(), mEmail, value);
                    pfRingtone.setEnabled(value);
                    return true;
                }
            });
            pfLights.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean value = (Boolean) newValue;
                    AppConfigHelper.setEnableLights(getActivity(), mEmail, value);
                    return true;
                }
            });
            pfVibrations.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean value = (Boolean) newValue;
                    AppConfigHelper.setEnableVibrations(getActivity(), mEmail, value);
                    return true;
                }
            });

            // Runs last so the global switch overrides every enabled state set above; with global
            // notifications off, all five items stay disabled whatever the per-account values.
            if(!AppConfigHelper.enableGlobalNotification(getActivity())){
                pfNewMessages.setEnabled(false);
                pfSound.setEnabled(false);
                pfLights.setEnabled(false);
                pfVibrations.setEnabled(false);
                pfRingtone.setEnabled(false);
            }

        }

		private void setupRemoveAccount() {
			final Preference removeAccountPref = findPreference(KEY_PREF_REMOVE_ACCOUNT);
			// The title and the later dialog message are both formatted with the account email.
			removeAccountPref.setTitle(String.format(getString(R.string.remove_account), mEmail));
			removeAccountPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					AlertDialog dialog = buildDeletionAlert();
					dialog.show();
					return true;
				}
			});
		}

		/**
		 * true shows a spinner that can't be cancelled by back or outside touches, so the user
		 * waits while deletion runs; false dismisses the same shared instance.
		 */
		private void showProgressDialog(boolean show) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			}

			if (!show) {
				mProgressDialog.dismiss();
			} else {
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
			}
		}

		/**
		 * Builds the dialog that confirms account deletion.
		 */
		private AlertDialog buildDeletionAlert() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(String.format(getString(R.string.remove_account_alert_message), mEmail))
					.setTitle(getString(R.string.remove_account_alert_title));
			builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The spinner is shown before the task starts, and the task's callback hides
					// it.
					showProgressDialog(true);
					DeleteAccountTask task = new DeleteAccountTask(getActivity(), mEmail, new AccountManagerCallback<Boolean>() {

						@Override
						public void run(AccountManagerFuture<Boolean> future) {
							// The deleted-account intent goes out before the remaining accounts
							// are counted.
							showProgressDialog(false);
							SolnerioApplication.getInstance().sendAccountDeletedIntent(mEmail);
							// If other accounts remain, the caller gets RESULT_OK. If none remain,
							// the splash screen starts in a new task with the old one cleared.
							// Either way this activity then finishes.
							if (AccountHelper.getAccounts(getActivity()).length > 0) {
								getActivity().setResult(Activity.RESULT_OK);
							} else {
								Intent i = new Intent(getActivity(), NewSplashActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(i);
							}
							getActivity().finish();
						}
					});
					task.execute();
					// Tracking runs right after the task starts, not after it completes.
					String accountType = AccountHelper.getAccountProviderName(mProvider);
					GATrackerManager.sendPrefChangeEvent(getActivity(), KEY_PREF_REMOVE_ACCOUNT, accountType, 1);
				}
			});
			// Cancel adds nothing beyond the dialog's own dismissal.
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			return builder.create();
		}

	}


}
