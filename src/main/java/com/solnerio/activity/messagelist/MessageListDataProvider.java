/*
 * Gives message list code a MessageListCache, the Member passed as memberMe, an Account, string
 * lookup by resource id and an Activity.
 */
package com.solnerio.activity.messagelist;

import android.app.Activity;

import com.solnerio.model.Account;
import com.solnerio.model.Member;

public interface MessageListDataProvider {

    public MessageListCache getCache();

    public Member getMemberMe();

    public Account getAccount();

    public String getString(int resId);

    public Activity getActivity();
}
