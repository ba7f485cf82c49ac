package com.solnerio.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.solnerio.helper.AccountHelper;
import com.solnerio.model.Account;
import com.solnerio.util.AccountIndicatorUtil;

/**
 * Dialog preference that shows the account colours (AccountIndicatorUtil.COLORS) in a grid, the
 * account's current colour ringed. Tapping a colour hands its position, as text, to the change
 * listener; if accepted, the colour is stored on the account and in the indicator colour cache, and
 * the dialog closes. The value lives in the account, not in SharedPreferences.
 */
public class AccountColorSelectionPreference extends DialogPreference {

    private static final int NUM_COLUMNS = 4;

    private Context context;
    private String email;

    public AccountColorSelectionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        setPersistent(false);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    protected View onCreateDialogView() {
        GridView colorGrid = new GridView(context);
        int padding = dpToPx(16);
        colorGrid.setPadding(padding, padding, padding, padding);
        colorGrid.setNumColumns(NUM_COLUMNS);
        colorGrid.setVerticalSpacing(padding);
        colorGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        colorGrid.setAdapter(new ColorAdapter(AccountIndicatorUtil.getColor(email)));
        colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (callChangeListener(String.valueOf(position))) {
                    int color = AccountIndicatorUtil.COLORS[position];
                    Account account = AccountHelper.getAccount(context, email);
                    account.setColor(color);
                    account.save(context);
                    AccountIndicatorUtil.updateColor(email, color);
                }
                // The dialog is dismissed directly because the positive button is removed in
                // onPrepareDialogBuilder.
                getDialog().dismiss();
            }
        });
        return colorGrid;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        builder.setPositiveButton(null, null);
    }

    private int dpToPx(int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * One round swatch per colour; the swatch of the current colour gets a dark ring.
     */
    private class ColorAdapter extends BaseAdapter {

        int currentColor;

        ColorAdapter(int currentColor) {
            this.currentColor = currentColor;
        }

        @Override
        public int getCount() {
            return AccountIndicatorUtil.COLORS.length;
        }

        @Override
        public Integer getItem(int position) {
            return AccountIndicatorUtil.COLORS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView swatch = (ImageView) convertView;
            if (swatch == null) {
                swatch = new ImageView(context);
                int size = dpToPx(48);
                swatch.setLayoutParams(new AbsListView.LayoutParams(size, size));
            }
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(AccountIndicatorUtil.COLORS[position]);
            if (AccountIndicatorUtil.COLORS[position] == currentColor) {
                drawable.setStroke(dpToPx(3), Color.DKGRAY);
            }
            swatch.setImageDrawable(drawable);
            return swatch;
        }
    }
}
