/*
 * Stand-in for Emojicon's EmojiconGridFragment (no registry serves the library), written from its
 * caller (ConvThreadActivity implements its OnEmojiconClickedListener): a grid of emoji (the
 * Unicode emoticons block, drawn with the system font); a tapped one is handed to the activity's
 * onEmojiconClicked. EmojiconsFragment shows it.
 */
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

public class EmojiconGridFragment extends Fragment {

    private static final int FIRST_EMOTICON = 0x1F600;

    private static final int LAST_EMOTICON = 0x1F64F;

    private static final int COLUMNS = 7;

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<String> emoji = new ArrayList<String>();
        for (int codePoint = FIRST_EMOTICON; codePoint <= LAST_EMOTICON; codePoint++) {
            emoji.add(Emojicon.fromCodePoint(codePoint).getEmoji());
        }
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(COLUMNS);
        grid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, emoji));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() instanceof OnEmojiconClickedListener) {
                    ((OnEmojiconClickedListener) getActivity()).onEmojiconClicked(Emojicon.fromChars(emoji.get(position)));
                }
            }
        });
        return grid;
    }
}
