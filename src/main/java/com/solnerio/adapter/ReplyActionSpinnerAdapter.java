/*
 * Supplies the labels of a reply-action spinner and maps those labels to and from
 * ConvThreadActivity.Action values. The closed spinner uses ArrayAdapter's default view in a bold
 * font. Dropdown rows use a dedicated layout styled from the Theme passed in.
 */
package com.solnerio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnerio.activity.ConvThreadActivity;
import com.solnerio.activity.ConvThreadActivity.Action;
import com.solnerio.theme.Theme;
import com.solnerio.util.TextUtil;
import com.wemail.R;

public class ReplyActionSpinnerAdapter extends ArrayAdapter<String> {

    private Theme mTheme;

    public ReplyActionSpinnerAdapter(Context context, int resource,
            String[] objects, Theme theme) {
        super(context, resource, objects);
        mTheme = theme;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The resource layout must have a TextView as its root, or this cast fails.
        TextView view = (TextView) super.getView(position, convertView, parent);
        TextUtil.setRobotoBold(view);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Inflate if needed
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(
                    R.layout.spinner_dropdown_item_reply_action, parent, false);
            // The row background is set only when the row is inflated; the text styling below is
            // reapplied on every call.
            convertView.findViewById(R.id.reply_action_row).setBackgroundResource(
                    mTheme.getFromSpinnerRowBackground());
        }
        TextView view = (TextView) convertView.findViewById(android.R.id.text1);
        TextUtil.setRobotoRegular(view);
        view.setTextColor(mTheme.getHeaderTextColor());
        view.setBackgroundResource(mTheme.getFromSpinnerRowBackground());
        view.setText(getItem(position));
        return convertView;
    }

    /**
     * REPLY and any action other than REPLY_ALL or FORWARD map to the reply label.
     */
    public static String getString(Context context, ConvThreadActivity.Action action) {
        String actionStr = context.getString(R.string.reply);
        if (action.equals(Action.REPLY_ALL)) {
            actionStr = context.getString(R.string.reply_all);
        } else if (action.equals(Action.FORWARD)) {
            actionStr = context.getString(R.string.forward);
        }
        return actionStr;
    }

    /**
     * Matches the label against the localized strings from this context, so any label that matches
     * neither, including null, gives REPLY.
     */
    public static ConvThreadActivity.Action getReplyAction(Context context, String label) {
        Action action = Action.REPLY;

        if (context.getString(R.string.reply_all).equals(label)) {
            action = Action.REPLY_ALL;
        } else if (context.getString(R.string.forward).equals(label)) {
            action = Action.FORWARD;
        }

        return action;
    }
}
