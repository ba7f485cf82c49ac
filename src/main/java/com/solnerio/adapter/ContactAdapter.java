/*
 * Shows two member lists as one grid with sticky section headers: frequent contacts first, then
 * device contacts. When a keyword is set, ContactFilter builds one merged list of matches with the
 * frequent matches at the front, and records how many there are. getCount, getItem and getHeaderId
 * then read that list instead of the two source lists. getHeaderId gives the frequent section the
 * id '*' and gives every other member a letter, '0' or '#', which getHeaderView turns into a
 * label. sortContacts reorders both source lists so members with the same header id sit next to
 * each other.
 */
package com.solnerio.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnerio.model.Member;
import com.solnerio.model.RecentContact;
import com.solnerio.theme.Theme;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.util.SolnerioUtil;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.wemail.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import com.solnerio.constant.AppConst;

public class ContactAdapter extends ArrayAdapter implements StickyGridHeadersSimpleAdapter {

    /**
     * Shown ahead of deviceContacts. Its size marks where the device section starts when no
     * keyword is set.
     */
    private ArrayList<Member> frequentContacts;
    /**
     * Read only while keyword is non-empty. It holds the frequent matches followed by the device
     * matches, or null after an empty-keyword filter.
     */
    private ArrayList<Member> filteredContacts;
    private ArrayList<Member> deviceContacts;
    /**
     * A member counts as selected when its email is in this list.
     */
    private List<String> selectedEmails;
    private LayoutInflater mInflater;
    private ContactFilter filter;
    /**
     * Number of frequent matches at the front of filteredContacts. It is copied from the filter in
     * publishResults.
     */
    private int filteredFrequentContactsCount = 0;
    /**
     * Set by filter(). An empty or null keyword makes count, items and headers come from the two
     * unfiltered lists.
     */
    private String keyword;
    private Context context;

    /**
     * Static, so every construction overwrites it for all instances. It also feeds the avatar
     * cache key, so the file path in getView depends on it.
     */
    public static int AVATAR_SIZE;
    public static int AVATAR_FONT_SIZE;

    public ContactAdapter(Context context, ArrayList<Member> frequentContacts, ArrayList<Member> deviceContacts, List<String> selectedEmails) {
        super(context, R.layout.contact_grid);
        this.context = context;
        this.frequentContacts = frequentContacts;
        this.deviceContacts = deviceContacts;
        this.selectedEmails = selectedEmails;
        init();
    }

    private void init() {
        AVATAR_SIZE = context.getResources().getDimensionPixelSize(R.dimen.contact_grid_avatar_len);
        // The letter-avatar font size is derived from the pixel avatar size by a fixed ratio, then
        // truncated to int.
        AVATAR_FONT_SIZE = (int) (AVATAR_SIZE * AppConst.AVATAR_WIDTH_TO_FONT_SIZE_RATIO);
    }

    private LayoutInflater getInflater() {
        if (mInflater == null) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        return mInflater;
    }

    public void filter(String keyword) {
        // The keyword is stored before filtering runs. Filter.filter works asynchronously, so
        // until publishResults arrives, getCount reads filteredContacts from the previous run (0
        // if it is null).
        this.keyword = keyword;
        getFilter().filter(keyword);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (TextUtils.isEmpty(keyword)) {
            int frequentSize = frequentContacts != null ? frequentContacts.size() : 0;
            int deviceSize = deviceContacts != null ? deviceContacts.size() : 0;
            count = frequentSize + deviceSize;
        } else {
            count = filteredContacts != null ? filteredContacts.size() : 0;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // With no keyword, positions below the frequent size index frequentContacts and the rest
        // are shifted into deviceContacts. For example, with 3 frequent members, position 3 gives
        // deviceContacts.get(0).
        Object object;
        if (TextUtils.isEmpty(keyword)) {
            int frequentSize = frequentContacts != null ? frequentContacts.size() : 0;
            if (position < frequentSize) {
                object = frequentContacts.get(position);
            } else {
                object = deviceContacts.get(position - frequentSize);
            }
        } else {
            object = filteredContacts.get(position);
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public int getAvatarContainerId() {
        return R.id.avatar_container;
    }

    public int getNameId() {
        return R.id.name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = getInflater().inflate(R.layout.contact_grid, parent, false);
            holder = new ViewHolder();
            holder.characterAvatarImageView = convertView.findViewById(R.id.character_avatar);
            holder.avatarCharacterTextView = (TextView) convertView.findViewById(R.id.avatar_character);
            holder.avatarImageView = (ImageView) convertView.findViewById(R.id.avatar);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.name);
            holder.coverImageView = (ImageView) convertView.findViewById(R.id.avatar_selected_indicator);
            TextUtil.setRobotoLight(holder.nameTextView);
            TextUtil.setRobotoLight(holder.avatarCharacterTextView);
            convertView.setTag(holder);
        }

        // The theme colour is applied on every bind, not only at inflation, so recycled cells
        // follow the current dark-mode setting.
        Theme theme = ThemeManager.getThemeByDarkMode(getContext());
        holder.nameTextView.setTextColor(theme.getLightGrayColor());

        Member member = (Member) getItem(position);
        if (member != null && holder != null) {
            holder.nameTextView.setText(member.getName());
            // The avatar file path comes from the member and AVATAR_SIZE. If a cached file exists
            // it is shown through ImageLoader; otherwise a coloured circle with the name's first
            // letter is shown.
            File avatarFile = new File(getCacheKey(member));
            if (avatarFile != null && avatarFile.exists()) {
                holder.characterAvatarImageView.setVisibility(View.GONE);
                holder.avatarImageView.setVisibility(View.VISIBLE);
                String url = Uri.fromFile(avatarFile).toString();
                ImageLoader.getInstance().displayImage(Uri.decode(url), holder.avatarImageView, ImageUtil.getDefaultOptions(), null);
            } else {

                holder.avatarImageView.setVisibility(View.GONE);
                holder.characterAvatarImageView.setVisibility(View.VISIBLE);
                GradientDrawable drawable = (GradientDrawable) holder.characterAvatarImageView.getBackground();
                // The colour index comes from the email hash. Math.abs is applied after the
                // remainder, so the index stays inside the array. For example, a hash of -7 with 5
                // colours gives -2, and then 2.
                drawable.setColor(SolnerioUtil.AVATAR_BG_COLOR_ARRAY[Math.abs(member.getEmail().hashCode() % SolnerioUtil.AVATAR_BG_COLOR_ARRAY.length)]);
                String name = member.getName();
                String avatarText = name.substring(0, 1);

                holder.avatarCharacterTextView.setText(avatarText.toUpperCase());
            }
            // The selection cover is set on every bind, so a recycled cell does not keep another
            // member's selected state.
            holder.coverImageView.setVisibility(isSelected(member) ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    private String getCacheKey(Member member) {
        return SolnerioUtil.getAvatarCacheKey(member, AVATAR_SIZE);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder = null;
        if (convertView != null) {
            holder = (HeaderViewHolder) convertView.getTag();
        } else {
            convertView = getInflater().inflate(R.layout.contact_header_row, parent, false);
            holder = new HeaderViewHolder();
            holder.headerTextView = (TextView) convertView.findViewById(R.id.header_id);
            TextUtil.setRobotoBold(holder.headerTextView);
            convertView.setTag(holder);
        }

        Theme theme = ThemeManager.getThemeByDarkMode(getContext());
        convertView.findViewById(R.id.contact_header).setBackgroundColor(theme.getBackgroundColor());
        holder.headerTextView.setTextColor(theme.getLightGrayColor());

        if (holder != null && getHeaderId(position) != 0) {
            String name = " ";
            // The header id is cast back to a char. '*', '#' and '0' map to string resources, and
            // any other char is shown as the letter itself.
            char headerChar = (char) getHeaderId(position);
            if ('*' == headerChar) {
                name = context.getString(R.string.frequent_recently);
            } else if ('#' == headerChar) {
                name = context.getString(R.string.special_character_header);
            } else if ('0' == headerChar) {
                name = context.getString(R.string.digital_header);
            } else {
                name = String.valueOf(headerChar);
            }
            holder.headerTextView.setText(name);
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        long value = 0;
        if (containsFrequentContacts() && position < getFrequentContactsCount()) {
            value = '*';
        } else {
            Member member = (Member) getItem(position);
            if (member != null && !TextUtils.isEmpty(member.getEmail())) {
                char id = getMemberHeaderId(member);
                if (id <= '9' && id >= '0') {
                    id = '0';
                } else if (!(id >= 'a' && id <= 'z') && !(id >= 'A' && id <= 'Z')) {
                    id = '#';
                }
                value = id;
            }
        }
        return value;
    }

    @Override
    public void notifyDataSetChanged() {
        DebugLogger.d("notifyDataSetChanged!!!");
        super.notifyDataSetChanged();
    }

    public static class ViewHolder {
        public ImageView avatarImageView;
        public TextView avatarCharacterTextView;
        public View characterAvatarImageView;
        public TextView nameTextView;
        public ImageView coverImageView;
    }

    public class HeaderViewHolder {
        public TextView headerTextView;
    }

    public class ContactFilter extends Filter {

        /**
         * Written in performFiltering, then copied into the adapter field in publishResults, so
         * the frequent count changes together with the list it describes.
         */
        int filteredFrequentContactsSize = 0;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test against either the email or the name.
            String keyword = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            if (!TextUtils.isEmpty(keyword)) {
                List<Member> mergedList = new ArrayList<>();
                for (Member m : frequentContacts) {
                    if (m.getEmail().toLowerCase().contains(keyword) || m.getName().toLowerCase().contains(keyword)) {
                        mergedList.add(m);
                    }
                }
                // The size is recorded after the frequent loop and before the device loop. That
                // makes it exactly the number of frequent matches at the head of mergedList.
                filteredFrequentContactsSize = mergedList.size();
                for (Member m : deviceContacts) {
                    if (m.getEmail().toLowerCase().contains(keyword) || m.getName().toLowerCase().contains(keyword)) {
                        mergedList.add(m);
                    }
                }
                results.values = mergedList;
                results.count = mergedList.size();
            } else {
                // An empty keyword yields no list. The adapter then falls back to the unfiltered
                // lists because its keyword is empty too.
                results.values = null;
                results.count = 0;
                filteredFrequentContactsSize = frequentContacts.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering. The list and the frequent count are
            // swapped together before the grid is refreshed.
            filteredContacts = (ArrayList<Member>) results.values;
            filteredFrequentContactsCount = filteredFrequentContactsSize;
            notifyDataSetChanged();
        }
    }

    public class FrequentContactListComparator implements Comparator<Member> {
        /**
         * Only RecentContact instances have a rating; every other member rates 0.
         */
        private int getContactRating(Member contact) {
            if (contact instanceof RecentContact) {
                return ((RecentContact) contact).getCount();
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Member lhs, Member rhs) {
            // Sorts in descending order of rating. For example, counts 5 and 2 give 2 - 5 = -3, so
            // the member with count 5 comes first.
            return getContactRating(rhs) - getContactRating(lhs);
        }
    }

    public class ContactComparator implements Comparator<Member> {
        @Override
        public boolean equals(Object obj) {
            return false;
        }

        @Override
        public int compare(Member lhs, Member rhs) {
            // Only the first char of each uppercased name is compared, so members with the same
            // initial keep no defined order among themselves.
            char leftPY = getMemberHeaderId(lhs);
            char rightPY = getMemberHeaderId(rhs);

            // Punctuation chars are shifted up by 0xFF00 so they sort after letters and digits.
            // For example, '#' (0x23) becomes 0xFF23, which is above 'A' (0x41).
            leftPY = isPunctuation(leftPY) ? (char) (leftPY + 0xFF00) : leftPY;
            rightPY = isPunctuation(rightPY) ? (char) (rightPY + 0xFF00) : rightPY;
            return leftPY - rightPY;
        }
    }

    /**
     * Both lists are sorted in place. They are the same list objects passed to the constructor, so
     * the caller's lists are reordered too.
     */
    public void sortContacts() {
        ContactComparator c = new ContactComparator();
        Collections.sort(deviceContacts, c);
        Collections.sort(frequentContacts, new FrequentContactListComparator());
    }

    private char getMemberHeaderId(Member member) {
        // The name is uppercased first, so the header letter and the sort key ignore case.
        String name = member.getName().toUpperCase();
        return name.charAt(0);
    }

    public int getFrequentContactsCount() {
        // With a keyword, only the frequent matches count. This bounds the '*' section in
        // getHeaderId.
        int count = 0;
        if (frequentContacts != null) {
            if (TextUtils.isEmpty(keyword)) {
                count = frequentContacts.size();
            } else {
                count = filteredFrequentContactsCount;
            }
        }
        return count;
    }

    public boolean containsFrequentContacts() {
        return frequentContacts != null && frequentContacts.size() > 0;
    }

    private boolean isPunctuation(char c) {
        boolean isPunctuation = false;
        // Any char below 0xff that is not an ASCII letter or digit counts here. That includes
        // space, symbols and accented Latin-1 letters such as 'É'.
        if (c < 0xff && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
            isPunctuation = true;
        }
        return isPunctuation;
    }

    private boolean isSelected(Member member) {
        return selectedEmails != null ? selectedEmails.contains(member.getEmail()) : false;
    }
}
