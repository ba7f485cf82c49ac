/*
 * Registers an account with the backend to obtain a push GUID, then stores it and subscribes the
 * account to push. When the backend returns no GUID or the request fails, a hash of the email is
 * used instead and the account is marked as not registered on the server, so push subscription
 * proceeds either way.
 */
package com.solnerio.service.controller;

import android.content.Context;
import android.text.TextUtils;

import com.solnerio.CrashReport;
import com.solnerio.database.DataSource;
import com.solnerio.exception.FailToRegisterBackendException;
import com.solnerio.helper.OAuthHelper;
import com.solnerio.helper.PushHelper;
import com.solnerio.listener.BackendGuidResponseListener;
import com.solnerio.model.Account;
import com.solnerio.util.DebugLogger;

public class WeMailBackendController extends MailServiceComponent {

    public WeMailBackendController(Context c, DataSource ds) {
        super(c, ds);
    }

    public void registerAccount(final Account account) {
        OAuthHelper.registerBackendGuid(account,
                new BackendGuidResponseListener() {

                    @Override
                    public void onSuccess(String email, String guid) {
                        // A null or empty guid counts as unregistered, and the hashed email is
                        // stored as the push GUID.
                        if (TextUtils.isEmpty(guid)) {
                            account.setPushGuid(PushHelper.hashEmail(email));
                            account.setRegisteredOnServer(false);
                        } else {
                            account.setPushGuid(guid);
                            account.setRegisteredOnServer(true);
                        }
                        Context context = getContext();
                        // Both callbacks save the account before subscribing it to push.
                        account.save(context);
                        PushHelper.subscribeAccount(context, email);
                        DebugLogger.d("success");
                    }

                    @Override
                    public void onError(Exception ex) {
                        DebugLogger.d("register fail:" + ex);
                        account.setPushGuid(PushHelper.hashEmail(account
                                .getEmail()));
                        account.setRegisteredOnServer(false);
                        Context context = getContext();
                        account.save(context);
                        PushHelper.subscribeAccount(context, account.getEmail());
                        // Only the failure path reports to the crash reporter, with a new
                        // FailToRegisterBackendException; the original exception only goes to the
                        // debug log.
                        CrashReport
                                .logHandledException(new FailToRegisterBackendException());
                    }
                });
    }
}
