/*
 * Base search screen with three pages (all, people, attachment) in a ViewPager bound to a sliding
 * tab strip. The keyword comes from an ACTION_SEARCH intent or from typing in the toolbar
 * SearchView, and is kept in keyword and keywords. Any keyword change, page change or tab
 * selection calls restartLoader, which finds the visible page's fragment by the tag
 * FragmentPagerAdapter gives it and tells it to reload with the keyword. Subclasses supply the
 * fragment for each mode through createSearchResultFragment. onCreate sets up the pager before
 * handleIntent, because the reload reads the pager's current item.
 */
package com.solnerio.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnerio.fragment.search.BaseSearchResultsFragment;
import com.solnerio.theme.ThemeManager;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.ImageUtil;
import com.solnerio.util.TextUtil;
import com.solnerio.widget.slidingtablayout.SlidingTabLayout;
import com.wemail.R;

public abstract class BaseSearchActivity extends BaseActivity implements
        ActionBar.TabListener {

    /**
     * Raw query from an intent, or trimmed typed text.
     */
    public String keyword = "";
    /**
     * keyword split on whitespace: "  foo bar " becomes ["foo", "bar"], while an empty query gives
     * [""], one empty element.
     */
    public String[] keywords = null;

    private static final String TAG = "SearchActivity";

    public enum SearchMode {
        ALL, PEOPLE, ATTACHMENT
    };

    /**
     * Must equal the number of tab positions below, since getCount returns it and both switch
     * statements handle exactly these positions.
     */
    private static final int SEARCH_MODE_COUNT = 3;
    private static final int SEARCH_PEOPLE_TAB_POSITION = 1;
    private static final int SEARCH_ALL_TAB_POSITION = 0;
    private static final int SEARCH_ATTACHMENT_TAB_POSITION = 2;
    SearchPagerAdapter searchPagerAdapter;
    ViewPager viewPager;
    SlidingTabLayout mSlidingTab;

    final static String[] selectionArgs = new String[4];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dark theme is applied before setContentView so that inflation uses it.
        if (ThemeManager.isCurrentThemeDark(this)) {
            this.setTheme(R.style.DarkAppTheme);
        }
        setContentView(R.layout.search_activity);
        searchPagerAdapter =
                new SearchPagerAdapter(
                        getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(searchPagerAdapter);
        mSlidingTab = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTab.setViewPager(viewPager);
        mSlidingTab.setBackgroundColor(getResources().getColor(
                ThemeManager.getCurrentTheme(this).getTabBackgroundColorRes()));
        mSlidingTab.setSelectedIndicatorColors(getResources().getColor(
                R.color.transparent_white4));
        // Every page change reloads the newly visible page, so it never shows results for an older
        // keyword.
        mSlidingTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                restartLoader();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The action bar and pager must exist before handleIntent, whose reload reads viewPager.
        initActionBar();
        handleIntent(getIntent());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks the tab strip to measure and lay out again for the new configuration.
        mSlidingTab.requestLayout();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // getIntent() keeps returning the launch intent; only this method sees the new one.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        // Other actions are ignored, leaving keyword as it was.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            keyword = intent.getStringExtra(SearchManager.QUERY);
            // The query extra must be present; a null extra would fail at trim.
            keywords = keyword.trim().split("\\s+");
            restartLoader();
        }
    }

    private void restartLoader() {
        // FragmentPagerAdapter tags each fragment "android:switcher:" + container id + ":" + item
        // id, and the item id defaults to the position, so page 2 is found as
        // "android:switcher:<view_pager id>:2".
        String fragmentTag =
                "android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem();

        // based on the current position you can then cast the page to the
        // correct
        // class and call the method:
        Fragment page = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        // The fragment can be missing when the pager has not yet added that page; nothing reloads
        // then, and the page picks up the keyword only on a later reload.
        if (page != null) {
            ((BaseSearchResultsFragment) page).restartLoader(keyword);
        } else {
            DebugLogger.e("No Fragment Found? " + viewPager.getCurrentItem());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_activity_actions, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);

        // The inner text field is looked up by id and may be absent, hence the check.
        if (searchText != null) {
            TextUtil.setRobotoRegular(searchText);
        }
        // Full width but wrap-content height, with a left margin only.
        FrameLayout.LayoutParams sett =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT); // Size of the object

        sett.setMargins(getResources().getDimensionPixelSize(R.dimen.search_view_margin_left), 0,
                0, 0);

        searchView.setPadding(getResources().getDimensionPixelSize(R.dimen.search_view_padding), 0,
                0, 0);
        searchView.setLayoutParams(sett);
        String search_hint = getResources().getString(R.string.search_hint);
        searchView.setQueryHint(search_hint);
        TextView textView = (TextView) searchView.findViewById(R.id.search_src_text);
        if (textView != null) {
            textView.setHintTextColor(Color.WHITE);
        }

        searchView.findViewById(R.id.search_plate)
                .setBackgroundResource(R.drawable.textfield_search_plate);
        ImageView img = (ImageView) searchView.findViewById(R.id.search_close_btn);
        img.setImageResource(R.drawable.button_close);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        // NO_EXTRACT_UI keeps the IME from replacing the screen with a full-screen editor, for
        // example in landscape.
        searchView.setImeOptions(searchView.getImeOptions() | EditorInfo.IME_ACTION_SEARCH
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        final MenuItem searchMenu = menu.findItem(R.id.action_search);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every edit trims, re-splits and reloads the visible page.
                keyword = newText.trim();
                keywords = newText.trim().split("\\s+");
                restartLoader();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling.
                return false;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MenuItemCompat.setOnActionExpandListener(searchMenu,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionCollapse(final MenuItem item) {
                            DebugLogger.d("onMenuItemActionCollapse!!!");
                            // Collapsing while the field is unfocused closes the screen; with
                            // focus it only drops focus. Returning false keeps the item expanded,
                            // so a first collapse clears focus and a second one finishes.
                            if (!searchView.hasFocus()) {
                                finish();
                            } else {
                                searchView.clearFocus();
                            }
                            return false;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(final MenuItem item) {
                            return true;
                        }
                    });
        } else {
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Returning false lets the SearchView close as usual.
                    return false;
                }
            });
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchMenu = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenu.getActionView();
        // Runs each time the menu is prepared, so the field is re-expanded and refilled with the
        // current keyword.
        searchMenu.expandActionView();
        // Not submitted, but setting the text fires onQueryTextChange, which trims keyword and
        // reloads the visible page.
        searchView.setQuery(keyword, false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsume = false;
        switch (item.getItemId()) {
            // Up navigation simply finishes this screen; every other item goes to the superclass.
            case android.R.id.home:
                finish();
                isConsume = true;
                break;

            default:
                isConsume = super.onOptionsItemSelected(item);
                break;
        }
        return isConsume;

    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        // Standard mode, unlike the list-navigation spinner used by the media screen.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ThemeManager.applyActionBarBackground(this, actionBar);

        // setStatusBarColor exists only from Lollipop on; older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int colorId = ThemeManager.getPrimaryColorRes(this);
            int color = getResources().getColor(colorId);
            getWindow().setStatusBarColor(ImageUtil.getStatusBarColor(color));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // switch between fragments
        viewPager.setCurrentItem(tab.getPosition());
        // Also reloads, because a programmatic page change is not relied on to do so.
        restartLoader();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment with that position's tag exists
     * yet; after that, the existing fragment is reused and found by restartLoader.
     */
    public class SearchPagerAdapter extends FragmentPagerAdapter {

        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            SearchMode infoType = SearchMode.ALL;
            switch (position) {
                case SEARCH_ALL_TAB_POSITION:
                    infoType = SearchMode.ALL;
                    break;
                case SEARCH_PEOPLE_TAB_POSITION:
                    infoType = SearchMode.PEOPLE;
                    break;
                case SEARCH_ATTACHMENT_TAB_POSITION:
                    infoType = SearchMode.ATTACHMENT;
                    break;
                // Unknown positions fall back to ALL, the initial value.
                default:
                    break;
            }
            return createSearchResultFragment(infoType);
        }

        @Override
        public int getCount() {
            return SEARCH_MODE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside the three tabs get an empty title.
            String title = "";
            switch (position) {
                case SEARCH_ALL_TAB_POSITION:
                    title = getString(R.string.search_tab_all);
                    break;
                case SEARCH_PEOPLE_TAB_POSITION:
                    title = getString(R.string.search_tab_people);
                    break;
                case SEARCH_ATTACHMENT_TAB_POSITION:
                    title = getString(R.string.search_tab_attachment);
                    break;

                default:
                    break;
            }
            return title;
        }
    }

    /**
     * Subclass factory for a page's fragment; its return type guarantees that the cast in
     * restartLoader holds.
     */
    protected abstract BaseSearchResultsFragment createSearchResultFragment(
            SearchMode infoType);

    /**
     * Hides the soft keyboard when the IME reports DONE and consumes only that action; any other
     * action returns false and is handled normally.
     */
    class DoneOnEditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm =
                        (InputMethodManager) v.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                handled = true;
            }
            return handled;
        }
    }

}
