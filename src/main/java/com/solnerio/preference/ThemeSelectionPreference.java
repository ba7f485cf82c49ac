/*
 * A dialog preference that shows the app's themes as a grid of thumbnails, some marked locked.
 * Tapping a theme that is not locked, or any theme once stats are enabled, stores its theme id
 * through AppConfigHelper, persists its grid position as a string and dismisses the dialog;
 * onDialogClosed then reports that position to the change listener. Tapping a locked theme while
 * stats are off opens an unlock dialog whose positive button starts the stats sharing screen.
 * refreshThemes makes the adapter re-read the stats state so the lock badges update.
 */
package com.solnerio.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerio.activity.StatShareActivity;
import com.solnerio.helper.AppConfigHelper;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.DebugLogger;
import com.wemail.R;

public class ThemeSelectionPreference extends DialogPreference {

    private Context context;
    private ThemeItem[] themes;
    GridView themeGrid;

    private String selectedValue;

    public ThemeSelectionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        setDialogLayoutResource(R.layout.theme_selection_dialog);
        setPersistent(false);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        themeGrid = ((GridView)view.findViewById(R.id.theme_container));

        // Items are built in the order returned by getThemes, so grid position i in the click
        // listener maps back to themes[i].
        final Theme[] themes = ThemeManager.getThemes();
        this.themes = new ThemeItem[themes.length];
        for (int i = 0, count = themes.length; i < count; i++) {
            this.themes[i] = new ThemeItem(context.getString(themes[i].getAccentColorRes()),
                    themes[i].getCardColorRes(), ThemeManager.isThemeLocked(themes[i]));
        }

        ThemeAdapter adapter = new ThemeAdapter(context, R.layout.theme_selection_cell, this.themes);
        themeGrid.setAdapter(adapter);
        themeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Lock and stats state are checked again at click time, independent of the
                // adapter's cached unlock flag.
                if (ThemeManager.isThemeLocked(themes[i]) && !ThemeManager.isStatsEnabled(context)){
                    createUnlockDialog().show();
                } else {
                    int selectedTheme = themes[i].getThemeId();
                    AppConfigHelper.setTheme(context, selectedTheme);

                    // The persisted and reported value is the grid position, not the theme id.
                    selectedValue = String.valueOf(i);
                    persistString(selectedValue);
                    // Dismissing without a button still runs onDialogClosed, which reports the
                    // pick based on selectedValue rather than on positiveResult.
                    getDialog().dismiss();
                }
            }
        });
    }

    /**
     * Does nothing when the grid was never bound or holds a different adapter.
     */
    public void refreshThemes(){
        // just notify the adapter
        if (themeGrid != null && themeGrid.getAdapter() != null && themeGrid.getAdapter() instanceof ThemeAdapter){
            ((ThemeAdapter) themeGrid.getAdapter()).notifyDataSetChanged();
        }
    }

    private AlertDialog createUnlockDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.unlock_theme_hint).setTitle(R.string.theme_locked);

        builder.setPositiveButton(R.string.unlock, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openShareStats();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        AlertDialog dialog = builder.create();
        return dialog;
    }

    private void openShareStats(){
        // Records that the share prompt was shown before the sharing screen is launched.
        AppConfigHelper.setShareStatsPrompted(context, true);
        Intent shareIntent = new Intent(context, StatShareActivity.class);
        shareIntent.putExtra("com.solnerio.extra.string.show_finish_toast", true);
        shareIntent.putExtra("com.solnerio.extra.boolean.share", true);
        shareIntent.putExtra("com.solnerio.extra.boolean.isFromSetting", true);
        context.startActivity(shareIntent);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Removes the positive button, since a pick is made by tapping a cell.
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Only a pick made in this dialog is reported; the value is cleared once reported.
        if (!TextUtils.isEmpty(selectedValue)) {
            callChangeListener(selectedValue);
            selectedValue = null;
        }
    }

    static class ThemeViewHolder {
        ImageView thumbnail;
        TextView nameView;
        View lockIndicator;
    }

    private class ThemeItem {
        String title;
        int thumbnailRes;
        boolean locked;

        public ThemeItem(String title, int thumbnailRes, boolean locked) {
            this.title = title;
            this.thumbnailRes = thumbnailRes;
            this.locked = locked;
        }
    }

    private class ThemeAdapter extends ArrayAdapter<ThemeItem> {

        ThemeItem[] themes;
        int itemLayout;

        /**
         * Stats state cached at construction and re-read on each notifyDataSetChanged; a lock
         * badge shows only for a locked item while this is false.
         */
        boolean unlocked;

        public ThemeAdapter(Context context, int textViewResourceId, ThemeItem[] themes) {
            super(context, textViewResourceId, themes);
            this.themes = themes;
            this.itemLayout = textViewResourceId;

            this.unlocked = ThemeManager.isStatsEnabled(ThemeSelectionPreference.this.context);
        }

        @Override
        public void notifyDataSetChanged() {
            DebugLogger.d("ThemeAdapter notifyDataSetChanged!!!");
            this.unlocked = ThemeManager.isStatsEnabled(ThemeSelectionPreference.this.context);
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThemeViewHolder holder = null;

            // New cells get a holder stored in the view's tag; recycled cells reuse it and skip
            // the view lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(ThemeSelectionPreference.this.context)
                        .inflate(itemLayout, parent, false);

                holder = new ThemeViewHolder();
                holder.thumbnail = ((ImageView) convertView.findViewById(R.id.thumbnail));
                holder.nameView = ((TextView) convertView.findViewById(R.id.name));
                holder.lockIndicator = convertView.findViewById(R.id.indicator_locked);
                convertView.setTag(holder);
            } else {
                holder = (ThemeViewHolder) convertView.getTag();
            }

            ThemeItem theme = themes[position];
            holder.thumbnail.setImageResource(theme.thumbnailRes);
            holder.nameView.setText(theme.title);
            holder.lockIndicator.setVisibility(theme.locked && !unlocked ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }
}
