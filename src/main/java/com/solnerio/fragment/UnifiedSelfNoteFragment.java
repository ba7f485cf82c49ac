/*
 * Shows self notes from all accounts in one list. A background task re-reads the account list,
 * loads inbox self notes with their group ids, marks their threads seen and refills the list.
 * Broadcast handlers reload only when an event's group id is among those last loaded. Older mail
 * is requested per account through MailServiceHelper. Completion broadcasts update two per-account
 * maps, loading and no-more-messages, which decide whether the footer shows loading, load more, or
 * is hidden. At most one load task runs at a time, and calls made during a run collapse into one
 * follow-up load.
 */
package com.solnerio.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.solnerio.activity.BaseActivity;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.helper.AccountHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.mail2.MessageSeenHelper;
import com.solnerio.model.Account;
import com.solnerio.model.MessageThread;
import com.solnerio.model.SolnerioMessage;
import com.solnerio.util.DebugLogger;
import com.wemail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class UnifiedSelfNoteFragment extends BaseSelfNoteFragment implements View.OnClickListener {

    /**
     * Replaced by every background load, so the paging requests and the per-account checks always
     * see the accounts read by the most recent load.
     */
    private ArrayList<Account> mAccounts;
    /**
     * Group ids returned by the last load. Until the first load finishes this is null, and the
     * broadcast handlers do nothing.
     */
    private ArrayList<Long> mGroupIds;
    /**
     * The load started last. Its status decides whether loadSelfNote starts a task or only sets
     * mReloadPending.
     */
    private AsyncTask<Void,Void,List<SolnerioMessage>> lastTask = null;

    private boolean mIsLoading = false;
    /**
     * Several loadSelfNote calls during one run leave just this flag set, so exactly one extra
     * load follows that run.
     */
    private boolean mReloadPending = false;
    /**
     * Both maps are keyed by account email. An account with no entry counts as false in each map.
     */
    private Map<String,Boolean> mIsNoMoreMessageMap = new HashMap<String,Boolean>();
    private Map<String,Boolean> mIsLoadingMap = new HashMap<String,Boolean>();

    public static UnifiedSelfNoteFragment newInstance() {
        UnifiedSelfNoteFragment fragment = new UnifiedSelfNoteFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The folder that every load in loadSelfNote passes to the data source.
        mLocalFolder = MailFolderConst.WEMAIL_INBOX;
        super.onActivityCreated(savedInstanceState);
        // Rows come from several accounts, so each row shows which account it belongs to.
        mAdapter.setShowAccountIndicator(true);
    }

    @Override
    public void onPause() {
        lastTask.cancel(true);
        // Load results are not received while paused, so no account stays marked as loading.
        mIsLoadingMap.clear();
        super.onPause();
    }

    @Override
    protected void onMailDeleted(Intent intent) {
        // A missing extra gives -1, which triggers a reload only if -1 is among the loaded group
        // ids.
        long groupId = intent.getLongExtra("group_id", -1);
        updateListIfBelongToMyGroup(groupId);
    }

    @Override
    protected void onMailSent(Intent intent) {
        long groupId = intent.getLongExtra("group_id", -1);
        updateListIfBelongToMyGroup(groupId);
    }

    @Override
    protected void onSendMailFail(Intent intent) {
        long groupId = intent.getLongExtra("group_id", -1);
        updateListIfBelongToMyGroup(groupId);
    }

    @Override
    protected void onMailContentFetched(Intent intent) {
        long groupId = intent.getLongExtra("group_id", -1);
        updateListIfBelongToMyGroup(groupId);
    }

    @Override
    protected void onMailReceived(Intent intent) {
        long groupId = intent.getLongExtra("group_id", -1);
        updateListIfBelongToMyGroup(groupId);
    }

    @Override
    protected void onAccountChanged(Intent intent) {
        // Reloads unconditionally, because each load re-reads the account list.
        loadSelfNote();
    }

    @Override
    protected void onLoadOldMailComplete(Intent intent) {
        String account = intent.getStringExtra("account");
        intent.getIntExtra("request_code",-1);
        int status = intent.getIntExtra("status",-1);
        int amount = intent.getIntExtra("amount",-1);
        DebugLogger.d("onLoadOldMailComplete intent received");
        DebugLogger.d("amount = " + amount);
        // Status 0 shows load more only when no account is still loading. Status 1 shows the
        // spinner only while some account is loading. Status 2 records that one account has
        // finished.
        switch (status){
            case 0:
                mIsLoading = isHavingAccountLoading();
                if(!mIsLoading){
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    showLoadMore();
                }
                break;

            case 1:
                mIsLoading = isHavingAccountLoading();
                if(mIsLoading){
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    showLoading();
                }
                break;

            case 2:
                // Cleared first so the checks below only see the accounts still loading. For
                // example, with accounts A and B, if A reports amount 0 while B has no entry yet,
                // A is marked exhausted but isAllAccountsNoMoreMessage stays false, so the footer
                // is left alone.
                setAccountIsLoading(account, false);
                mIsLoading = isHavingAccountLoading();
                if(amount==0){
                    DebugLogger.d("amount = 0");
                    setAccountNoMoreMessage(account,true);
                    if(isAllAccountsNoMoreMessage()){
                        DebugLogger.d("allAccountNoMore");
                        hideLoading();
                        hideLoadMore();
                        mIsNoMoreMessage = true;
                        if(mAdapter.getCount()==0){
                            // getResources needs an attached fragment, so the empty-list
                            // background is only set while the fragment is added.
                            if(isAdded()){
                                mLoadMoreView.setVisibility(View.GONE);
                                mNoteList.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_empty_self_note));
                            }
                        }
                        mLoadMoreView.setVisibility(View.GONE);
                    }

                }else {

                    // A nonzero amount means new mail was stored. If another account is still
                    // loading, the footer only offers load more; otherwise a full reload picks up
                    // the new mail.
                    if(isAdded()) {
                        mNoteList.setBackgroundColor(getResources().getColor(R.color.bg_self_note_list));
                    }
                    mIsLoading = isHavingAccountLoading();
                    if(mIsLoading){
                        mLoadMoreView.setVisibility(View.VISIBLE);
                        showLoadMore();
                    }else{
                        loadSelfNote();
                    }
                }
                mIsLoading = isHavingAccountLoading();
                break;

            default:
                break;
        }
    }

    /**
     * A null list means no load has finished yet, so nothing is reloaded.
     */
    private void updateListIfBelongToMyGroup(long groupId) {
        if (mGroupIds != null ) {
            if(mGroupIds.contains(groupId)) {
                loadSelfNote();
            }
        }
    }


    @Override
    protected void loadSelfNote() {
        // Filled on the background thread with the ids of messages whose isCompleteFetch is false.
        final ArrayList<Long> fetchIds = new ArrayList<>();
        // A request made while a load is running is deferred, and one reload runs after the load
        // in flight finishes.
        if (lastTask != null && lastTask.getStatus() == AsyncTask.Status.RUNNING){
            mReloadPending = true;
        }
        // A task is started when there is none or the last one is no longer running. The pending
        // flag is cleared because this load covers any deferred request.
        if (lastTask == null || lastTask.getStatus() != AsyncTask.Status.RUNNING){
            mReloadPending = false;
            AsyncTask<Void,Void,List<SolnerioMessage>> task = new AsyncTask<Void,Void,List<SolnerioMessage>>(){


                @Override
                protected void onPreExecute() {
                }

                @Override
                protected List<SolnerioMessage> doInBackground(Void... params) {
                    // Time 0 ms, the epoch, is passed as the date argument to
                    // loadUnifiedSelfNotes.
                    Date date = new Date(0);
                    List<SolnerioMessage> messages = new ArrayList<>();
                    mAccounts = new ArrayList<Account>(Arrays.asList(AccountHelper.getAccounts(getActivity())));

                    // The call fills messages and returns a primitive long array of group ids.
                    // Boxing it to Long lets mGroupIds.contains(long) match through autoboxing.
                    Long[] groupIds = ArrayUtils.toObject(mDataSource.loadUnifiedSelfNotes(
                            mAccounts, mLocalFolder, messages, date.getTime(), true));
                    mGroupIds = new ArrayList<Long>(Arrays.asList(groupIds));
                    // Threads are marked seen on the background thread, before the result reaches
                    // the UI.
                    markSeen(messages);
                    for (SolnerioMessage m : messages) {
                        if (!m.isCompleteFetch()) {
                            fetchIds.add(m.getId());
                        }
                    }

                    return messages;
                }

                @Override
                protected void onPostExecute(List<SolnerioMessage> result) {
                    // The reverse of SolnerioMessage's natural order, so the highest-ordered
                    // message comes first.
                    Collections.sort(result, Collections.reverseOrder());
                    mMessages.clear();
                    mMessages.addAll(result);
                    // A non-empty result hides the loading background and shows the load-more
                    // footer.
                    if(mMessages.size()>0){
                        showLoadingBackground(false);
                        mLoadMoreView.setVisibility(View.VISIBLE);
                        showLoadMore();
                    }
                    DebugLogger.d("mMessages count = "+mMessages.size());
                    mAdapter.notifyDataSetChanged();
                    GATrackerManager.sendStats(getActivity(), "selfnote_count", null, (long) mAdapter.getCount());
                    if(mMessages.size()==0 && !mIsNoMoreMessage){
                        onLoadMoreButtonClicked();
                    }

                    if(isShowingFooter()){
                        onLoadMoreButtonClicked();
                    }

                    // lastTask is cleared first because AsyncTask still reports RUNNING inside
                    // onPostExecute. Without this, the recursive call would only set the flag
                    // again and no reload would run.
                    if(mReloadPending){
                        mReloadPending = false;
                        lastTask = null;
                        loadSelfNote();
                    }
                }
            };
            task.execute();
            lastTask = task;
        }

    }

    /**
     * For each account, collects the thread ids of its messages by matching message account to
     * account email. The HashSet drops duplicates, so each thread is looked up once.
     * setThreadsSeen runs once per account, with an empty array if the account has no messages.
     */
    private void markSeen(List<SolnerioMessage> messages) {
        if (mAccounts != null && !mAccounts.isEmpty()) {
            for (Account a : mAccounts) {
                HashSet<Long> threadIds = new HashSet<>();
                for (SolnerioMessage m : messages) {
                    if (m.getAccount().equals(a.getEmail())) {
                        threadIds.add(m.getThreadId());
                    }
                }

                MessageThread[] threads = new MessageThread[threadIds.size()];
                int i = 0;
                for (Long id : threadIds) {
                    threads[i] = mDataSource.getThreadByThreadId(id);
                    i++;
                }

                MessageSeenHelper.setThreadsSeen(getActivity(), mDataSource, a.getEmail(), threads, true);
            }
        }
    }

    @Override
    protected void onLoadMoreButtonClicked() {
        // Ignored while any account is loading or once every account is exhausted, so repeated
        // clicks do not stack requests.
        if(!isHavingAccountLoading() && !isAllAccountsNoMoreMessage()){
            showLoading();
            requestLoadOldMail(50);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.load_more_btn || id == R.id.load_more_wrapper || id == R.id.load_more_text) {
            onLoadMoreButtonClicked();
            ((BaseActivity)getActivity()).hideKeyboard(v);
        }
    }
    /**
     * Every account is marked loading before its request is sent. Each account's completion then
     * arrives as a status-2 broadcast that clears its own flag.
     */
    private void requestLoadOldMail(int amount) {
        if(mAccounts!=null && mAccounts.size()>0){
            mIsLoading = true;
            for(Account a:mAccounts){
                setAccountIsLoading(a.getEmail(), true);
                MailServiceHelper.loadMailByContact(getActivity(),mDataSource,a.getEmail(),a.getEmail(),amount,getRequestCode(a));
            }
        }
    }
    private int getRequestCode(Account a){
        // The email's hashCode plus 1000, wrapping on int overflow.
        return a.getEmail().hashCode()+1000;
    }
    private void setAccountIsLoading(String account,boolean isLoading){
        mIsLoadingMap.put(account,isLoading);
    }
    private boolean isHavingAccountLoading(){
        for(Account a:mAccounts){
            Boolean isLoading = mIsLoadingMap.get(a.getEmail());
            if(isLoading!=null && isLoading){
                return true;
            }
        }
        return false;
    }
    private void setAccountNoMoreMessage(String accountEmail,boolean noMoreMessage) {
        mIsNoMoreMessageMap.put(accountEmail,noMoreMessage);
    }
    /**
     * An account without an entry counts as not exhausted. With an empty account list this returns
     * true.
     */
    private boolean isAllAccountsNoMoreMessage() {
        for(Account a:mAccounts){
            Boolean isNoMore = mIsNoMoreMessageMap.get(a.getEmail());
            if(isNoMore==null || isNoMore==false){
                return false;
            }
        }
        return true;
    }



}
