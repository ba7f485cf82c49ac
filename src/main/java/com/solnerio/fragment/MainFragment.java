/*
 * The inbox screen: three tabs over a pager, all mail, unread mail and contacts, for one account or
 * for all accounts. The tabs are child fragments made by FragmentFactory; the tab strip ("pit bar")
 * sits over the top of the pages, which are padded by its height, and slides away while a list
 * scrolls down and back when it scrolls up.
 */
package com.solnerio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.solnerio.activity.BaseComposeActivity;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.fragment.factory.ActionBarHelperFactory;
import com.solnerio.fragment.factory.FragmentFactory;
import com.solnerio.listener.PitBarListener;
import com.solnerio.theme.ThemeManager;
import com.solnerio.widget.observablescrollview.ObservableScrollViewCallbacks;
import com.solnerio.widget.slidingtablayout.SlidingTabLayout;
import com.wemail.R;

public class MainFragment extends BaseFragment implements ObservableScrollViewCallbacks, PitBarListener {

    private static final String EXTRA_BOOLEAN_IS_UNIFIED = "com.solnerio.extra.boolean.is_unified";

    private static final int TAB_UNREAD = 1;
    private static final int TAB_CONTACT = 2;
    private static final int TAB_COUNT = 3;

    /**
     * Implemented by the mail tabs: they pad their list by the pit bar height and let this
     * fragment refresh the action bar for them.
     */
    public interface InboxTab {
        void setPaddingTop(int paddingTop);

        boolean isPaddingSet();

        void updateActionBar();
    }

    /**
     * Implemented by the tabs that hide or show the pit bar themselves.
     */
    public interface PitBarCallbacks {
        void setPitBarListener(PitBarListener listener);
    }

    private String mInboxFragmentName;
    private ActionBarHelper mActionBarHelper;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabs;
    /**
     * The tab fragments the pager has made, by position.
     */
    private SparseArray<Fragment> mTabs = new SparseArray<Fragment>();
    /**
     * Tabs already padded and given this fragment as pit bar listener.
     */
    private SparseBooleanArray mTabReady = new SparseBooleanArray();
    /**
     * Last reported scroll offset of each tab's list.
     */
    private SparseIntArray mScrollY = new SparseIntArray();

    /**
     * The account may be null for the active account.
     */
    public static MainFragment newInstance(String account, String folder) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString(BaseGroupCardFragment.EXTRA_STRING_ACCOUNT, account);
        args.putString(BaseGroupCardFragment.EXTRA_STRING_FOLDER, folder);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The flag goes to the unified tabs as "after add account", which keeps their loading spinner
     * up for the first load.
     */
    public static MainFragment newUnifiedInboxInstance(boolean animate) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_BOOLEAN_IS_UNIFIED, true);
        args.putString(BaseGroupCardFragment.EXTRA_STRING_FOLDER, MailFolderConst.WEMAIL_INBOX);
        args.putBoolean(BaseGroupCardFragment.EXTRA_BOOLEAN_IS_AFTER_ADD_ACCOUNT, animate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInboxFragmentName = getArguments().getBoolean(EXTRA_BOOLEAN_IS_UNIFIED)
                ? UnifiedInboxFragment.class.getName() : InboxFragment.class.getName();
        mActionBarHelper = ActionBarHelperFactory.createDefaultInstance(getActivity(), mInboxFragmentName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        mTabs.clear();
        mTabReady.clear();
        mSlidingTabs = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // All three tabs stay alive, so their list padding is applied once and kept.
        mViewPager.setOffscreenPageLimit(TAB_COUNT - 1);
        mViewPager.setAdapter(new InboxPagerAdapter(getChildFragmentManager()));

        mSlidingTabs.setViewPager(mViewPager);
        mSlidingTabs.setBackgroundColor(getResources().getColor(
                ThemeManager.getCurrentTheme(getActivity()).getTabBackgroundColorRes()));
        mSlidingTabs.setSelectedIndicatorColors(getResources().getColor(R.color.transparent_white4));
        mSlidingTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                showPitBar();
                showActivityTitle();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The bar's height is known only after layout; tabs made before that get their padding
        // here.
        mSlidingTabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                initTabs();
            }
        });
        return view;
    }

    /**
     * The compose panel keeps the action bar while it is open.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isInBaseComposeActivity() || !((BaseComposeActivity) getActivity()).isComposing()) {
            showActivityTitle();
        }
    }

    /**
     * Pads each new tab's list by the pit bar height and hands it this fragment as its pit bar
     * listener. Runs once the tab is created, since both calls use its state.
     */
    private void initTabs() {
        int pitBarHeight = mSlidingTabs.getHeight();
        if (pitBarHeight == 0) {
            return;
        }
        for (int i = 0; i < mTabs.size(); i++) {
            int position = mTabs.keyAt(i);
            Fragment tab = mTabs.valueAt(i);
            if (mTabReady.get(position)) {
                continue;
            }
            if (tab instanceof InboxTab) {
                if (!((InboxTab) tab).isPaddingSet()) {
                    ((InboxTab) tab).setPaddingTop(pitBarHeight);
                }
            } else if (tab instanceof ContactFragment) {
                ((ContactFragment) tab).setPaddingTop(pitBarHeight);
            }
            if (tab instanceof PitBarCallbacks) {
                ((PitBarCallbacks) tab).setPitBarListener(this);
            }
            mTabReady.put(position, true);
        }
    }

    private Fragment getCurrentTab() {
        return mViewPager == null ? null : mTabs.get(mViewPager.getCurrentItem());
    }

    @Override
    public void showPitBar() {
        mSlidingTabs.animate().translationY(0);
    }

    @Override
    public void hidePitBar() {
        mSlidingTabs.animate().translationY(-mSlidingTabs.getHeight());
    }

    public boolean tabBarIsHidden() {
        return mSlidingTabs.getTranslationY() != 0;
    }

    /**
     * Only the shown tab moves the bar: down past the bar's height hides it, any scroll up shows
     * it.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging, int tabId) {
        int lastScrollY = mScrollY.get(tabId);
        mScrollY.put(tabId, scrollY);
        if (mViewPager == null || tabId != mViewPager.getCurrentItem()) {
            return;
        }
        if (scrollY > lastScrollY && scrollY > mSlidingTabs.getHeight()) {
            hidePitBar();
        } else if (scrollY < lastScrollY) {
            showPitBar();
        }
    }

    @Override
    public void onDownMotionEvent(int tabId) {
    }

    @Override
    public void onUpOrCancelMotionEvent(int tabId) {
    }

    @Override
    public String getTitle() {
        Fragment tab = getCurrentTab();
        return tab instanceof BaseFragment ? ((BaseFragment) tab).getTitle() : null;
    }

    /**
     * The mail tabs leave the title to this fragment; before the tabs exist the default helper of
     * the inbox kind sets it.
     */
    @Override
    public void showActivityTitle() {
        if (!isAdded()) {
            return;
        }
        Fragment tab = getCurrentTab();
        if (tab instanceof InboxTab) {
            ((InboxTab) tab).updateActionBar();
        } else if (tab instanceof BaseFragment) {
            ((BaseFragment) tab).showActivityTitle();
        } else if (mActionBarHelper != null) {
            mActionBarHelper.updateActionBar(getBaseActivity());
        }
    }

    @Override
    public void showAllMenuItem() {
        Fragment tab = getCurrentTab();
        if (tab instanceof BaseFragment) {
            ((BaseFragment) tab).showAllMenuItem();
        }
    }

    @Override
    public boolean isInActionMode() {
        Fragment tab = getCurrentTab();
        return tab instanceof BaseFragment && ((BaseFragment) tab).isInActionMode();
    }

    @Override
    public ActionMode getActionMode() {
        Fragment tab = getCurrentTab();
        return tab instanceof BaseFragment ? ((BaseFragment) tab).getActionMode() : null;
    }

    @Override
    public ActionBarHelper getActionBarHelper() {
        return mActionBarHelper;
    }

    private class InboxPagerAdapter extends FragmentPagerAdapter {

        public InboxPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each tab gets this fragment's arguments plus its position and filter.
         */
        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle(getArguments());
            args.putInt("tab_position", position);
            if (position == TAB_CONTACT) {
                args.putBoolean(ContactFragment.EXTRA_UNIFIED_CONTACT, args.getBoolean(EXTRA_BOOLEAN_IS_UNIFIED));
                return FragmentFactory.newInstance(ContactFragment.class.getName(), args);
            }
            args.putBoolean(BaseGroupCardFragment.EXTRA_BOOLEAN_IS_UNREAD_ONLY, position == TAB_UNREAD);
            return FragmentFactory.newInstance(mInboxFragmentName, args);
        }

        /**
         * Also called for tabs the manager restored, so mTabs holds them too.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment tab = (Fragment) super.instantiateItem(container, position);
            mTabs.put(position, tab);
            return tab;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            initTabs();
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_UNREAD:
                    return getString(R.string.tab_title_unread);
                case TAB_CONTACT:
                    return getString(R.string.tab_title_contact);
                default:
                    return getString(R.string.inbox);
            }
        }
    }
}
