package com.solnerio.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnerio.model.Member;
import com.solnerio.model.RecentContact;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.SolnerioUtil;
import com.solnerio.util.TextUtil;
import com.wemail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import com.solnerio.constant.AppConst;

/**
 * Contact list of the recipient picker: frequent contacts first under one header, then all
 * contacts under headers of their initials. Both lists and the selected addresses are kept by
 * reference, so the owner refills them in place and calls notifyDataSetChanged; a row whose address
 * is selected shows the selection cover over its avatar.
 */
public class RecipientSelectionAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Set from the contact row avatar size by the constructor; the contact loader builds its avatar
     * cache with the same values, so the cache keys match.
     */
    public static int AVATAR_WIDTH;
    public static int AVATAR_FONT_SIZE;

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Member> mContacts;
    private ArrayList<Member> mFrequentContacts = new ArrayList<Member>();
    private ArrayList<String> mSelectedEmails;

    public RecipientSelectionAdapter(Context context, ArrayList<Member> contacts, ArrayList<String> selectedEmails) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mContacts = contacts;
        mSelectedEmails = selectedEmails;
        AVATAR_WIDTH = context.getResources().getDimensionPixelSize(R.dimen.contact_row_avatar_len);
        // Same ratio as the other avatar sizes in the app: the letter is about 65% of the avatar.
        AVATAR_FONT_SIZE = (int) (AVATAR_WIDTH * AppConst.AVATAR_WIDTH_TO_FONT_SIZE_RATIO);
    }

    /**
     * Sorts the contacts by the header of their initials, so each header covers one run of rows.
     */
    public void sortList() {
        Collections.sort(mContacts, new Comparator<Member>() {
            @Override
            public int compare(Member lhs, Member rhs) {
                return getSectionChar(lhs) - getSectionChar(rhs);
            }
        });
    }

    private char getSectionChar(Member member) {
        char id = getHeaderChar(member);
        if (id >= '0' && id <= '9') {
            return '0';
        } else if (!(id >= 'A' && id <= 'Z')) {
            return '#';
        }
        return id;
    }

    /**
     * Keeps the given list and orders it by how often each contact was written to, most first.
     */
    public void setFrequentContacts(ArrayList<Member> frequentContacts) {
        mFrequentContacts = frequentContacts;
        Collections.sort(mFrequentContacts, new Comparator<Member>() {
            @Override
            public int compare(Member lhs, Member rhs) {
                return getRating(rhs) - getRating(lhs);
            }
        });
    }

    private int getRating(Member contact) {
        return contact instanceof RecentContact ? ((RecentContact) contact).getCount() : 0;
    }

    @Override
    public int getCount() {
        return mFrequentContacts.size() + mContacts.size();
    }

    @Override
    public Member getItem(int position) {
        // Positions below the frequent count are frequent contacts, the rest index the contacts.
        if (position < mFrequentContacts.size()) {
            return mFrequentContacts.get(position);
        }
        return mContacts.get(position - mFrequentContacts.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.contact_row, parent, false);
            holder = new ViewHolder();
            holder.characterAvatarImageView = convertView.findViewById(R.id.character_avatar);
            holder.avatarCharacterTextView = (TextView) convertView.findViewById(R.id.avatar_character);
            holder.avatarImageView = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.name);
            holder.emailTextView = (TextView) convertView.findViewById(R.id.email);
            holder.coverImageView = (ImageView) convertView.findViewById(R.id.avatar_selected_indicator);
            TextUtil.setRobotoLight(holder.nameTextView);
            TextUtil.setRobotoLight(holder.emailTextView);
            TextUtil.setRobotoLight(holder.avatarCharacterTextView);
            convertView.setTag(holder);
        }

        Member member = getItem(position);
        holder.nameTextView.setText(member.getName());
        holder.emailTextView.setText(member.getEmail());

        // The avatar file cached by the contact loader is shown when there is one; otherwise a
        // letter on a colour picked from the address.
        File avatarFile = new File(SolnerioUtil.getAvatarCacheKey(member, AVATAR_WIDTH));
        if (avatarFile.exists()) {
            holder.characterAvatarImageView.setVisibility(View.GONE);
            holder.avatarImageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(Uri.decode(Uri.fromFile(avatarFile).toString()),
                    holder.avatarImageView, ImageUtil.getDefaultOptions(), null);
        } else {
            holder.avatarImageView.setVisibility(View.GONE);
            holder.characterAvatarImageView.setVisibility(View.VISIBLE);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(SolnerioUtil.AVATAR_BG_COLOR_ARRAY[Math.abs(member.getEmail().hashCode()
                    % SolnerioUtil.AVATAR_BG_COLOR_ARRAY.length)]);
            holder.characterAvatarImageView.setBackground(drawable);
            holder.avatarCharacterTextView.setText(String.valueOf(getHeaderChar(member)));
        }
        holder.coverImageView.setVisibility(mSelectedEmails.contains(member.getEmail()) ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView headerTextView;
        if (convertView != null) {
            headerTextView = (TextView) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.contact_header_row, parent, false);
            headerTextView = (TextView) convertView.findViewById(R.id.header_id);
            TextUtil.setRobotoBold(headerTextView);
            convertView.setTag(headerTextView);
        }

        Theme theme = ThemeManager.getThemeByDarkMode(mContext);
        convertView.findViewById(R.id.contact_header).setBackgroundColor(theme.getBackgroundColor());
        headerTextView.setTextColor(theme.getLightGrayColor());

        char headerChar = (char) getHeaderId(position);
        String name;
        if ('*' == headerChar) {
            name = mContext.getString(R.string.frequent_recently);
        } else if ('#' == headerChar) {
            name = mContext.getString(R.string.special_character_header);
        } else if ('0' == headerChar) {
            name = mContext.getString(R.string.digital_header);
        } else {
            name = String.valueOf(headerChar);
        }
        headerTextView.setText(name);
        return convertView;
    }

    /**
     * '*' for the frequent contacts, '0' for names starting with a digit, '#' for any other
     * non-letter, else the upper-case initial.
     */
    @Override
    public long getHeaderId(int position) {
        if (position < mFrequentContacts.size()) {
            return '*';
        }
        char id = getHeaderChar(getItem(position));
        if (id >= '0' && id <= '9') {
            id = '0';
        } else if (!(id >= 'A' && id <= 'Z')) {
            id = '#';
        }
        return id;
    }

    private char getHeaderChar(Member member) {
        String name = member.getName();
        return TextUtils.isEmpty(name) ? '#' : Character.toUpperCase(name.charAt(0));
    }

    public static class ViewHolder {
        public ImageView coverImageView;
        public View characterAvatarImageView;
        public TextView avatarCharacterTextView;
        public ImageView avatarImageView;
        public TextView nameTextView;
        public TextView emailTextView;
    }
}
