/*
 * Shows the signed-in account's contacts in a sticky-header grid, split into frequent contacts and
 * all contacts, and lets the user pick recipients for a new mail or voice message.
 * ContactListAsyncTask fills the two member lists that the ContactAdapter reads by reference, and
 * updateContacts decides from message counts whether a reload is needed. A tap opens a satellite
 * menu over a dimmed mask that has a hole cut around the tapped item. A long press shows the
 * compose header with To, Cc and Bcc fields. Those fields and the grid share toEmails, ccEmails,
 * bccEmails and selectedEmails, with field edits parsed back after a debounce by
 * UpdateRecipientsAsyncTask. The header's visibility decides the action bar items and what back
 * does, and it is saved and restored across recreation through the bundle.
 */
package com.solnerio.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.view.ext.GapDegreeProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnerio.SolnerioApplication;
import com.solnerio.activity.BaseActivity;
import com.solnerio.activity.BaseComposeActivity;
import com.solnerio.activity.ContactProfileActivity;
import com.solnerio.activity.SearchContactActivity;
import com.solnerio.adapter.ContactAdapter;
import com.solnerio.adapter.RecipientAdapter;
import com.solnerio.adapter.SelectFromSpinnerAdapter;
import com.solnerio.database.DataSource;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.listener.PitBarListener;
import com.solnerio.model.Account;
import com.solnerio.model.AliasAddress;
import com.solnerio.model.Member;
import com.solnerio.model.RecentContact;
import com.solnerio.task.LoadContactListAsyncTask;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.LogUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.util.UIUtil;
import com.solnerio.widget.ScrollViewWithMaxHeight;
import com.solnerio.widget.WemailRecipientEditTextView;
import com.solnerio.widget.observablescrollview.ObservableScrollViewCallbacks;
import com.solnerio.widget.observablescrollview.ObservableStickyHeaderGridView;
import com.wemail.R;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Registers itself as the listener for the grid, the recipient fields, the satellite menu and
 * layout changes, so most behaviour lives in these callbacks. The host activity is always cast to
 * BaseComposeActivity, and compose actions fail on any other host.
 */
public class ContactFragment extends BaseFragment implements View.OnClickListener,
        View.OnFocusChangeListener, View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener, SatelliteMenu.SateliteClickedListener,
        AbsListView.MultiChoiceModeListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, BaseFragment.ActionBarHelper,
        MainFragment.PitBarCallbacks, WemailRecipientEditTextView.RecipientListener {
    /**
     * Bundle keys used by saveComposeState and restoreComposeState; EXTRA_UNIFIED_CONTACT is also
     * the argument key set by newUnifiedInstance.
     */
    public static final String EXTRA_UNIFIED_CONTACT = "unified_contact";
    public static final String EXTRA_BOOLEAN_IS_SELECTING_RECIPIENTS = "is_selecting_recipients";
    public static final String EXTRA_BOOLEAN_COMPOSE_BUBBLE_EXPANDED = "compose_bubble_expanded";
    public static final String EXTRA_STRING_SUBJECT = "subject";
    public static final String EXTRA_BOOLEAN_IS_COMPOSING_VOICE_MSG = "is_composing_voice_msg";
    public static final String EXTRA_BOOLEAN_IS_COMPOSING_MAIL = "is_composing_mail";
    /**
     * The three list keys are written only when their list is non-empty, so on restore a missing
     * key leaves the current list in place.
     */
    public static final String EXTRA_STRING_ARRAY_LIST_TO_MEMBERS = "to_members";
    public static final String EXTRA_STRING_ARRAY_LIST_CC_MEMBERS = "cc_members";
    public static final String EXTRA_STRING_ARRAY_LIST_BCC_MEMBERS = "bcc_members";
    @SuppressWarnings("FieldCanBeLocal")
    private final static boolean CONFIG_ALTERNATIVE_VOICE_MAIL_SUBJECT = false;
    private static final String TAG = "ContactFragment";
    /**
     * Upper bound for the message count handed to ContactListAsyncTask; updateContacts clamps the
     * database count to it, so 250 messages load as 100.
     */
    public static final int FREQUENT_CONTACT_LATEST_MESSAGE_COUNT = 100;
    private static final int MENU_ITEM_COUNT = 3;
    /**
     * Ids given to the satellite menu items in setupSatelliteMenu and matched against the event
     * value in eventOccured.
     */
    private static final int MENU_ID_COMPOSE = 0;
    private static final int MENU_ID_HISTORY = 1;
    private static final int MENU_ID_ATTACHMENT = 2;
    /**
     * Pixel change in root view height that counts as the soft keyboard opening or closing in
     * onGlobalLayout; a shrink from 1600 to 900 (700) counts, while an 80-pixel change does not.
     */
    private static final int KEYBOARD_HEIGHT_THRESHOLD = 100;
    // 200ms delay to avoid too frequent EditText caused actions
    private static final int UPDATE_RECIPIENT_DELAY_THRESHOLD = 200;
    /**
     * Colors for the To/Cc/Bcc labels, read from resources once in init and reused by the focus
     * handlers.
     */
    private int TEXT_COLOR_GREY;
    private int TEXT_COLOR_GREY_DARK;
    private int TEXT_COLOR_BLUE;
    /**
     * Only the newest recipient parse task is kept; updateRecipientsAsync cancels the previous one
     * before replacing it.
     */
    UpdateRecipientsAsyncTask updateRecipientTask;
    private ObservableStickyHeaderGridView contactListView;
    private SatelliteMenu satelliteMenu;
    private ContactAdapter adapter;
    /**
     * Both lists are handed to the adapter in init, so they are always refilled in place with
     * clear and addAll and never reassigned, or the adapter would keep drawing stale lists.
     */
    private ArrayList<Member> mFrequentContactList = new ArrayList<>();
    private ArrayList<Member> mContactList = new ArrayList<>();
    /**
     * Becomes true after the first load that fills device contacts; from then on only frequent
     * contacts are reloaded.
     */
    private boolean allContactsLoaded = false;
    private ContactListAsyncTask loadContactListTask;
    /**
     * Message count used by the last finished load; a new count that differs from it triggers a
     * reload of frequent contacts. onAccountChanged resets it to 0.
     */
    private int recentEmailsSize = 0;
    private Handler handler;
    private View rootView, loadingIndicator;
    private View emptyView;
    /**
     * Read from the tab_position argument (-1 if absent) and passed to the parent's scroll
     * callbacks so it can tell which tab scrolled.
     */
    private int tabId;
    /**
     * Full-screen overlay shown behind the satellite menu; its visibility is how the fragment
     * decides whether the menu is open.
     */
    private RelativeLayout mask;
    private View selectedView;
    /**
     * The initializer copies retTo while it is still null, so this starts as null and
     * getCurrentOnFocusEditText falls back to retTo until a field is focused or initComposeHeader
     * sets it.
     */
    private WemailRecipientEditTextView retTo, retCc, retBcc, currentOnFocusEditText = retTo;
    /**
     * selectedEmails is shared with the adapter to highlight chosen members and is rebuilt as to +
     * cc + bcc; the other three lists may be replaced by new objects in updateRecipients,
     * restoreComposeState and the single-member long-press path.
     */
    private ArrayList<String> selectedEmails = new ArrayList<>(), toEmails = new ArrayList<>(), ccEmails = new ArrayList<>(), bccEmails = new ArrayList<>();
    private String mAccountEmail, subject;
    private TextView tvToText, tvCcText, tvBccText, tvSubjectText, tvFromText;
    private DataSource mDataSource;
    private SearchView searchView = null;
    private MenuItem searchItem;
    /**
     * Adapter position of the last tapped or long-pressed item, read later by eventOccured when a
     * menu item fires; -1 until an item is tapped.
     */
    private int clickedPosition = -1;
    private boolean mIsPaddingSet;
    private boolean mIsComposingVoiceMsg = false;
    /**
     * Because initComposeHeader calls toggleMore while this is true, a freshly built header ends
     * up collapsed.
     */
    private boolean mComposeBubbleExpanded = true; // preset to true first, then toggled
    private boolean mPrevComposeBubbleExpanded = false; // for onRestoreInstanceState to check the state of mComposeBubbleExpanded
    /**
     * Restored from the saved selecting-recipients flag; initComposeHeader uses it to show the
     * header again and hide the pit bar.
     */
    private boolean mPrevComposeBubbleShown = false;
    private boolean mUnifiedContact = false;
    /**
     * Set on every pause and cleared only when a load leaves at least one contact, so onResume
     * retries a load that pause cancelled.
     */
    private boolean mNeedUpdateContact;
    /**
     * Soft keyboard state derived from root view size changes; while true, a grid tap only
     * dismisses the keyboard.
     */
    private boolean mIsSIPShown = false;
    /**
     * -1 until the first global layout, which only records the sizes and makes no comparison.
     */
    private int prevRootViewHeight = -1, prevRootViewWidth = -1;
    private ImageView mFromSeperator;
    private View mFromGroup;
    private Spinner mSpFrom;
    private ScrollViewWithMaxHeight header;
    private EditText etSubject;
    /**
     * Last positive top padding given to the grid for the pit bar; it is reapplied when the list
     * view is rebuilt and when the compose header closes.
     */
    private int mPitBarHeight = 0;
    private PitBarListener listener;
    private Theme mTheme;
    /**
     * Lets a view created while a load is still running show the loading indicator straight away.
     */
    private boolean mIsLoadingContact = false;
    MenuItem mSearchMenuItem;

    public ContactFragment() {

    }

    /**
     * The tab position travels in the arguments so that it survives fragment recreation; init
     * reads it back.
     */
    public static ContactFragment newInstance(int tabPosition) {
        ContactFragment fragment = new ContactFragment();
        Bundle args = new Bundle();
        args.putInt("tab_position", tabPosition);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The unified flag makes counts and contact loads span every account and shows the From
     * spinner in the compose header.
     */
    public static ContactFragment newUnifiedInstance(int tabPosition) {
        ContactFragment fragment = new ContactFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_UNIFIED_CONTACT, true);
        args.putInt("tab_position", tabPosition);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * init must run before restore, because restore overwrites the recipient lists and the mPrev
     * flags that initComposeHeader later reads when the view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
    }

    /**
     * Builds the adapter on the shared lists, then starts a contact load before any view exists.
     * If the account has no email the activity is finished and the data source, handler and colors
     * are not set up. The DataSource must be created before updateContacts, which queries it.
     */
    private void init() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mUnifiedContact = bundle.getBoolean(EXTRA_UNIFIED_CONTACT, false);
            tabId = bundle.getInt("tab_position", -1);
        }
        adapter = new ContactAdapter(getActivity(), mFrequentContactList, mContactList, selectedEmails);
        mAccountEmail = getBaseActivity().getMyAccountOrShowLogin().getEmail();
        if (TextUtils.isEmpty(mAccountEmail)) {
            getActivity().finish();
        } else {
            mDataSource = new DataSource(getActivity());
            updateContacts();
            handler = new Handler();

            // get color only once
            Resources resources = getResources();
            TEXT_COLOR_GREY = resources.getColor(R.color.compose_bubble_line_separator_color);
            TEXT_COLOR_GREY_DARK = resources.getColor(R.color.compose_bubble_more_less_text_color);
            TEXT_COLOR_BLUE = resources.getColor(R.color.unseen_indicator_bg);

            mIsPaddingSet = false;
        }
    }

    /**
     * All wiring of list, header and action bar happens in bindViews on the newly inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_fragment, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTheme = ThemeManager.getCurrentTheme(getActivity());
    }

    /**
     * Chooses menu items from three states: while the host is composing, everything is hidden;
     * while selecting recipients in voice mode, only send appears, and only when some recipient is
     * chosen; while selecting otherwise, voice and done appear once a recipient exists and search
     * and send are hidden; while browsing, only search is visible. The recipient test treats all
     * three lists as empty only when each one is.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        mSearchMenuItem = menu.findItem(R.id.action_search);
        MenuItem voice = menu.findItem(R.id.action_voice);
        MenuItem done = menu.findItem(R.id.action_done);
        MenuItem send = menu.findItem(R.id.action_send);

        if (((BaseComposeActivity) getActivity()).isComposing()) {
            hideAllMenuItems(menu);
        } else if (isSelectingRecipients()) {
            boolean hasRecipients = !(toEmails.isEmpty() && ccEmails.isEmpty() && bccEmails.isEmpty());
            if (mIsComposingVoiceMsg) {
                hideAllMenuItems(menu);
                send.setVisible(hasRecipients);
            } else {
                mSearchMenuItem.setVisible(false);
                send.setVisible(false);
                voice.setVisible(hasRecipients);
                done.setVisible(hasRecipients);
            }
        } else {
            hideAllMenuItems(menu);
            mSearchMenuItem.setVisible(true);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hides every item so each branch of onPrepareOptionsMenu starts from an empty menu.
     */
    private void hideAllMenuItems(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }

    /**
     * Each change of the search text filters the contact adapter at once; submit returns false so
     * the SearchView's default handling still runs.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.contact_fragment_actions, menu);
        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        UIUtil.styleSearchView(searchView, getActivity());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                boolean handled = false;
                if (adapter != null) {
                    adapter.filter(newText);
                    handled = true;
                }
                return handled;
            }

            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    /**
     * Voice first stamps a default subject and then sends to voice compose; send uses whatever
     * subject is in the field; done opens the floating composer. The super result is returned for
     * every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.action_voice:
                showVoiceComposeView();
                break;
            case R.id.action_send:
                composeVoiceMail();
                break;
            case R.id.action_done:
                showFloatingComposeView((AliasAddress) mSpFrom.getSelectedItem());
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The column count is re-read for the new configuration and the keyboard is hidden. An open
     * menu is closed together with its mask, because the mask bitmap and the hole in it were
     * computed from the old root size and item position.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (contactListView != null) {
            contactListView.setNumColumns(getActivity().getResources().getInteger(
                    R.integer.attachment_per_row));
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(contactListView.getWindowToken(), 0);
        }
        if (mask.getVisibility() == View.VISIBLE) {
            satelliteMenu.closeImmediately();
            hideControlPanel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLogger.d("onDestroy!!!");
    }

    @Override
    public void onDestroyView() {
        if (contactListView != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                contactListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                contactListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
        super.onDestroyView();
    }

    /**
     * The list must be set up before the header, since showComposeHeader and the pit bar padding
     * depend on contactListView. The From spinner is filled only in unified mode because the group
     * is hidden otherwise.
     */
    private void bindViews(View view) {
        setupActionBar();
        initContactList(view);
        initComposeHeader(view);
        if (mUnifiedContact) {
            initAccounts();
        }
    }

    /**
     * Shifts the current top padding by paddingTop rather than setting it, so a negative value
     * undoes an earlier shift. With layout padding 8 and a pit bar of 120, a call gives 128, the
     * long-press call with -120 gives 8, and hideComposeHeader restores 128. Only positive values
     * are remembered in mPitBarHeight.
     */
    public void setPaddingTop(int paddingTop) {
        if (paddingTop > 0) {
            mPitBarHeight = paddingTop;
        }
        if (contactListView != null) {
            int paddingBottom = contactListView.getPaddingBottom();
            int paddingRight = contactListView.getPaddingRight();
            int paddingLeft = contactListView.getPaddingLeft();
            int paddingTopOffset = contactListView.getPaddingTop();
            contactListView.setPadding(paddingLeft, paddingTopOffset + paddingTop, paddingRight, paddingBottom);
            mIsPaddingSet = true;
        }
    }

    public boolean isPaddingSet() {
        return mIsPaddingSet;
    }

    /**
     * setHasOptionsMenu is what makes the options menu callbacks below run for this fragment.
     */
    private void setupActionBar() {
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        ThemeManager.applyActionBarBackground(getActivity(), actionBar);
        setHasOptionsMenu(true);
    }

    /**
     * Built-in choice mode is off, because member highlighting comes from selectedEmails through
     * the adapter. The layout listener is added on the list's tree, but onGlobalLayout measures
     * rootView to detect the keyboard. A recreated list starts from its layout padding, so the
     * stored pit bar height is applied again. A load started in init before this view existed is
     * shown through mIsLoadingContact.
     */
    private void initContactList(View view) {
        rootView = view.findViewById(R.id.root_view);
        contactListView = (ObservableStickyHeaderGridView) view.findViewById(R.id.contact_list);
        contactListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        contactListView.setMultiChoiceModeListener(null);
        contactListView.setAdapter(adapter);
        contactListView.setSelector(new ColorDrawable(0));
        contactListView.setOnItemClickListener(this);
        contactListView.setOnItemLongClickListener(this);
        contactListView.setOnScrollListener(this);
        contactListView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        initObservableScrollable();
        if (mPitBarHeight > 0) {
            setPaddingTop(mPitBarHeight);
        }

        loadingIndicator = view.findViewById(R.id.loading_indicator);
        if (mIsLoadingContact) {
            showLoading();
        }
        emptyView = view.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);

        // Tapping the dimmed area runs the same closing sequence as hideSatelliteMenu, guarded by
        // the menu's own state checks, and then removes the mask after the hideControlPanelDelay
        // wait.
        mask = (RelativeLayout) view.findViewById(R.id.control_panel);
        mask.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //check if the item is already poped up
                if (satelliteMenu.isExpanded() && !satelliteMenu.isMenuClosing()) {
                    satelliteMenu.setMenuClosing(true);
                    satelliteMenu.toggle();
                    hideControlPanelDelay();
                }
            }
        });

        satelliteMenu = (SatelliteMenu) view.findViewById(R.id.satellite_menu);
        setupSatelliteMenu();
    }

    /**
     * Binds the recipient header, puts restored recipients back into the fields and applies the
     * restored expanded and shown state. In unified mode the header is given a taller fixed height
     * to make room for the From row.
     */
    private void initComposeHeader(View view) {
        header = (ScrollViewWithMaxHeight) view.findViewById(R.id.compose_header);
        retTo = (WemailRecipientEditTextView) header.findViewById(R.id.contact_to);
        retCc = (WemailRecipientEditTextView) header.findViewById(R.id.contact_cc);
        retBcc = (WemailRecipientEditTextView) header.findViewById(R.id.contact_bcc);
        etSubject = (EditText) header.findViewById(R.id.subject);
        mFromGroup = header.findViewById(R.id.from_group);
        mFromSeperator = (ImageView) header.findViewById(R.id.from_separator);
        mSpFrom = (Spinner) header.findViewById(R.id.from_spinner);
        tvFromText = (TextView) header.findViewById(R.id.from_text);
        if (!mUnifiedContact) {
            mFromGroup.setVisibility(View.GONE);
            mFromSeperator.setVisibility(View.GONE);
        } else {
            int maxHeight = getActivity().getResources().getDimensionPixelOffset(R.dimen.compose_header_max_height_unified);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxHeight);
            header.setLayoutParams(layoutParams);
        }

        currentOnFocusEditText = retTo;

        //filter subject edit text, drop a single typed '\n'
        etSubject.addTextChangedListener(new TextWatcher() {
            boolean singleKeyStroke = false;
            int changeStart = 0;
            int preCount = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count - preCount == 1) {
                    singleKeyStroke = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                singleKeyStroke = false;
                changeStart = start;
                preCount = count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (singleKeyStroke) {
                    int index = changeStart + preCount;
                    if (s.length() > index && s.charAt(index) == '\n') {
                        etSubject.setText(s.delete(index, index + 1));
                    }
                }
            }
        });

        // This local adapter feeds address suggestions to the three fields and shadows the contact
        // grid adapter field for the rest of the method.
        Rfc822Tokenizer tokenizer = new Rfc822Tokenizer();
        RecipientAdapter adapter = new RecipientAdapter(getActivity());

        retTo.setTokenizer(tokenizer);
        retCc.setTokenizer(tokenizer);
        retBcc.setTokenizer(tokenizer);
        retTo.setAdapter(adapter);
        retCc.setAdapter(adapter);
        retBcc.setAdapter(adapter);

        header.findViewById(R.id.more_btn_wrapper).setOnClickListener(this);
        header.findViewById(R.id.contact_more_btn).setOnClickListener(this);
        tvToText = (TextView) header.findViewById(R.id.to_text);
        tvCcText = (TextView) header.findViewById(R.id.cc_text);
        tvBccText = (TextView) header.findViewById(R.id.bcc_text);
        tvSubjectText = (TextView) header.findViewById(R.id.subject_text);

        TextUtil.setRobotoMedium(tvToText);
        TextUtil.setRobotoMedium(tvCcText);
        TextUtil.setRobotoMedium(tvBccText);

        // The touch listener attaches the focus listener the first time a field is touched, so
        // label colors only follow focus after that touch.
        retTo.setOnTouchListener(this);
        retCc.setOnTouchListener(this);
        retBcc.setOnTouchListener(this);

        retTo.setListener(this);
        retCc.setListener(this);
        retBcc.setListener(this);

        //Restore previously selected members
        if (retTo != null && toEmails != null && toEmails.size() > 0) {
            retTo.setText("");
            for (String email : toEmails) {
                retTo.append(email);
            }
        }
        if (retCc != null && ccEmails != null && ccEmails.size() > 0) {
            retCc.setText("");
            for (String email : ccEmails) {
                retCc.append(email);
            }
        }
        if (retBcc != null && bccEmails != null && bccEmails.size() > 0) {
            retBcc.setText("");
            for (String email : bccEmails) {
                retBcc.append(email);
            }
        }

        // hide Bcc and Subject field by default
        View bccSeparator = header.findViewById(R.id.bcc_separator);
        View subjectGroup = header.findViewById(R.id.subject_group);
        bccSeparator.setVisibility(View.GONE);
        subjectGroup.setVisibility(View.GONE);

        // A restored subject wins; in voice mode without one, a default subject plus a "yyyy-MM-dd
        // HH:mm" timestamp is filled in.
        if (!TextUtils.isEmpty(subject)) {
            etSubject.setText(subject);
        } else if (mIsComposingVoiceMsg) {
            subject = getActivity().getString(R.string.voice_message_default_subject) + " - "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            etSubject.setText(subject);
        }

        // mComposeBubbleExpanded starts true on a new instance. With a saved expanded state of
        // true, the toggle is skipped and the header stays expanded; with false, one toggle
        // collapses it. The one-shot flag is reset so that a later view rebuild toggles normally.
        if (mComposeBubbleExpanded) {
            if (mPrevComposeBubbleExpanded) {
                // do not call toggleMore if the bubble was originally expanded
                mPrevComposeBubbleExpanded = false;
            } else {
                toggleMore();
            }
        }

        // The pit bar listener may not be set yet at this point; setPitBarListener checks the
        // header again later for that case.
        if (mPrevComposeBubbleShown) {
            header.setVisibility(View.VISIBLE);
            if (listener != null) {
                listener.hidePitBar();
            }
        }
    }

    /**
     * Runs only when this fragment sits inside a BaseFragment parent whose view exists. The
     * parent's view pager receives intercepted touches, and the parent, if it implements the
     * callbacks, is told about scrolls together with this tab's id.
     */
    private void initObservableScrollable() {
        if (getParentFragment() != null) {
            BaseFragment parentFragment = (BaseFragment) getParentFragment();
            ViewGroup parentView = (ViewGroup) parentFragment.getView();
            if (parentView != null && contactListView instanceof ObservableStickyHeaderGridView) {
                contactListView.setTouchInterceptionViewGroup((ViewGroup) parentView.findViewById(R.id.view_pager));
                if (parentFragment instanceof ObservableScrollViewCallbacks) {
                    contactListView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentFragment, tabId);
                }
            }
        }
    }

    /**
     * The listener is added before the header becomes visible so that it catches the layout this
     * triggers. It then scrolls the list by the header's height, and it removes itself only once
     * the header is visible. If the header is hidden again before a layout runs, the listener
     * stays and fires on a later show.
     */
    private void showComposeHeader() {
        // stop dispatching list scrolls to the parent while the header is shown
        contactListView.setShouldDispatchScroll(false);
        header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (isSelectingRecipients()) {
                    // scrollListBy exists from API 19; older versions call the hidden
                    // trackMotionScroll with negated deltas through reflection, and any failure
                    // there is rethrown as a RuntimeException.
                    if (Build.VERSION.SDK_INT >= 19) {
                        contactListView.scrollListBy(header.getHeight());
                    } else {
                        try {
                            Method trackMotionScroll = AbsListView.class.getDeclaredMethod("trackMotionScroll", int.class, int.class);
                            trackMotionScroll.setAccessible(true);
                            trackMotionScroll.invoke(contactListView, -header.getHeight(), -header.getHeight());
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                    if (Build.VERSION.SDK_INT >= 16) {
                        header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        header.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
        header.setVisibility(View.VISIBLE);
    }

    /**
     * The 100dp distance is converted to pixels for this screen, for example 200 px at density 2.
     */
    private void setupSatelliteMenu() {
        float dis = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                100,
                getResources().getDisplayMetrics());
        satelliteMenu.setSatelliteDistance((int) dis);
        // add animation for expand and shrink
        satelliteMenu.setExpandDuration(getResources().getInteger(android.R.integer.config_longAnimTime));
        satelliteMenu.setCloseItemsOnClick(true);

        List<SatelliteMenuItem> items = new ArrayList<>();
        items.add(new SatelliteMenuItem(MENU_ID_COMPOSE, R.drawable.button_selected_compose));
        items.add(new SatelliteMenuItem(MENU_ID_HISTORY, R.drawable.button_search));
        items.add(new SatelliteMenuItem(MENU_ID_ATTACHMENT, R.drawable.button_media));
        satelliteMenu.addItems(items);
        satelliteMenu.setOnItemClickedListener(this);
    }

    /**
     * Waits twice config_mediumAnimTime so the closing animation can finish; the isAdded check
     * keeps the callback from touching views or resources after the fragment has been detached.
     */
    private void hideControlPanelDelay() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) {
                    hideControlPanel();
                }
            }
        }, 2 * getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    /**
     * Removes the mask and restores the colors of the item that setupMask highlighted.
     */
    private void hideControlPanel() {
        mask.setVisibility(View.GONE);
        if (selectedView != null) {
            setItemSelected(selectedView, false);
        }
    }

    /**
     * Counts messages for this account, or for every account in unified mode. A zero count starts
     * no load. Otherwise the count is clamped to 100 and a load starts only if it differs from the
     * last load or device contacts were never loaded. For example, a last load of 40 and a new
     * count of 41 reload, while 180 after a load of 100 clamps to 100 and does nothing once all
     * contacts are loaded. A running task is cancelled before a new one starts.
     */
    public void updateContacts() {
        int count;
        if (mUnifiedContact) {
            count = mDataSource.getMessageCount(getAllAccountEmail());
        } else {
            count = mDataSource.getMessageCount(new String[]{mAccountEmail});
        }
        if (count != 0) {
            if (count > FREQUENT_CONTACT_LATEST_MESSAGE_COUNT) {
                count = FREQUENT_CONTACT_LATEST_MESSAGE_COUNT;
            }
            if (recentEmailsSize != count || !allContactsLoaded) {
                if (loadContactListTask != null) {
                    loadContactListTask.cancel(true);
                }
                loadContactList(count);
            }
        }
    }

    /**
     * Resetting to 0 makes the next updateContacts with a non-zero count reload frequent contacts.
     */
    public void onAccountChanged(String newAccount) {
        recentEmailsSize = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when the last task ended cancelled, as onPause does, and no later load has
        // cleared the pending flag.
        if (loadContactListTask != null && loadContactListTask.isCancelled() && mNeedUpdateContact) {
            updateContacts();
        }
        setActionBarColor();
        getActivity().invalidateOptionsMenu();
        applyTheme();
    }

    /**
     * Both tasks are cancelled so they do not post results to a paused UI, and the pending flag
     * makes onResume reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (loadContactListTask != null) {
            loadContactListTask.cancel(true);
        }
        if (updateRecipientTask != null) {
            updateRecipientTask.cancel(true);
        }
        mNeedUpdateContact = true;
    }

    /**
     * Applies the dark-mode-aware theme to the root background, the recipient fields and header
     * separators. The null checks cover views that are not bound, and the adapter is redrawn so
     * its rows pick up the new colors.
     */
    private void applyTheme() {
        if (isAdded()) {
            mTheme = ThemeManager.getThemeByDarkMode(getActivity());
            if (getView() != null) {
                View view = getView().findViewById(R.id.root_view);
                if (view != null)
                    view.setBackgroundColor(mTheme.getMessageBubbleColor());
            }
            if (retTo != null) {
                //noinspection deprecation
                retTo.setBackgroundColor(mTheme.getMessageBubbleColor());
                retTo.setTextColor(mTheme.getBubbleTextColor());
            }
            if (retCc != null) {
                //noinspection deprecation
                retCc.setBackgroundColor(mTheme.getMessageBubbleColor());
                retCc.setTextColor(mTheme.getBubbleTextColor());
            }
            if (retBcc != null) {
                //noinspection deprecation
                retBcc.setBackgroundColor(mTheme.getMessageBubbleColor());
                retBcc.setTextColor(mTheme.getBubbleTextColor());
            }
            if (header != null) {
                //noinspection deprecation
                header.findViewById(R.id.more_btn_wrapper).setBackgroundColor(mTheme.getMessageBubbleColor());
                header.findViewById(R.id.to_separator).setBackgroundColor(mTheme.getLightGray4Color());
                header.findViewById(R.id.cc_separator).setBackgroundColor(mTheme.getLightGray4Color());
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Window.setStatusBarColor exists only from Lollipop, so the status bar is tinted only there
     * while the action bar is always tinted.
     */
    private void setActionBarColor() {
        if (isAdded()) {
            BaseActivity activity = getBaseActivity();
            int colorRes = ThemeManager.getPrimaryColorRes(activity);
            int color;
            activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(colorRes)));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                color = activity.getResources().getColor(colorRes);
                activity.getWindow().setStatusBarColor(ImageUtil.getStatusBarColor(color));
            }
        }
    }

    /**
     * A new task is created for every load because an AsyncTask can run only once; the empty view
     * is hidden until the new result says otherwise.
     */
    private void loadContactList(int size) {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        String[] email = mUnifiedContact ? getAllAccountEmail() : new String[]{mAccountEmail};
        loadContactListTask = new ContactListAsyncTask(getActivity(), email, size);
        loadContactListTask.execute();
    }

    /**
     * Collects the email of every account, in the order AccountHelper returns them, for unified
     * counts and loads.
     */
    private String[] getAllAccountEmail() {

        Account[] accounts = AccountHelper.getAccounts(getActivity());
        String[] accountEmail = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            accountEmail[i] = accounts[i].getEmail();
        }

        return accountEmail;
    }

    /**
     * Compose state is written before the superclass saves its own.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        DebugLogger.d("onSaveInstanceState!!!");
        saveComposeState(outState);
        super.onSaveInstanceState(outState);
    }

    private void onRestoreInstanceState(Bundle savedInstanceState) {
        DebugLogger.d("onRestoreInstanceState!!!");
        restoreComposeState(savedInstanceState);
    }

    /**
     * isSelectingRecipients is stored under the selecting-recipients key, and the restored value
     * later decides whether the header is shown. The subject is always read from the field.
     */
    protected void saveComposeState(Bundle outState) {
        if (toEmails != null && toEmails.size() > 0) {
            outState.putStringArrayList(EXTRA_STRING_ARRAY_LIST_TO_MEMBERS, toEmails);
        }
        if (ccEmails != null && ccEmails.size() > 0) {
            outState.putStringArrayList(EXTRA_STRING_ARRAY_LIST_CC_MEMBERS, ccEmails);
        }
        if (bccEmails != null && bccEmails.size() > 0) {
            outState.putStringArrayList(EXTRA_STRING_ARRAY_LIST_BCC_MEMBERS, bccEmails);
        }
        outState.putBoolean(EXTRA_BOOLEAN_IS_SELECTING_RECIPIENTS, isSelectingRecipients());
        outState.putBoolean(EXTRA_BOOLEAN_COMPOSE_BUBBLE_EXPANDED, mComposeBubbleExpanded);
        outState.putBoolean(EXTRA_BOOLEAN_IS_COMPOSING_VOICE_MSG, mIsComposingVoiceMsg);
        outState.putString(EXTRA_STRING_SUBJECT, etSubject.getText().toString());
    }

    /**
     * Replaces the recipient lists with the bundle's lists and leaves selectedEmails untouched.
     * The header and expanded states go into mPrev flags, which initComposeHeader consumes once
     * the view exists.
     */
    protected void restoreComposeState(Bundle savedInstanceState) {
        ArrayList<String> to, cc, bcc;
        to = savedInstanceState.getStringArrayList(EXTRA_STRING_ARRAY_LIST_TO_MEMBERS);
        if (to != null && to.size() != 0) {
            toEmails = to;
        }
        cc = savedInstanceState.getStringArrayList(EXTRA_STRING_ARRAY_LIST_CC_MEMBERS);
        if (cc != null && cc.size() != 0) {
            ccEmails = cc;
        }
        bcc = savedInstanceState.getStringArrayList(EXTRA_STRING_ARRAY_LIST_BCC_MEMBERS);
        if (bcc != null && bcc.size() != 0) {
            bccEmails = bcc;
        }
        mPrevComposeBubbleShown = savedInstanceState.getBoolean(EXTRA_BOOLEAN_IS_SELECTING_RECIPIENTS, false);
        mPrevComposeBubbleExpanded = savedInstanceState.getBoolean(EXTRA_BOOLEAN_COMPOSE_BUBBLE_EXPANDED, false);
        mIsComposingVoiceMsg = savedInstanceState.getBoolean(EXTRA_BOOLEAN_IS_COMPOSING_VOICE_MSG, false);
        String s = savedInstanceState.getString(EXTRA_STRING_SUBJECT);
        if (!TextUtils.isEmpty(s)) {
            subject = s;
        }
    }

    /**
     * Returns null when the fragment is detached; updateActionBar then falls back to the same
     * string resource.
     */
    @Override
    public String getTitle() {
        return getActivity() != null ? getActivity().getString(R.string.tab_title_contact) : null;
    }

    @Override
    public void showActivityTitle() {
        updateActionBar(getBaseActivity());
    }

    /**
     * Replaces the action bar with the custom title layout. The subtitle shows the unified-inbox
     * text or the active account's email, and it keeps the layout's text when there is no active
     * account.
     */
    @Override
    public void updateActionBar(BaseActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_title);
        actionBar.getCustomView().setClickable(false);

        TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.acb_title);
        title.setSingleLine(true);
        TextUtil.setRobotoBold(title);
        TextView subtitle = (TextView) actionBar.getCustomView().findViewById(R.id.subtitle);
        subtitle.setSingleLine(true);
        TextUtil.setRobotoLight(subtitle);

        String titleText = getTitle();
        title.setText(TextUtils.isEmpty(titleText) ? activity.getString(R.string.tab_title_contact) : titleText);
        if (AppConfigHelper.isShowingUnifiedInbox(getBaseActivity())) {
            subtitle.setText(R.string.unified_inbox_action_bar_subtitle);
        } else {
            Account account = SolnerioApplication.getInstance().getActiveAccount();
            if (account != null) {
                subtitle.setText(account.getEmail());
            }
        }
        activity.invalidateOptionsMenu();
    }

    @Override
    public boolean isInActionMode() {
        return false;
    }

    @Override
    public ActionMode getActionMode() {
        return null;
    }

    /**
     * With 3 columns, position 5 gives (5 + 1) % 3 == 0, so it is the rightmost item of its row.
     */
    private boolean isClickedItemRightMost(int position) {
        int numCol = getActivity().getResources().getInteger(R.integer.attachment_per_row);
        return (position + 1) % numCol == 0;
    }

    /**
     * clickedColumn actually holds the row index. With 3 columns, position 7 is row 2, and a last
     * visible position of 8 is also row 2, so this returns true.
     */
    private boolean isClickedItemAtBottom(int position) {
        int clickedColumn = position / getActivity().getResources().getInteger(R.integer.attachment_per_row);
        int lastVisiblePosition = contactListView.getLastVisiblePosition();
        int lastRow = lastVisiblePosition / getActivity().getResources().getInteger(R.integer.attachment_per_row);
        return clickedColumn == lastRow;
    }

    /**
     * An open keyboard takes priority: the tap only dismisses it from the search view and clears
     * focus, and it selects nothing. Otherwise the tap toggles a recipient in selection mode or
     * opens the satellite menu.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mIsSIPShown) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (searchView != null) {
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                searchView.clearFocus();
            }
        } else if (isSelectingRecipients()) {
            toggleMemberCheckedStatus(view, position, true);
        } else {
            openSatelliteMenu(view, position);
        }
    }

    /**
     * In selection mode a long press toggles like a tap. Otherwise it makes the pressed member the
     * only To recipient, removes the pit bar padding, hides the pit bar and opens the header. Any
     * item that is not a Member returns false, so the press is not consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (isSelectingRecipients()) {
            toggleMemberCheckedStatus(view, position, true);
        } else {
            setClicked(position);
            Member member;
            Object item = adapter.getItem(clickedPosition);
            if (item != null) {
                if (item instanceof Member) {
                    member = (Member) item;
                    toggleMemberCheckedStatus(member);
                    setPaddingTop(-mPitBarHeight);
                    if (listener != null) {
                        listener.hidePitBar();
                    }
                    showComposeHeader(member);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * The menu center is given as offsets from the center of rootView. For a root of 1080x1600 at
     * screen y 200, an item at screen x 360 and 360 wide gives centerX 360 + 180 - 540 = 0. An
     * avatar at screen y 1000 that is 100 tall gives centerY 1050 - 800 - 200 = 50. The signs of
     * these offsets are passed with 3 to the gap provider.
     */
    private void openSatelliteMenu(View view, int position) {
        setClicked(position);
        setupMask(view);
        // clear flag
        satelliteMenu.setMenuClosing(false);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int[] locAvatar = new int[2];
        view.findViewById(adapter.getAvatarContainerId()).getLocationOnScreen(locAvatar);
        int[] locRoot = new int[2];
        rootView.getLocationOnScreen(locRoot);

        int centerX = location[0] + view.getWidth() / 2 - rootView.getWidth() / 2;
        int centerY = locAvatar[1] + view.findViewById(adapter.getAvatarContainerId()).getHeight() / 2 - rootView.getHeight() / 2 - locRoot[1];
        DebugLogger.d("setCenter!!! - centerX: " + centerX + ", centerY: " + centerY);
        satelliteMenu.setCenter(centerX, centerY);
        satelliteMenu.setGapDegreeProvider(new GapDegreeProvider(3, centerX > 0, centerY > 0));
        satelliteMenu.toggle();
    }

    /**
     * Works on the list tied to the focused field; the text test is only a fallback and is
     * overridden by list membership. With To focused and holding a@x, a tap removes it from
     * toEmails and selectedEmails and drops its chip. With Cc focused, the same tap adds a@x to
     * ccEmails and selectedEmails and appends it to Cc. Nothing happens when setCheckedState is
     * false.
     */
    private void toggleMemberCheckedStatus(View view, int position, boolean setCheckedState) {
        Member selectMember = (Member) adapter.getItem(position);

        String email = selectMember.getEmail();
        if (setCheckedState) {
            WemailRecipientEditTextView et = getCurrentOnFocusEditText();
            String text = et.getText().toString();
            boolean selected = text.contains(email);

            // By default if selected it should be unselected
            ArrayList<String> emails = null;
            switch (et.getId()) {
                case R.id.contact_to:
                    emails = toEmails;
                    break;
                case R.id.contact_cc:
                    emails = ccEmails;
                    break;
                case R.id.contact_bcc:
                    emails = bccEmails;
                    break;
                default:
                    break;
            }
            // if there's already a selection
            if (emails != null) {
                selected = emails.contains(email);
            }

            if (emails != null) {
                if (!selected) {
                    emails.add(email);
                    selectedEmails.add(email);
                } else {
                    emails.remove(email);
                    selectedEmails.remove(email);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // TODO update selected view background color
            if (selected) {
                et.removeEmailChip(email);
            } else {
                et.append(email);
            }
        }
    }

    /**
     * Not a toggle: it replaces toEmails with a new list holding only this member and makes
     * selectedEmails match. Cc and Bcc lists are kept as they are.
     */
    private void toggleMemberCheckedStatus(Member member) {
        String email = member.getEmail();
        toEmails = new ArrayList<>();
        toEmails.add(email);
        selectedEmails.clear();
        selectedEmails.addAll(toEmails);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Falls back to the To field until the focus handler records another field.
     */
    public WemailRecipientEditTextView getCurrentOnFocusEditText() {
        return currentOnFocusEditText != null ? currentOnFocusEditText : retTo;
    }

    /**
     * Replaces the list for the given field id and rebuilds selectedEmails as to + cc + bcc in
     * that order, keeping duplicates. The menu is invalidated because the visibility of voice,
     * done and send depends on whether any list has recipients. An unknown id changes no list but
     * still rebuilds the union.
     */
    private void updateRecipients(int etId, ArrayList<String> emails) {
        // update email arraylist
        switch (etId) {
            case R.id.contact_to:
                toEmails = emails;
                break;
            case R.id.contact_cc:
                ccEmails = emails;
                break;
            case R.id.contact_bcc:
                bccEmails = emails;
                break;
            default:
                break;
        }

        // update adapter content
        selectedEmails.clear();
        selectedEmails.addAll(toEmails);
        selectedEmails.addAll(ccEmails);
        selectedEmails.addAll(bccEmails);
        // update UI, actionbar and holder view
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (isAdded()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Debounces field edits. Each change cancels the previous task, which interrupts its sleep,
     * and a cancelled AsyncTask never runs onPostExecute. Three keystrokes within 200 ms therefore
     * lead to only one parse and one update.
     */
    private void updateRecipientsAsync(WemailRecipientEditTextView et) {
        if (updateRecipientTask != null) {
            updateRecipientTask.cancel(true);
        }
        updateRecipientTask = new UpdateRecipientsAsyncTask(et);
        updateRecipientTask.execute();

    }

    /**
     * A window token from the recipient field is enough to close the keyboard for the whole
     * window, whichever view holds focus.
     */
    public void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        WemailRecipientEditTextView view = getCurrentOnFocusEditText();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Closes the keyboard each time a scroll comes to rest.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            hideKeyboard(getActivity());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // ignore
    }

    /**
     * A height change above the threshold with an unchanged width counts as the keyboard moving;
     * the width test keeps rotation from counting. Going from 1600 to 900 means up and closes any
     * open menu, and going from 900 back to 1600 means down.
     */
    @Override
    public void onGlobalLayout() {
        if (prevRootViewHeight != -1) {
            int offset = prevRootViewHeight - rootView.getHeight();
            if (offset > KEYBOARD_HEIGHT_THRESHOLD && prevRootViewWidth == rootView.getWidth()) {
                // keyboard up
                mIsSIPShown = true;
                DebugLogger.d("keyboard up!!!!!!!");
                if (isMenuOpen()) {
                    // hide satellite menu if it's shown
                    satelliteMenu.closeImmediately();
                    hideControlPanel();
                }
            } else {
                offset = rootView.getHeight() - prevRootViewHeight;
                if (offset > KEYBOARD_HEIGHT_THRESHOLD && prevRootViewWidth == rootView.getWidth()) {
                    // keyboard down
                    mIsSIPShown = false;
                    DebugLogger.d("keyboard down!!!!!!!");
                }
            }
        }
        // remember the size of the current layout for the next comparison
        prevRootViewHeight = rootView.getHeight();
        prevRootViewWidth = rootView.getWidth();
    }

    @Override
    public ActionBarHelper getActionBarHelper() {
        return this;
    }

    /**
     * Builds a full-root bitmap tinted translucent black, then draws a zero-color rectangle with
     * SRC_OUT. This gives zero alpha there, so the tapped item shows through a hole. A new
     * ARGB_8888 bitmap is made on every open, for example 1080 x 1600 x 4 bytes, about 6.9 MB.
     */
    private void setupMask(View view) {
        Bitmap bm = Bitmap.createBitmap(
                rootView.getWidth(),
                rootView.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        Canvas canvas = new Canvas(bm);
        canvas.drawColor(getResources().getColor(R.color.transparent_black));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        paint.setColor(0);
        int[] loc = new int[2];
        //get location of selected item on screen
        view.getLocationOnScreen(loc);
        int[] loc1 = new int[2];
        //get location of root view on screen
        rootView.getLocationOnScreen(loc1);
        //because the mask is set as full screen, need to minus status bar height
        int left = loc[0];
        int top = loc[1] - loc1[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();

        // If the item is partly behind the sticky header, the hole starts below it. With an item
        // top of -30 and a header 96 tall, the hole starts at 96.
        int headerHeight = contactListView.getStickiedHeader().getHeight();
        if (top < headerHeight) {
            // draw rect from below sticky header
            top = headerHeight;
        }
        // draw exceptional rect
        canvas.drawRect(left, top, right, bottom, paint);
        // View.setBackground exists from Jelly Bean; older versions use the deprecated setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mask.setBackground(new BitmapDrawable(bm));
        } else {
            mask.setBackgroundDrawable(new BitmapDrawable(bm));
        }

        mask.setVisibility(View.VISIBLE);
        setItemSelected(view, true);
        selectedView = view;
    }

    /**
     * Selected items get white names on translucent black. Unselecting applies the theme's light
     * gray, not whatever color the name had before.
     */
    private void setItemSelected(View view, boolean selected) {
        if (selected) {
            view.setBackgroundColor(getResources().getColor(R.color.transparent_black));
            TextView tv = ((TextView) view.findViewById(adapter.getNameId()));
            tv.setTextColor(getResources().getColor(R.color.white));
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.transparent));
            int color = ThemeManager.getThemeByDarkMode(getActivity()).getLightGrayColor();
            ((TextView) view.findViewById(adapter.getNameId())).setTextColor(color);
        }
    }

    /**
     * Records the position so that eventOccured can find the member when a menu item fires.
     */
    public void setClicked(int position) {
        clickedPosition = position;
    }

    /**
     * Looks up the member at clickedPosition and dispatches on the menu item id. Compose schedules
     * the mask removal itself, while history and attachments remove the mask inside their delayed
     * runnables after starting the activity. Items that are not a Member are ignored.
     */
    @Override
    public void eventOccured(int event) {
        Object item = adapter.getItem(clickedPosition);
        if (item != null) {
            if (item instanceof Member) {
                Member member = (Member) item;
                switch (event) {
                    case MENU_ID_COMPOSE:
                        hideControlPanelDelay();
                        composeEmail(member);
                        break;
                    case MENU_ID_HISTORY:
                        goToCotactHistory(member);
                        break;
                    case MENU_ID_ATTACHMENT:
                        goToAttachmentView(member);
                        break;
                    default:
                        hideControlPanelDelay();
                        break;
                }
            }
        }
    }

    /**
     * The compose view opens after the menu animation delay, and an expanded search view is
     * collapsed first.
     */
    private void composeEmail(final Member member) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (searchView != null && mSearchMenuItem != null && searchView.isShown()) {
                    MenuItemCompat.collapseActionView(mSearchMenuItem);
                }
                goToComposeView(member.getEmail());
            }
        }, 2 * getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    /**
     * Opens the host's composer with this address as the only To member and an empty name. In
     * unified mode the sender is the configured default send account, otherwise this fragment's
     * account.
     */
    private void goToComposeView(String email) {
        Member member = new Member("", email);
        ArrayList<Member> list = new ArrayList<>();
        list.add(member);
        ((BaseComposeActivity) getActivity()).setSupportDraft(true);
        String defaultAccount;
        defaultAccount = mUnifiedContact ? AppConfigHelper.getDefaultSendAccount(getActivity()) : mAccountEmail;
        ((BaseComposeActivity) getActivity()).showCompose(defaultAccount, list, null, null, null,
                null, null, null, null, null, true, false, true, false);
    }

    /**
     * The caller has already set toEmails; this appends the chip to To, focuses it and colors its
     * label. It collapses the bubble if it is expanded and hides Bcc separator and Subject again
     * before the header appears, then refreshes the menu so voice and done can show.
     */
    private void showComposeHeader(Member member) {
        retTo.append(member.getEmail());
        retTo.requestFocus();
        if (retTo.hasFocus()) {
            tvToText.setTextColor(TEXT_COLOR_BLUE);
            tvSubjectText.setHintTextColor(TEXT_COLOR_GREY);
        }
        if (mComposeBubbleExpanded) {
            toggleMore();
        }
        View bccSeparator = header.findViewById(R.id.bcc_separator);
        View subjectGroup = header.findViewById(R.id.subject_group);
        // hide Bcc and Subject field by default
        bccSeparator.setVisibility(View.GONE);
        subjectGroup.setVisibility(View.GONE);

        showComposeHeader();
        getActivity().invalidateOptionsMenu();
    }


    /**
     * The lists are turned into new Member lists before clearSelection empties them, so the order
     * of these calls matters.
     */
    private void showFloatingComposeView(AliasAddress from) {
        hideComposeHeader();
        ((BaseComposeActivity) getActivity()).setSupportDraft(true);
        String defaultAccount;
        defaultAccount = mUnifiedContact ? from.alias : mAccountEmail;
        ((BaseComposeActivity) getActivity()).showCompose(defaultAccount, getMembersFromEmails(toEmails), getMembersFromEmails(ccEmails),
                getMembersFromEmails(bccEmails), null, null, null, null, null, null,
                true, false, true, false);
        clearSelection();
    }


    /**
     * Always overwrites the subject with the default voice subject and a fresh timestamp before
     * handing off.
     */
    private void showVoiceComposeView() {
        subject = getActivity().getString(R.string.voice_message_default_subject) + " - "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        etSubject.setText(subject);
        composeVoiceMail();
    }

    /**
     * Passes the current subject field and recipient lists to voice compose, then closes the
     * header and clears the selection.
     */
    private void composeVoiceMail() {
        getBaseActivity().goToComposeVoice(null, etSubject.getText().toString(), toEmails, ccEmails, bccEmails);
        hideComposeHeader();
        clearSelection();
    }

    /**
     * Empties the three fields and all four lists in place, so the adapter's reference to
     * selectedEmails stays valid.
     */
    private void clearSelection() {
        retTo.setText("");
        retCc.setText("");
        retBcc.setText("");
        toEmails.clear();
        ccEmails.clear();
        bccEmails.clear();
        selectedEmails.clear();
    }

    /**
     * Returns null rather than an empty list for no recipients, so showCompose receives null for
     * an empty field.
     */
    private ArrayList<Member> getMembersFromEmails(ArrayList<String> emails) {
        if (emails == null || emails.isEmpty()) {
            return null;
        }

        ArrayList<Member> members = new ArrayList<>();

        for (String s : emails) {
            members.add(new Member("", s));
        }

        return members;
    }

    /**
     * Scans the member's recent conversations for one with exactly two members, this account and
     * the member, in either order. Returns -1 when none matches or when the member is not a
     * RecentContact.
     */
    private long findSingleChatGroup(Member member) {
        List<Long> conversationIds = getRecentConversations(member);
        if (conversationIds != null) {
            for (Long conversationId : conversationIds) {
                Member[] members = mDataSource.getGroupByGroupId(conversationId).getMembers();
                if (members.length != 2) {
                    continue;
                }
                if (members[0].getEmail().equals(mAccountEmail) && members[1].getEmail().equals(member.getEmail())
                        || members[1].getEmail().equals(mAccountEmail) && members[0].getEmail().equals(member.getEmail())) {
                    return conversationId;
                }
            }
        }
        return -1;
    }

    /**
     * Starts the contact search activity after the menu animation delay, across all accounts in
     * unified mode, and then removes the mask.
     */
    private void goToCotactHistory(final Member member) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                if (mUnifiedContact) {
                    intent = SearchContactActivity.newIntentUnified(getActivity(), member.getEmail());
                } else {
                    intent = SearchContactActivity.newIntent(getActivity(), member.getEmail());
                }
                startActivity(intent);
                hideControlPanel();
            }
        }, 2 * getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    /**
     * Opens the contact profile after the same delay; the single-account intent also carries this
     * fragment's account email.
     */
    private void goToAttachmentView(final Member member) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                if (mUnifiedContact) {
                    intent = ContactProfileActivity.newIntentUnified(
                            getActivity(), member.getName(), member.getEmail());
                } else {
                    intent = ContactProfileActivity.newIntentSingleAccount(
                            getActivity(), mAccountEmail, member.getName(), member.getEmail());
                }
                startActivity(intent);
                hideControlPanel();
            }
        }, 2 * getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    /**
     * Only RecentContact members carry conversation group ids; any other member yields null.
     */
    private List<Long> getRecentConversations(Member member) {
        if (member instanceof RecentContact) {
            RecentContact recentContact = (RecentContact) member;
            return recentContact.getGroupIds();
        } else {
            return null;
        }
    }

    /**
     * The check is posted so that it runs after the current message. This covers a header that was
     * restored as visible before any listener existed.
     */
    @Override
    public void setPitBarListener(PitBarListener listener) {
        this.listener = listener;
        // hide the pit bar if the compose header is already shown
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (header != null && header.getVisibility() == View.VISIBLE) {
                    ContactFragment.this.listener.hidePitBar();
                }
            }
        });
    }

    /**
     * isShown is true only while the mask and all its ancestors are visible and attached.
     */
    private boolean isMenuOpen() {
        return mask != null && mask.isShown();
    }

    /**
     * Header visibility is the single record of recipient-selection mode; the menu, back handling,
     * item clicks and saved state all read it.
     */
    public boolean isSelectingRecipients() {
        return header != null && header.getVisibility() == View.VISIBLE;
    }

    /**
     * Undoes showComposeHeader and the long-press path: scroll dispatch to the parent resumes,
     * voice mode ends and the pit bar padding is added back.
     */
    private void hideComposeHeader() {
        contactListView.setShouldDispatchScroll(true);
        mIsComposingVoiceMsg = false;
        header.setVisibility(View.GONE);
        getActivity().invalidateOptionsMenu();
        if (mPitBarHeight > 0) {
            setPaddingTop(mPitBarHeight);
        }
    }

    public boolean isSatelliteMenuPoppedUp() {
        return isMenuOpen() && satelliteMenu != null && !satelliteMenu.isMenuClosing();
    }

    public void cancelRecipientSelection() {
        hideComposeHeader();
        clearSelection();
    }

    public void hideSatelliteMenu() {
        satelliteMenu.setMenuClosing(true);
        satelliteMenu.toggle();
        hideControlPanelDelay();
    }

    /**
     * Returns true when back was consumed. Recipient selection is closed before an open menu.
     */
    public boolean onBackPressed() {
        boolean handled = true;
        if (isSelectingRecipients()) {
            cancelRecipientSelection();
        } else if (isSatelliteMenuPoppedUp()) {
            hideSatelliteMenu();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * A null text or an empty string both count as empty.
     */
    private boolean isContactFieldEmpty(WemailRecipientEditTextView et) {
        return et.getText() == null || et.getText().toString().equals("");
    }

    /**
     * Collapsing keeps Cc and Bcc visible only when they hold text and always hides Subject; the
     * To separator is hidden only when Cc is empty. Expanding shows the To separator, the Cc group
     * with its separator and the Bcc group, but leaves the Bcc separator and Subject as they were.
     */
    private void toggleMore() {
        mComposeBubbleExpanded = !mComposeBubbleExpanded;

        if (!mComposeBubbleExpanded) {
            //find Cc text field
            if (isContactFieldEmpty(retCc)) {
                header.findViewById(R.id.to_separator).setVisibility(View.GONE);
                header.findViewById(R.id.cc_group).setVisibility(View.GONE);
                header.findViewById(R.id.cc_separator).setVisibility(View.GONE);
            } else {
                header.findViewById(R.id.cc_group).setVisibility(View.VISIBLE);
                header.findViewById(R.id.cc_separator).setVisibility(View.VISIBLE);
            }
            //find Bcc text field
            if (isContactFieldEmpty(retBcc)) {
                header.findViewById(R.id.bcc_group).setVisibility(View.GONE);
                header.findViewById(R.id.bcc_separator).setVisibility(View.GONE);
            } else {
                header.findViewById(R.id.bcc_group).setVisibility(View.VISIBLE);
                header.findViewById(R.id.bcc_separator).setVisibility(View.VISIBLE);
            }
            //find Subject field
            header.findViewById(R.id.subject_group).setVisibility(View.GONE);

        } else {
            //find To text field
            header.findViewById(R.id.to_separator).setVisibility(View.VISIBLE);
            //find Cc text field
            header.findViewById(R.id.cc_group).setVisibility(View.VISIBLE);
            header.findViewById(R.id.cc_separator).setVisibility(View.VISIBLE);
            //find Bcc text field
            header.findViewById(R.id.bcc_group).setVisibility(View.VISIBLE);
        }
    }

    private void showLoading() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Both the wrapper and the more button toggle the expanded state of the compose header.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.more_btn_wrapper:
            case R.id.contact_more_btn:
                toggleMore();
                break;
            default:
                break;
        }
    }

    /**
     * Returning false leaves normal touch handling to the field; the touch only attaches the focus
     * listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.contact_to:
            case R.id.contact_cc:
            case R.id.contact_bcc:
                v.setOnFocusChangeListener(this);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The grid has CHOICE_MODE_NONE and a null multi-choice listener in initContactList, so these
     * callbacks are not registered with it.
     */
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    /**
     * Stores the focused field for toggleMemberCheckedStatus and colors its label. Focusing Cc or
     * Bcc also greys the To label, which showComposeHeader may have colored blue without a later
     * blur event reaching this listener.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.contact_to:
                if (hasFocus) {
                    currentOnFocusEditText = retTo;
                    tvToText.setTextColor(TEXT_COLOR_BLUE);
                } else {
                    tvToText.setTextColor(TEXT_COLOR_GREY_DARK);
                }
                break;
            case R.id.contact_cc:
                if (hasFocus) {
                    currentOnFocusEditText = retCc;
                    tvCcText.setTextColor(TEXT_COLOR_BLUE);
                    tvToText.setTextColor(TEXT_COLOR_GREY_DARK);
                } else {
                    tvCcText.setTextColor(TEXT_COLOR_GREY_DARK);
                }
                break;
            case R.id.contact_bcc:
                if (hasFocus) {
                    currentOnFocusEditText = retBcc;
                    tvBccText.setTextColor(TEXT_COLOR_BLUE);
                    tvToText.setTextColor(TEXT_COLOR_GREY_DARK);
                } else {
                    tvBccText.setTextColor(TEXT_COLOR_GREY_DARK);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the three recipient fields trigger a reparse; s is used for logging only.
     */
    @Override
    public void onRecipientsUpdated(WemailRecipientEditTextView et, String s) {
        switch (et.getId()) {
            case R.id.contact_to:
            case R.id.contact_cc:
            case R.id.contact_bcc:
                DebugLogger.d("onRecipientsUpdated!!! - et: " + et.getText() + ", s: " + s);
                updateRecipientsAsync(et);
                break;
            default:
                break;
        }
    }

    /**
     * The field's text and id are captured on the UI thread at construction, so the background
     * work never touches the view.
     */
    private class UpdateRecipientsAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private ArrayList<String> emails = new ArrayList<>();
        private int etId;
        private String content;

        public UpdateRecipientsAsyncTask(WemailRecipientEditTextView et) {
            content = et.getText().toString();
            etId = et.getId();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean ret;
            try {
                // This sleep is the debounce window; a cancel during it interrupts the sleep and
                // the result is dropped.
                Thread.sleep(UPDATE_RECIPIENT_DELAY_THRESHOLD);
                // Fills emails from the raw field text; a false result makes onPostExecute store
                // an empty list for that field.
                ret = SolnerioUtil.parseEmailAddressFromTextBoxes(content, emails);
            } catch (InterruptedException e) {
                LogUtil.printStackTrace(e);
                ret = false;
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                updateRecipients(etId, emails);
            } else {
                updateRecipients(etId, new ArrayList<String>());
            }

        }

    }

    /**
     * The base task does the loading into contactList and frequentContacts; this subclass supplies
     * the limits and bases its update decisions on the fragment's state, then publishes the
     * results into the shared lists on the UI thread.
     */
    public class ContactListAsyncTask extends LoadContactListAsyncTask {

        /**
         * At most 12 frequent contacts are kept, and a contact needs at least 2 messages to count.
         */
        protected static final int FREQUENT_CONTACT_MAX_COUNT = 12;
        protected static final int FREQUENT_CONTACT_MIN_MESSAGE_PER_CONTACT = 2;
        private int messageCount;

        /**
         * Receives the clamped count from updateContacts, which is stored as the load's message
         * count.
         */
        public ContactListAsyncTask(Context context, String[] accountEmail, int unreadMessageCount) {
            super(context, accountEmail);
            messageCount = unreadMessageCount;

            setAvatarConfigs(ContactAdapter.AVATAR_SIZE, ContactAdapter.AVATAR_FONT_SIZE);
        }

        public int getMessageCount() {
            return messageCount;
        }

        @Override
        protected int getFrequentContactMaxCount() {
            return FREQUENT_CONTACT_MAX_COUNT;
        }

        @Override
        protected int getFrequentContactMinMessagePerContact() {
            return FREQUENT_CONTACT_MIN_MESSAGE_PER_CONTACT;
        }

        @Override
        public int getFrequentContactLatestMessageCount() {
            return FREQUENT_CONTACT_LATEST_MESSAGE_COUNT;
        }

        /**
         * Together with needToUpdateDeviceContacts, this matches the condition updateContacts uses
         * to start a load.
         */
        @Override
        protected boolean needToUpdateFrequentContacts() {
            return recentEmailsSize != messageCount;
        }

        @Override
        protected boolean needToUpdateDeviceContacts() {
            return !allContactsLoaded;
        }

        /**
         * A cancelled load clears the loading flag and hides the indicator; the empty view appears
         * only if nothing was ever loaded.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mIsLoadingContact = false;
            updateTaskStatus();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsLoadingContact = true;
            showLoading();
        }

        /**
         * Device contacts replace the list only on the first load. Frequent contacts are replaced
         * only by a non-empty result, so an empty result keeps the earlier ones. The message count
         * is recorded so the same count does not trigger another load, and the adapter re-sorts
         * before redrawing.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            mIsLoadingContact = false;
            if (needToUpdateDeviceContacts()) {
                mContactList.clear();
                mContactList.addAll(contactList);
                allContactsLoaded = true;
            }

            if (frequentContacts != null && frequentContacts.size() > 0) {
                mFrequentContactList.clear();
                mFrequentContactList.addAll(frequentContacts.values());
            }

            recentEmailsSize = messageCount;
            updateTaskStatus();
            if (adapter != null) {
                adapter.sortContacts();
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Shows the empty view only when both lists are empty; otherwise the pending reload flag
         * is cleared.
         */
        private void updateTaskStatus() {
            if (mContactList.size() == 0 && mFrequentContactList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                contactListView.setEmptyView(emptyView);
            } else {
                mNeedUpdateContact = false;
            }
            hideLoading();
        }
    }

    /**
     * Fills the From spinner with alias addresses and selects the default send account, or the
     * active account when no default is set. With no match the first entry stays selected. The
     * local adapter shadows the contact grid adapter field.
     */
    private void initAccounts() {
        Theme theme = ThemeManager.getCurrentTheme(getActivity());
        List<AliasAddress> alias = AccountHelper.getAddresses(getActivity());
        SelectFromSpinnerAdapter adapter = new SelectFromSpinnerAdapter(getActivity(),
                theme.getSpinnerItemComposeBubbleLayout(), alias, theme);

        mSpFrom.setAdapter(adapter);
        Account account = SolnerioApplication.getInstance().getActiveAccount();
        String defaultSendEmail = AppConfigHelper.getDefaultSendAccount(getActivity());
        String curEmail = TextUtils.isEmpty(defaultSendEmail) ? account.getEmail() : defaultSendEmail;
        for (int i = 0; i < alias.size(); i++) {
            if (alias.get(i).alias.equals(curEmail)) {
                mSpFrom.setSelection(i);
                break;
            }
        }
    }
}
