/*
 * Shows one message in the conversation screen instead of a whole thread, with the message id
 * taken from the intent. prepareActionBar loads the message, builds the reply-all member sets and
 * takes the subject, and loadMessages then offers that message as a one-item list. Thread-level
 * parts such as bottom buttons, forwarding, per-message actions and menu items are turned off, and
 * the message always counts as online. Marking it seen or unseen runs on a background AsyncTask.
 */
package com.solnerio.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.solnerio.mail2.MessageSeenHelper;
import com.solnerio.model.Member;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.wemail.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ConvMessageActivity extends ConvThreadActivity {

    /**
     * -1 means no id was given; the seen/unseen tasks and messagesInvalid treat any value not
     * above 0 as absent.
     */
    private long mMessageId = -1;
    private SolnerioMessage mMessage;

    private String[] keywords = null;

    @Override
    protected List<SolnerioMessage> loadMessages() {
        List<SolnerioMessage> messages = new ArrayList<>();
        if (mMessage != null) {
            messages.add(mMessage);
        }
        return messages;
    }

    private SolnerioMessage loadMessage() {
        // The last argument is true, and the message is always looked up within the current
        // account's email.
        return mDataSource.loadMessage(mAccount.getEmail(), mMessageId, true);
    }

    @Override
    protected void initVariableFromIntent() {
        super.initVariableFromIntent();
        Intent intent = getIntent();
        if (intent != null) {
            mMessageId = intent.getLongExtra("scroll_to_message_id", -1);
            DebugLogger.d("m:" + mMessageId);

            keywords = intent.getStringArrayExtra("search_keywords");
        }
    }

    @Override
    protected boolean messagesInvalid() {
        // A positive message id keeps the screen valid even when the superclass check alone would
        // call it invalid.
        return super.messagesInvalid() && mMessageId <= 0;
    }

    @Override
    protected void prepareActionBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        mMessage = loadMessage();
        if (mMessage != null) {
            // The sender and every To, Cc and Bcc member are gathered into one set, so reply-all
            // reaches everyone on the message.
            mAllMembers = new HashSet<Member>();
            // reply to all includes reply to sender
            if (mMessage.getFrom() != null)
                mAllMembers.add(mMessage.getFrom());
            if (mMessage.getTo() != null) {
                for (Member member : mMessage.getTo()) {
                    mAllMembers.add(member);
                }
            }
            if (mMessage.getCc() != null) {
                for (Member member : mMessage.getCc()) {
                    mAllMembers.add(member);
                }
            }
            if (mMessage.getBcc() != null) {
                for (Member member : mMessage.getBcc()) {
                    mAllMembers.add(member);
                }
            }
            mAllMembersWithoutMe = new HashSet<Member>(mAllMembers);
            // Removing the user's own member keeps reply-all from addressing the user.
            mAllMembersWithoutMe.remove(mMemberMe);

            subject = mMessage.getSubject();

        } else {
            // On failure mMessage stays null, so loadMessages yields an empty list and the member
            // sets and subject are not set here.
            DebugLogger.e("m:" + mMessageId + " is invalid");
        }
    }

    @Override
    protected void showBottomActionButtons() {
        // do nothing
    }

    @Override
    protected void hideMenuDependOnLocalFolder() {
        hideAllMenuItem();
    }

    @Override
    protected void updateForwardMenuItem() {
        // not support
    }

    @Override
    protected void showHtmlViewer(SolnerioMessage forwardMessage) {
        // Always uses request code 102 and passes true for this single message.
        goToHtmlViewer(forwardMessage, REQUEST_CODE_SHOW_HTML_VIEWER, true);
    }

    @Override
    protected boolean isOnlineMessage(SolnerioMessage msg) {
        return true;
    }

    @Override
    protected String[] getSearchKeywords() {
        return this.keywords;
    }

    @Override
    protected ArrayList<String> getMessageActions(final SolnerioMessage item) {
        return new ArrayList<String>();
    }

    @Override
    protected void asyncMarkUnseen() {
        // The data-source update runs off the main thread; an id not above 0 makes the task a
        // no-op.
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (mMessageId > 0) {
                    markUnseenMessages();
                }
                return null;
            }
        };
        task.execute();

    }

    @Override
    protected void asyncMarkSeen() {
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (mMessageId > 0) {
                    markSeenMessages();
                }
                return null;
            }
        };
        task.execute();

    }

    private void markSeenMessages() {
        // Marks the message seen for the current account; markUnseenMessages makes the same call
        // with false.
        MessageSeenHelper.setMessageSeen(this, mDataSource, this.mAccount.getEmail(), mMessageId, true);
    }

    private void markUnseenMessages() {
        MessageSeenHelper.setMessageSeen(this, mDataSource, this.mAccount.getEmail(), mMessageId, false);
    }
}
