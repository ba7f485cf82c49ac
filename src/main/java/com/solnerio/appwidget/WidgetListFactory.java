/*
 * Supplies the card rows of one widget's list. The constructor reads the widget id, unified flag,
 * folder and account from the launching intent and builds the matching state and card builder.
 * onCreate registers for reload broadcasts and starts the first load. Each load runs on a
 * background thread that queries and parses through a CardDataLoader, swaps the results into the
 * shared cards list under its lock, then broadcasts a reload. getCount and getViewAt read that
 * list under the same lock, and onReceive reloads or clears it when a broadcast names this widget.
 */
package com.solnerio.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.solnerio.CrashReport;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.fragment.groupcard.state.UnifiedInboxState;
import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;
import com.solnerio.model.cards.CardGroupInfo;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * In this class, we will load cards base on GroupCardState
 *
 */
public class WidgetListFactory extends BroadcastReceiver implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Shared by the loader threads and the list callbacks. Every access synchronizes on this
     * object, so it must not be reassigned.
     */
    private List<CardGroupInfo> cards = new ArrayList<CardGroupInfo>();
    private GroupCardState state;
    private Context context;
    private int widgetId;
    private boolean unified = false;
    private String accountEmail;
    /**
     * Stays the inbox when the intent carries no folder or an empty one.
     */
    private String folder = MailFolderConst.WEMAIL_INBOX;
    /**
     * Stays null, like state, when a non-unified widget's account is not found. getViewAt then
     * falls back to the loading view, and createLoader returns null.
     */
    private WidgetCardBuilder cardBuilder;
    public WidgetListFactory(Context context, Intent intent) {
        this.context = context;
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        unified = intent.getBooleanExtra("com.solnerio.appwidget.EXTRA_IS_UNIFIED", false);
        String folder = intent.getStringExtra("com.solnerio.appwidget.EXTRA_FOLDER");
        if(!TextUtils.isEmpty(folder)) {
        	this.folder = folder;
        }
        if(unified) {
            DebugLogger.d("new ListRemoteViewsFactory!!! - isUnified");
            state = new UnifiedInboxState(this.context, "widget");
            ((UnifiedInboxState) state).init(this.folder, false);
            cardBuilder = new UnifiedCardBuilder(this.context, widgetId, (UnifiedInboxState)state);
        } else {
            accountEmail = intent.getStringExtra("com.solnerio.appwidget.EXTRA_ACC_EMAIL");
            DebugLogger.d("new ListRemoteViewsFactory!!! - accEmail: " + accountEmail);
            Account account = AccountHelper.getAccount(this.context, accountEmail);
            if(account != null) {
                state = new AccountFolderState(this.context, "widget");
                ((AccountFolderState) state).init(account, this.folder, false);
                cardBuilder = new AccountWidgetBundler(this.context, widgetId, (AccountFolderState)state);
            }
        }
    }

    @Override
    public void onCreate() {
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // factory.
        context.registerReceiver(this, new IntentFilter("com.solnerio.appwidget.ListRemoteViewsFactory.RELOAD_INTENT"));
        refreshCards();
    }
    private CardDataLoader createLoader() {
        // There is no loader when the state was never built, and the casts match the state type
        // chosen in the constructor.
        return state == null ?
                null :
                unified ?
                        (new UnifiedCardDataLoader((UnifiedInboxState)state, context))
                        : (new AccountCardGroupLoader((AccountFolderState)state, context));
    }
    /**
     * The first load runs only when there is something to show: at least one account for unified
     * widgets, or this widget's account for the others. Otherwise the list is emptied.
     */
    private void refreshCards() {
        if(unified) {
            int accCount = AccountHelper.getAccountCount(context);
            if(accCount != 0){
                loadCardsAsync();
            } else {
                clearCards();
            }
        } else {
            Account acc = AccountHelper.getAccount(context, accountEmail);
            if(acc != null) {
                loadCardsAsync();
            } else {
                clearCards();
            }
        }
    }
    private void loadCardsAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loader is created on the worker thread, so both the query and the parsing
                // stay off the caller's thread.
                CardDataLoader loader = createLoader();
                if(loader != null) {
                    Cursor cursor = loader.queryCursor();
                    try {
                        List<CardGroupInfo> cards = loader.parseCards(cursor);
                        // Clearing and refilling inside one lock keeps getCount and getViewAt from
                        // seeing a half-replaced list.
                        synchronized (WidgetListFactory.this.cards) {
                            WidgetListFactory.this.cards.clear();
                            WidgetListFactory.this.cards.addAll(cards);
                        }
                        // Sent only after a successful parse. On failure the exception is reported
                        // and the previous cards stay.
                        WidgetRefreshHelper.sendReloadBroadcast(WidgetListFactory.this.context,
                                unified, accountEmail);
                    } catch (Exception e) {
                        CrashReport.logHandledException(e);
                        LogUtil.printStackTrace(e);
                    } finally {
                        cursor.close();
                    }
                }
            }
        }).start();
    }
    private void clearCards() {
        synchronized (cards) {
            cards.clear();
        }
    }
    /**
     * Empty, because loading is driven by onCreate and onReceive.
     */
    @Override
    public void onDataSetChanged() {

    }

    @Override
    public void onDestroy() {
        context.unregisterReceiver(this);
    }

    @Override
    public int getCount() {
        synchronized (cards) {
            return cards != null ? cards.size() : 0;
        }
    }

    @Override
    public RemoteViews getViewAt(int i) {
        RemoteViews ret;
        synchronized (cards) {
            // Out-of-range indexes and a missing builder yield getLoadingView(), which returns
            // null.
            if(i < cards.size() && cardBuilder != null) {
            	ret = cardBuilder.buildView(cards.get(i));
            } else {
                DebugLogger.d("getLoadingView!!!" + (i >= cards.size()?" - index out of bound":""));
                ret = getLoadingView();
            }
        }
        return ret;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the platform use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, consistent with hasStableIds returning false.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int appWidgetId = intent.getIntExtra("com.solnerio.appwidget.EXTRA_WIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID);
        DebugLogger.d("received reload request!!! - appWidgetId: " + appWidgetId + ", this.hashCode(): " + this.hashCode());
        // Every factory registered for the action receives each reload broadcast, so only a
        // matching widget id acts: factories for ids 7 and 9 both get an intent with id 7, and
        // only the first one handles it.
        if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && appWidgetId == widgetId) {

            if(unified) {
                // Unified widgets clear only when shouldClearCards says so, which it does not
                // here. Account widgets clear once their email is gone from the database.
                if(shouldClearCards()) {
                    clearCards();
                    return;
                }
                loadCardsAsync();
            } else {
                if(isEmailMissing(context, accountEmail)) {
                    clearCards();
                    return;
                }
                loadCardsAsync();
            }
        }
    }

    /**
     * Check given email doesn't exist in database
     * @param email: checked email account
     */
    public boolean isEmailMissing(Context context, String email) {
        return !AccountHelper.checkIsEmailExist(context, email);
    }

    /**
     * This method will be called at refresh event.
     * If body returns true, ListView will be cleared
     * else, ListView will be keep current cards and wait for new cards coming
     * by default, it return false, and cards will be keep.
     */
    public boolean shouldClearCards() {
        return false;
    }
}
