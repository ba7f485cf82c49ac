/*
 * Holds a context, a DataSource built from it, and a status TextView, all set together by attach.
 * refreshTask records the current time in lastRunTime and then calls onTick, whose body is empty,
 * as is stop's. The Handler is created when the object is built, so that thread needs a Looper.
 */
package com.solnerio.sync;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import com.solnerio.database.DataSource;
import com.solnerio.util.TimeUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThrottledRefresher{
    private Context context;
    private DataSource dataSource;
    private TextView statusView;
    private static long minIntervalMs = 200;

    private String lastKey = null;

    Runnable refreshTask = new Runnable() {
        @Override
        public void run(){
            lastRunTime = TimeUtil.now();
            onTick(context);
        }
    };
    private boolean busy  = false;

    private Handler handler = new Handler();

    private long lastRunTime = 0;

    public void onTick(Context context){

    }

    public void stop(){

    }

    /**
     * A new DataSource is created from the given context on every call.
     */
    public void attach(Context context, TextView statusView){
        this.context = context;
        this.dataSource = new DataSource(this.context);
        this.statusView = statusView;
    }

    ExecutorService executor = Executors.newSingleThreadExecutor();

}
