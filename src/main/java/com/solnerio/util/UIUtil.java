package com.solnerio.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.SearchView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wemail.R;

public class UIUtil {

    /**
     * True from Lollipop (API 21) on, where the status bar colour can be set.
     */
    public static boolean isLL() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Gives an action bar SearchView the app's look: Roboto text, white hint, the app's search
     * plate and close button, as BaseSearchActivity styles its own.
     */
    public static void styleSearchView(SearchView searchView, Context context) {
        TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);
        if (searchText != null) {
            TextUtil.setRobotoRegular(searchText);
            searchText.setHintTextColor(Color.WHITE);
        }
        searchView.findViewById(R.id.search_plate)
                .setBackgroundResource(R.drawable.textfield_search_plate);
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setImageResource(R.drawable.button_close);
    }
}
