package com.solnerio.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.solnerio.util.TextUtil;

/**
 * ProgressDialog whose message is set in Roboto Regular.
 */
public class RobotoProgressDialog extends ProgressDialog {

    public RobotoProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // android.R.id.message is the message view of the framework's progress dialog layout.
        TextUtil.setRobotoRegular((TextView) findViewById(android.R.id.message));
    }
}
