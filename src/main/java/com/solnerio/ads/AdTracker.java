/*
 * Reports the app install and a fixed set of user events to a remote tracking endpoint, keyed by
 * the Google Play advertising ID stored through AppConfigHelper. The call that creates the
 * instance triggers trackInstall, which fetches the advertising ID on a worker thread if none is
 * stored yet and submits the install once an ID exists. submitInstall and submitEvent build a GET
 * URL, pair it with a Callback in a SubmitRequest and run it through a SubmitTask, whose
 * main-thread result handling sets the persisted submitted flag only on success. A failed report
 * can therefore be sent again by a later call.
 */
package com.solnerio.ads;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.solnerio.CrashReport;
import com.solnerio.LogReport;
import com.solnerio.SolnerioApplication;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 该类用来跟踪应用安装数据，也可以用来跟踪事件数据
 */

public class AdTracker {

    private static String TAG="AdTracker";

    /**
     * Created lazily by getInstance and also reached from the fetch thread in fetchAdId.
     */
    private static AdTracker instance;

    private static String INSTALL_URL="http://mobile.lfstmedia.com/android/install";

    private static String EVENT_URL="http://mobile.lfstmedia.com/android/event";

    private static String EVENT_ADD_EMAIL_ACCOUNT="add_email_account";
    private static String EVENT_CLICK_ON_CARDS="click_on_cards";

    private static String EVENT_SYNC_NOW="sync_now";
    private static String EVENT_EMAIL_REPLY_OR_COMPOSE="email_reply_or_compose";

    public static int TYPE_ADD_EMAIL_ACCOUNT=1;
    public static int TYPE_CLICK_ON_CARDS=2;

    public static int TYPE_SYNC_NOW=3;

    public static int TYPE_EMAIL_REPLY_OR_COMPOSE=4;

    /**
     * Indexed directly by the TYPE_ constants, so slot 0 is padding and TYPE_SYNC_NOW (3) maps to
     * sync_now. A type outside 0..4 makes buildEventUrl throw ArrayIndexOutOfBoundsException.
     */
    private static String[] EVENT_NAMES={"", EVENT_ADD_EMAIL_ACCOUNT, EVENT_CLICK_ON_CARDS, EVENT_SYNC_NOW, EVENT_EMAIL_REPLY_OR_COMPOSE};

    /**
     * trackInstall runs only on the call that creates the instance.
     */
    public static AdTracker getInstance(){
        if(null==instance){
            instance=new AdTracker();
            // instance is assigned before trackInstall runs, so when the fetch thread later calls
            // getInstance it gets this same object back and does not enter trackInstall again.
            trackInstall(instance);
        }
        return instance;
    }

    private static void trackInstall(AdTracker adTracker){
        // install ad id 如果没有获取到，那么从Google Play获取
        if(TextUtils.isEmpty(AppConfigHelper.getAdId(SolnerioApplication.getInstance()))){
            // fetchAdId returns as soon as its thread starts, so the check below may still see no
            // ID on first run. In that case the fetch thread submits the install itself after
            // storing the ID.
            adTracker.fetchAdId();
        }
        // 1 获取id成功，并且install还没有提交
        if(!TextUtils.isEmpty(AppConfigHelper.getAdId(SolnerioApplication.getInstance()))&&!AppConfigHelper.isInstallSubmitted(SolnerioApplication.getInstance())){
            // Covers the case where an ID was stored in an earlier run but the install report
            // never succeeded.
            adTracker.submitInstall();
        }
    }

    private void fetchAdId(){

        // 不能放在主线程执行
        new Thread() {
            public void run() {
                try {
                    // Blocks while contacting Google Play services. Any failure here or below is
                    // only printed, which leaves the stored ID empty so a later trackInstall tries
                    // again.
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(SolnerioApplication.getInstance());
                    String advertId = null;
                    try {
                        if(idInfo!=null) {
                            advertId = idInfo.getId();
                            AppConfigHelper.setAdId(SolnerioApplication.getInstance(), advertId);
                            // Submitting from here is needed because trackInstall's own check may
                            // have run before this thread stored the ID.
                            if (!AppConfigHelper.isInstallSubmitted(SolnerioApplication.getInstance())) {
                                AdTracker.getInstance().submitInstall();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        }.start();
    }

    public void submitInstall(){
        final String adId=AppConfigHelper.getAdId(SolnerioApplication.getInstance());
        String adReferrer=AppConfigHelper.getAdReferrer(SolnerioApplication.getInstance());
        String packageName=SolnerioApplication.getInstance().getPackageName();
        final String url=this.buildInstallUrl(adId, packageName, adReferrer);
        // Both conditions are checked here because this public method is also called from the
        // fetch thread. With no ID, or with an install already reported successfully, nothing is
        // sent.
        if(!TextUtils.isEmpty(adId)&&!AppConfigHelper.isInstallSubmitted(SolnerioApplication.getInstance())){
            Callback callback= new Callback() {
                @Override
                public void onSuccess(String content) {
                    // The flag is persisted only after a 2xx response with a non-empty body, so a
                    // failed request leaves it clear.
                    AppConfigHelper.setInstallSubmitted(SolnerioApplication.getInstance());
                    LogReport.i(TAG,"onSuccess:"+url);
                }

                @Override
                public void onFail() {
                    DebugLogger.e("onFail:" + url);
                    LogReport.i(TAG,"onFail:"+url);
                }
            };
            new SubmitTask().execute(new SubmitRequest(url,callback));
        }
    }

    public void submitEvent(final int type){
        Context context=SolnerioApplication.getInstance();
        String adId=AppConfigHelper.getAdId(SolnerioApplication.getInstance());
        String adReferrer=AppConfigHelper.getAdReferrer(SolnerioApplication.getInstance());
        String packageName=SolnerioApplication.getInstance().getPackageName();
        // Each event type has its own persisted flag, so once a type has been reported
        // successfully, later calls for it send nothing. Without an advertising ID the event is
        // dropped, not queued.
        if(!TextUtils.isEmpty(adId)&&!AppConfigHelper.isAdEventSubmitted(SolnerioApplication.getInstance(),type)){
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Build.SERIAL and the Android ID are passed as optional values, and buildEventUrl
            // leaves out either one when it is empty.
            final String url=this.buildEventUrl(adId, packageName, Build.SERIAL, androidId, adReferrer, type);
            Callback callback=new Callback() {
                @Override
                public void onSuccess(String content) {
                    AppConfigHelper.setAdEventSubmitted(SolnerioApplication.getInstance(), type);
                    LogReport.i(TAG,"onSuccess:"+url);
                }

                @Override
                public void onFail() {
                    DebugLogger.e("onFail:"+url);
                    LogReport.i(TAG,"onFail:"+url);
                }
            };

            new SubmitTask().execute(new SubmitRequest(url, callback));
        }
    }

    /**
     * Yields the install endpoint with the query aaid=<id>&package=<package name>.
     * appendQueryParameter percent-encodes each value.
     */
    private String buildInstallUrl(String adId,String packageName,String referrer){
        Uri uri = Uri.parse(
                INSTALL_URL)
                .buildUpon()
                .appendQueryParameter("aaid",adId)
                .appendQueryParameter("package",packageName)
                .build();
        return uri.toString();
    }

    /**
     * Example: type 1 adds event_type=1&event_name=add_email_account after aaid and package.
     * device_id and android_id follow only when they are non-empty.
     */
    private String buildEventUrl(String adId,String packageName,String deviceId,String androidId,String referrer,int type){
        Uri.Builder builder= Uri.parse(
                EVENT_URL)
                .buildUpon()
                .appendQueryParameter("aaid",adId)
                .appendQueryParameter("package",packageName)
                .appendQueryParameter("event_type",String.valueOf(type))
                .appendQueryParameter("event_name",EVENT_NAMES[type]);
        if(!TextUtils.isEmpty(deviceId)) {
            builder.appendQueryParameter("device_id", deviceId);
        }
        if(!TextUtils.isEmpty(androidId)) {
            builder.appendQueryParameter("android_id", androidId);
        }
        Uri uri=builder.build();
        return uri.toString();
    }

    /**
     * Pairs the URL with the callback that SubmitTask invokes on the main thread once the request
     * completes.
     */
    private class SubmitRequest{
        String url;
        Callback callback;
        public SubmitRequest(String url,Callback callback){
            this.url=url;
            this.callback=callback;
        }
    }

    private interface Callback{
        void onSuccess(String content);
        void onFail();
    }

    /**
     * Each instance carries one request, and AsyncTask allows execute only once per object, so
     * both callers create a new task for each submission.
     */
    public class SubmitTask extends AsyncTask<SubmitRequest,Void,String>{

        /**
         * Set in sendRequest on the background thread and read in handleResponse on the main
         * thread. AsyncTask orders these two steps so the value is visible.
         */
        Callback callback;

        @Override
        protected String doInBackground(SubmitRequest... arg0) {
            return sendRequest(arg0);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        protected String sendRequest(SubmitRequest... arg0) {

            HttpClient httpclient = new DefaultHttpClient();

            // Only the first request is used, and both callers pass exactly one.
            SubmitRequest submitRequest=arg0[0];
            callback=submitRequest.callback;

            DebugLogger.d(submitRequest.url);

            HttpGet httpGet = new HttpGet(submitRequest.url);
            // Stays null when any exception is caught or the status is not 2xx, which handleResponse
            // reports as a failure.
            String response = null;

            try {
                HttpResponse httpResponse = httpclient.execute(httpGet);
                HttpEntity entity = httpResponse.getEntity();
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                // A non-2xx status leaves response null, so a 404 goes to onFail even if the
                // server sent a body.
                if (statusCode >= 200 && statusCode < 300) {
                    response = EntityUtils.toString(entity);
                }

            } catch (UnsupportedEncodingException e) {
                CrashReport.logHandledException(e);
                LogUtil.printStackTrace(e);
            } catch (ClientProtocolException e) {
                CrashReport.logHandledException(e);
                LogUtil.printStackTrace(e);
            } catch (IOException e) {
                CrashReport.logHandledException(e);
                LogUtil.printStackTrace(e);
            } catch (Exception e) {
                CrashReport.logHandledException(e);
                LogUtil.printStackTrace(e);
            } finally {
                // A new DefaultHttpClient is created for each request, so its connection manager
                // is shut down here on every path.
                httpclient.getConnectionManager().shutdown();
            }
            return response;
        }

        protected void handleResponse(String response) {
            super.onPostExecute(response);
            // An empty body from a 2xx response is treated the same as a failed request.
            if (!TextUtils.isEmpty(response)) {
                try {
                    callback.onSuccess(response);
                    DebugLogger.d("AdTracker submit success");
                } catch (Exception e) {
                    CrashReport.logHandledException(e);
                    LogUtil.printStackTrace(e);
                    // If onSuccess throws, onFail also runs, so the submitted flag may or may not
                    // have been written, depending on where it threw.
                    callback.onFail();
                }
            }else{
                callback.onFail();
            }
        }
    }

}
