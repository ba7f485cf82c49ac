/*
 * Builds and drives the side menu's folder list in an ExpandableListView. The top-level rows live
 * in drawerItems and act as the list's groups; the account's non-system folders live in labels and
 * appear as children of a single labels-parent row. The constructor wires the click handlers and
 * then fills the list, either with unified rows for all accounts or with rows for the active
 * account, whose layout depends on its provider number. Group clicks run the row's own onClick,
 * which reports to the SideMenuListener, while child clicks report the label title. Highlighting
 * remembers the last type and folder name so restoreHightlight can reapply them, and
 * lastCheckedIndex is shared by the click and expand handlers to keep the check mark in place.
 */
package com.solnerio.activity.drawer;

import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;

import com.timed.cache.TimedCache;
import com.solnerio.SolnerioApplication;
import com.solnerio.adapter.DrawerItemListAdapter;
import com.solnerio.analytics.GATrackerManager;
import com.solnerio.constant.MailFolderConst;
import com.solnerio.helper.FolderListHelper;
import com.solnerio.helper.MailServiceHelper;
import com.solnerio.theme.ThemeManager;
import com.solnerio.model.Account;
import com.solnerio.model.DrawerItem;
import com.solnerio.util.CustomImapUtil;
import com.solnerio.util.DebugLogger;
import com.solnerio.util.LogUtil;
import com.wemail.R;

import java.util.ArrayList;
import java.util.List;
import com.solnerio.constant.AppConst;

/**
 * FolderSelector is the component listing folders and allow selecting a folder
 */
public class FolderSelector extends SideMenuComponent {

    /**
     * Log tag, used only when highlighting is requested while the list view is null.
     */
    private final String TAG = "FolderSelector";
    /**
     * Screen and button names passed to GATrackerManager click events; only the unified rows send
     * them, and the unified draft and self-note rows send none.
     */
    private static final String SCREEN_NAME = "FolderSelector";
    private static final String BUTTON_UNIFIED_INBOX = "unified_inbox";
    private static final String BUTTON_UNIFIED_MEDIA = "unified_media";
    private static final String BUTTON_UNIFIED_TRASH = "unified_trash";
    private static final String BUTTON_UNIFIED_SENT = "unified_sent";
    private static final String BUTTON_UNIFIED_ARCHIVE = "unified_archive";
    private static final String BUTTON_UNIFIED_SOCIAL_PROMOTION = "unified_social_promotion";

    /**
     * The adapter is built on drawerItems itself, so every fill method changes that list in place
     * and then calls notifyDataSetChanged.
     */
    private ExpandableListView mListView;
    private DrawerItemListAdapter mAdapter;

    /**
     * Row background colour that clearHighlight paints on every visible row; read at construction
     * and again in applyTheme.
     */
    private int DRAWER_BACKGROUND_COLOR;
    /**
     * Last highlighted type, or null until the first highlight; restoreHightlight does nothing
     * while it is null.
     */
    private SideMenu.ItemType lastHighlightItem;
    /**
     * Folder name kept with the highlight; only set for CUSTOM_FOLDER and null for system types.
     */
    private String lastHighlightFolderName;

    /**
     * Non-system folder names per account email, written by fillMenuItems and read only by
     * isFolderListEmpty.
     */
    private TimedCache<String, ArrayList<String>> folderListCache
            = new TimedCache<String, ArrayList<String>>(5);

    /**
     * Group rows in display order; a group position is an index into this list.
     */
    private List<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
    /**
     * Custom folders shown as children of the labels-parent row; a child position is an index into
     * this list.
     */
    private List<DrawerItem> labels = new ArrayList<DrawerItem>();
    /**
     * Flat list position of the last checked row. Group clicks on checkable rows and child clicks
     * set it, and the expand listener checks it again.
     */
    int lastCheckedIndex = 0;


    /**
     * Order matters: the adapter must be set before either fill method calls notifyDataSetChanged,
     * and the click handlers are bound before any rows exist.
     */
    public FolderSelector(SideMenu sideMenu, ExpandableListView listView,
                          SideMenuListener listener) {
        super(sideMenu, listener);
        mListView = listView;
        mAdapter = new DrawerItemListAdapter<DrawerItem>(getContext(), drawerItems);
        mListView.setAdapter(mAdapter);

        initResources();
        bindItemsClickAction(listView);

        // isShowingAllAccounts comes from the superclass and chooses the unified rows over the
        // active account's rows.
        if (isShowingAllAccounts()) {
            fillMenuItemsForAllAccounts();
        } else {
            SolnerioApplication solnerioApp = SolnerioApplication.getInstance();
            Account activeAccount = solnerioApp.getActiveAccount();
            initMenuItems(activeAccount);
        }
    }

    /**
     * Caches the current theme's drawer colour so clearHighlight can use it without asking the
     * theme each time.
     */
    private void initResources() {
        DRAWER_BACKGROUND_COLOR = ThemeManager.getCurrentTheme(getContext()).getDrawerBackgroundColor();
    }

    /**
     * Updates the stored colour and the adapter; rows already painted keep their old colour until
     * clearHighlight runs again.
     */
    public void applyTheme() {
        DRAWER_BACKGROUND_COLOR = ThemeManager.getCurrentTheme(getContext()).getDrawerBackgroundColor();
        mAdapter.applyTheme();
    }

    /**
     * Forwards the count to the adapter and is ignored while the adapter is null.
     */
    public void updateUnreadCount(int itemCategory, int newCount) {
        if (mAdapter != null) {
            mAdapter.updateUnreadCount(itemCategory, newCount);
        }
    }

    /**
     * Installs group-click, child-click and group-expand listeners. Each click returns true, so
     * the list's default expand and collapse is replaced by the code here.
     */
    private void bindItemsClickAction(final ExpandableListView listView) {

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(final ExpandableListView parent, View v,
                                        final int groupPosition, long id) {
                // Groups map one-to-one onto drawerItems, so groupPosition indexes it directly.
                final DrawerItem item = drawerItems.get(groupPosition);

                // Rows that are not FolderDrawerItem do nothing but still consume the click.
                if (item instanceof FolderDrawerItem) {
                    FolderDrawerItem folderItem = (FolderDrawerItem) item;
                    // The labels-parent row only expands or collapses; its own onClick is never
                    // called.
                    if (folderItem.isLabelsParentFolder()) {
                        if (listView.isGroupExpanded(groupPosition)) {
                            // When collapsing, the list first scrolls to the top, and the collapse
                            // is posted 300 ms later on the main looper, so it runs after the
                            // scroll has started instead of in this callback.
                            listView.smoothScrollToPosition(0);
                            Handler h = new Handler(getActivity().getMainLooper());
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listView.collapseGroup(groupPosition);
                                }
                            }, 300);

                        } else {
                            listView.expandGroup(groupPosition, true);
                        }

                    } else {
                        // Converts the group position to a flat position, which differs once the
                        // labels group is expanded above it. Example for provider 0 with three
                        // labels expanded: draft is group 7, but its flat position is 6 + 3 + 1 =
                        // 10.
                        int flatPos = parent.getFlatListPosition(
                                ExpandableListView.getPackedPositionForGroup(groupPosition));

                        // Rows built with setCheckable(false), such as help, still fire their
                        // action but leave the check mark and lastCheckedIndex unchanged.
                        if (folderItem.isCheckable()) {
                            listView.setItemChecked(flatPos, true);
                            lastCheckedIndex = flatPos;
                        }
                        // selectItem runs the row's action; collapseGroup afterwards has no effect
                        // on rows with no children.
                        selectItem(groupPosition);
                        listView.collapseGroup(groupPosition);
                    }
                }
                return true;
            }
        });

        // Child rows exist only under the labels parent, so childPosition indexes labels and the
        // click reports that label's title.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // update checked item
                int flatPos = parent.getFlatListPosition(
                        ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                lastCheckedIndex = flatPos;
                listView.setItemChecked(lastCheckedIndex, true);
                selectLabelItem(childPosition);
                return true;
            }
        });

        // Expanding a group shifts the flat positions of the rows below it, so the last checked
        // position is checked again each time a group opens.
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                DebugLogger.d("onGroupExpand - checkedPosition: " + listView.getCheckedItemPosition());
                listView.setItemChecked(lastCheckedIndex, true);
            }
        });
    }

    /**
     * Relies on labels being in the same order as the labels parent's children, which holds
     * because both come from the same list built in fillMenuItems.
     */
    private void selectLabelItem(int childIndex) {
        DrawerItem label = labels.get(childIndex);
        getSideMenuListener().onLabelSelected(label.getTitle());
    }

    private void selectItem(int groupIndex) {
        drawerItems.get(groupIndex).onClick();
    }

    /**
     * Returns the size of labels from the most recent fill, whatever account is passed in.
     */
    public int getLabelCount(Account account) {
        return this.labels.size();
    }

    /**
     * Looks up the cached list by email; a missing entry (null) or an empty list both count as
     * empty.
     */
    public boolean isFolderListEmpty(Account account) {
        ArrayList<String> folders = folderListCache.get(account.getEmail());
        return folders == null || folders.size() == 0;
    }

    /**
     * When there is an account, build the menu from stored folders first, then request a fresh
     * folder listing.
     */
    private void initMenuItems(Account account) {
        // A null account leaves the menu untouched, so in that case the constructor ends with an
        // empty list.
        if (account != null) {
            fillMenuItems(account);
            MailServiceHelper.listFolder(getContext(), getDS(), account.getEmail());
        }
    }

    /**
     * Rebuilds the whole menu for one account. The stored non-system folder list is cached,
     * filtered into labels, then the provider rows are rebuilt and help is appended. labels must
     * be filled before fillDefaultItems, because the labels parent is built with it as its
     * children.
     */
    public void fillMenuItems(Account account) {
        ArrayList<String> folderNameList = FolderListHelper.getNonSystemFolderList(getDS(), account);
        // Stores the freshly read list under the account email with the timeout from AppConst,
        // replacing any earlier entry.
        folderListCache.put(account.getEmail(), folderNameList, AppConst.FOLDER_CACHE_TIMEOUT_IN_SECOND);
        this.labels.clear();
        // Provider and folder mapping are read once, before the loop; the mapping only affects
        // provider 5 in isSystemFolder.
        int provider = account.getProvider();
        CustomImapUtil.CustomImapFolderMapping mapping
                = CustomImapUtil.getFolderMappingObj(getContext(), account.getEmail());
        for (String folderName : folderNameList) {
            // The list is already named non-system, but each name is checked again with the
            // provider's rules, so a name matching a system folder never becomes a label.
            if (!isSystemFolder(provider, folderName, mapping)) {
                // Each label row reports its own title when its onClick runs; child clicks on the
                // list reach the same listener through selectLabelItem.
                labels.add(new FolderDrawerItem.Builder(folderName, SideMenu.ItemType.CUSTOM_FOLDER,
                        new DrawerItem.OnDrawerItemClickListener() {
                            @Override
                            public void onClick(String clickedItemTitle) {
                                getSideMenuListener().onLabelSelected(clickedItemTitle);
                            }
                        }).build());
            }
        }
        // fillDefaultItems clears drawerItems first, so help must be added after it, and the
        // adapter is notified only once both are done.
        fillDefaultItems(account);
        fillSystemItems();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Clears labels and uses the unified rows, which include no labels parent, so the list has no
     * child rows.
     */
    public void fillMenuItemsForAllAccounts() {
        this.labels.clear();
        fillDefaultItemsForAllAccount();
        fillSystemItems();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Unified rows for all accounts: five main-view rows with icons, a divider, then draft, sent
     * and trash, built without icons or setShowAsMainView.
     */
    private void fillDefaultItemsForAllAccount() {
        drawerItems.clear();

        FolderDrawerItem inbox = new FolderDrawerItem.Builder(getString(R.string.inbox),
                SideMenu.ItemType.UNIFIED_INBOX, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick(String clickedItemTitle) {
                GATrackerManager.sendButtonClickEvent(getContext(), SCREEN_NAME, BUTTON_UNIFIED_INBOX);
                getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.UNIFIED_INBOX);
            }
        }).setIcons(R.drawable.icon_menu_inbox, R.drawable.icon_menu_inbox_white)
                .setShowAsMainView(true).build();

        FolderDrawerItem media = new FolderDrawerItem.Builder(getString(R.string.attachments),
                SideMenu.ItemType.UNIFIED_MEDIA, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick(String clickedItemTitle) {
                GATrackerManager.sendButtonClickEvent(getContext(), SCREEN_NAME, BUTTON_UNIFIED_MEDIA);
                getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.UNIFIED_MEDIA);
            }
        }).setIcons(R.drawable.icon_menu_media, R.drawable.icon_menu_media_white)
                .setShowAsMainView(true).build();

        FolderDrawerItem selfNote = new FolderDrawerItem.Builder(getString(R.string.self_note),
                SideMenu.ItemType.SELF_NOTE, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick(String clickedItemTitle) {
                // The row carries SELF_NOTE, the type that the unified self note highlights, while
                // the click reports UNIFIED_SELF_NOTE.
                getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.UNIFIED_SELF_NOTE);
            }
        }).setIcons(R.drawable.icon_menu_self, R.drawable.icon_menu_self_white)
                .setShowAsMainView(true).build();

        FolderDrawerItem socialPromotion = new FolderDrawerItem.Builder(getString(R.string.social_promotion),
                SideMenu.ItemType.UNIFIED_SOCIAL_PROMOTION, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick(String clickedItemTitle) {
                GATrackerManager.sendButtonClickEvent(getContext(), SCREEN_NAME, BUTTON_UNIFIED_SOCIAL_PROMOTION);
                getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.UNIFIED_SOCIAL_PROMOTION);
            }
        }).setIcons(R.drawable.icon_menu_tag, R.drawable.icon_menu_tag_white)
                .setShowAsMainView(true).build();

        FolderDrawerItem archive = new FolderDrawerItem.Builder(getString(R.string.archive),
                SideMenu.ItemType.UNIFIED_ARCHIVE, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick(String clickedItemTitle) {
                GATrackerManager.sendButtonClickEvent(getContext(), SCREEN_NAME, BUTTON_UNIFIED_ARCHIVE);
                getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.UNIFIED_ARCHIVE);
            }
        }).setIcons(R.drawable.icon_menu_archive, R.drawable.icon_menu_archive_white)
                .setShowAsMainView(true).build();

        FolderDrawerItem draft = new FolderDrawerItem.Builder(getString(R.string.draft),
                SideMenu.ItemType.UNIFIED_DRAFT, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick(String clickedItemTitle) {
                getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.UNIFIED_DRAFT);
            }
        }).build();

        FolderDrawerItem sent = new FolderDrawerItem.Builder(getString(R.string.sent),
                SideMenu.ItemType.UNIFIED_SENT, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick(String clickedItemTitle) {
                GATrackerManager.sendButtonClickEvent(getContext(), SCREEN_NAME, BUTTON_UNIFIED_SENT);
                getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.UNIFIED_SENT);
            }
        }).build();

        FolderDrawerItem trash = new FolderDrawerItem.Builder(getString(R.string.trash),
                SideMenu.ItemType.UNIFIED_TRASH, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick(String clickedItemTitle) {
                GATrackerManager.sendButtonClickEvent(getContext(), SCREEN_NAME, BUTTON_UNIFIED_TRASH);
                getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.UNIFIED_TRASH);
            }
        }).build();

        // The order of these adds fixes the group positions and the order shown in the drawer.
        drawerItems.add(inbox);
        drawerItems.add(media);
        drawerItems.add(selfNote);
        drawerItems.add(socialPromotion);
        drawerItems.add(archive);
        drawerItems.add(DividerDrawerItem.newInstance());
        drawerItems.add(draft);
        drawerItems.add(sent);
        drawerItems.add(trash);
    }

    /**
     * Rows depend on the provider number. 0 gets twelve rows, including archive, all mail and
     * spam. 1, 2 and 3 get trash as a main-view row and a labels parent titled folders, and only 1
     * gets spam. 5 adds inbox, trash and sent only when CustomImapUtil reports them. Any other
     * provider leaves drawerItems empty, so only help is shown.
     */
    private void fillDefaultItems(Account account) {
        drawerItems.clear();

        FolderDrawerItem inbox = new FolderDrawerItem.Builder(getString(R.string.inbox),
                SideMenu.ItemType.INBOX, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick(String clickedItemTitle) {
                getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.INBOX);
            }
        }).setIcons(R.drawable.icon_menu_inbox, R.drawable.icon_menu_inbox_white)
                .setShowAsMainView(true).build();

        FolderDrawerItem selfNote = new FolderDrawerItem.Builder(getString(R.string.self_note),
                SideMenu.ItemType.SELF_NOTE, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick(String clickedItemTitle) {
                getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.SELF_NOTE);
            }
        }).setIcons(R.drawable.icon_menu_self, R.drawable.icon_menu_self_white)
                .setShowAsMainView(true).build();

        FolderDrawerItem media = new FolderDrawerItem.Builder(getString(R.string.attachments),
                SideMenu.ItemType.MEDIA, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick(String clickedItemTitle) {
                getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.MEDIA);
            }
        }).setIcons(R.drawable.icon_menu_media, R.drawable.icon_menu_media_white)
                .setShowAsMainView(true).build();

        FolderDrawerItem socialPromotion = new FolderDrawerItem.Builder(getString(R.string.social_promotion),
                SideMenu.ItemType.SOCIAL_PROMOTION, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick(String clickedItemTitle) {
                getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.SOCIAL_PROMOTION);
            }
        }).setIcons(R.drawable.icon_menu_tag, R.drawable.icon_menu_tag_white)
                .setShowAsMainView(true).build();

        FolderDrawerItem sent = new FolderDrawerItem.Builder(getString(R.string.sent),
                SideMenu.ItemType.SENT, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick(String clickedItemTitle) {
                getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.SENT);
            }
        }).build();

        // The labels parent carries labels as its children; its empty click listener is never
        // reached, since group clicks on it only toggle expansion.
        FolderDrawerItem labelParent = new FolderDrawerItem.Builder(getString(R.string.labels),
                SideMenu.ItemType.LABELS_PARENT_FOLDER, new DrawerItem.OnDrawerItemClickListener() {

            @Override
            public void onClick(String clickedItemTitle) {
                // do nothing, click behavior is dealt in the component level
            }
        }).addChildren(labels).build();

        FolderDrawerItem draft = new FolderDrawerItem.Builder(getString(R.string.draft),
                SideMenu.ItemType.DRAFT, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick(String clickedItemTitle) {
                getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.DRAFT);
            }
        }).build();

        // Provider 0 is the only branch with separate archive, all mail and spam rows, and trash
        // here has no icon and is not a main-view row.
        if (account.getProvider() == 0) {
            FolderDrawerItem archive = new FolderDrawerItem.Builder(getString(R.string.archive),
                    SideMenu.ItemType.ARCHIVE, new DrawerItem.OnDrawerItemClickListener() {
                @Override
                public void onClick(String clickedItemTitle) {
                    getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.ARCHIVE);
                }
            }).setIcons(R.drawable.icon_menu_archive, R.drawable.icon_menu_archive_white)
                    .setShowAsMainView(true).build();

            FolderDrawerItem allMail = new FolderDrawerItem.Builder(getString(R.string.all_mail),
                    SideMenu.ItemType.ALL_MAIL, new DrawerItem.OnDrawerItemClickListener() {
                @Override
                public void onClick(String clickedItemTitle) {
                    getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.ALL_MAIL);
                }
            }).build();

            FolderDrawerItem trash = new FolderDrawerItem.Builder(getString(R.string.trash),
                    SideMenu.ItemType.TRASH, new DrawerItem.OnDrawerItemClickListener() {
                @Override
                public void onClick(String clickedItemTitle) {
                    getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.TRASH);
                }
            }).build();

            FolderDrawerItem spam = new FolderDrawerItem.Builder(getString(R.string.spam),
                    SideMenu.ItemType.SPAM, new DrawerItem.OnDrawerItemClickListener() {
                @Override
                public void onClick(String clickedItemTitle) {
                    getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.SPAM);
                }
            }).build();

            drawerItems.add(inbox);
            drawerItems.add(media);
            drawerItems.add(selfNote);
            drawerItems.add(socialPromotion);
            drawerItems.add(archive);
            drawerItems.add(DividerDrawerItem.newInstance());
            drawerItems.add(labelParent);
            drawerItems.add(draft);
            drawerItems.add(allMail);
            drawerItems.add(sent);
            drawerItems.add(spam);
            drawerItems.add(trash);

        } else if (account.getProvider() == 1 ||
                account.getProvider() == 2 ||
                account.getProvider() == 3) {

            FolderDrawerItem trash = new FolderDrawerItem.Builder(getString(R.string.trash),
                    SideMenu.ItemType.TRASH, new DrawerItem.OnDrawerItemClickListener() {
                @Override
                public void onClick(String clickedItemTitle) {
                    getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.TRASH);
                }
            }).setShowAsMainView(true)
                    .setIcons(R.drawable.icon_menu_trash, R.drawable.icon_menu_trash_white).build();

            drawerItems.add(inbox);
            drawerItems.add(media);
            drawerItems.add(selfNote);
            drawerItems.add(trash);
            drawerItems.add(DividerDrawerItem.newInstance());
            drawerItems.add(labelParent);
            // The title is changed after the row is added; since it is the same object, the drawer
            // shows the folders title instead of labels.
            labelParent.setTitle(getString(R.string.folders));
            drawerItems.add(draft);
            drawerItems.add(sent);
            // Spam is added last, and only for provider 1; its title is upper-cased, unlike
            // provider 0's spam row.
            if (account.getProvider() == 1) {
                FolderDrawerItem spam = new FolderDrawerItem.Builder(getString(R.string.spam).toUpperCase(),
                        SideMenu.ItemType.SPAM, new DrawerItem.OnDrawerItemClickListener() {
                    @Override
                    public void onClick(String clickedItemTitle) {
                        getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.SPAM);
                    }
                }).build();
                drawerItems.add(spam);
            }
        } else if (account.getProvider() == 5) {
            // Provider 5 rows depend on what CustomImapUtil reports for this email, so inbox,
            // trash and sent can each be missing, while media, the divider and the folders parent
            // are always added.
            if (CustomImapUtil.hasInbox(getContext(), account.getEmail())) {
                drawerItems.add(inbox);
            }
            drawerItems.add(media);
            if (CustomImapUtil.hasTrash(getContext(), account.getEmail())) {
                FolderDrawerItem trash = new FolderDrawerItem.Builder(getString(R.string.trash),
                        SideMenu.ItemType.TRASH, new DrawerItem.OnDrawerItemClickListener() {
                    @Override
                    public void onClick(String clickedItemTitle) {
                        getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.TRASH);
                    }
                }).setShowAsMainView(true)
                        .setIcons(R.drawable.icon_menu_trash, R.drawable.icon_menu_trash_white).build();
                drawerItems.add(trash);
            }
            drawerItems.add(DividerDrawerItem.newInstance());
            drawerItems.add(labelParent);
            labelParent.setTitle(getString(R.string.folders));
            if (CustomImapUtil.hasSent(getContext(), account.getEmail())) {
                drawerItems.add(sent);
            }
        }

    }

    /**
     * Appends help as the final row; it is not checkable, so opening help leaves the current
     * folder checked.
     */
    private void fillSystemItems() {
        FolderDrawerItem help = new FolderDrawerItem.Builder(getString(R.string.help),
                SideMenu.ItemType.APP_HELP, new DrawerItem.OnDrawerItemClickListener() {
            @Override
            public void onClick(String clickedItemTitle) {
                getSideMenuListener().onSystemItemSelected(SideMenu.ItemType.APP_HELP);
            }
        }).setIcons(R.drawable.icon_menu_help, R.drawable.icon_menu_help_white)
                .setCheckable(false).build();

        drawerItems.add(help);
    }

    /**
     * Reapplies the last recorded highlight, choosing by type: a custom folder is restored by its
     * name, any other type by the type alone.
     */
    public void restoreHightlight() {
        if (lastHighlightItem != null) {
            if (lastHighlightItem != SideMenu.ItemType.CUSTOM_FOLDER) {
                highlightSystemItem(lastHighlightItem);
            } else {
                highlightCustomFolder(lastHighlightFolderName);
            }
        }
    }

    /**
     * Clears every visible row's background and then checks the row of the given type.
     */
    public void highlightSystemItem(SideMenu.ItemType type) {
        clearHighlight();
        highlightItem(type, null);
    }

    /**
     * Clears the backgrounds and records the folder name; highlightItem checks no row for
     * CUSTOM_FOLDER.
     */
    public void highlightCustomFolder(String inFolderName) {
        clearHighlight();
        highlightItem(SideMenu.ItemType.CUSTOM_FOLDER, inFolderName);
    }

    /**
     * Only the row views currently attached to the list are repainted; getChildCount does not
     * include rows scrolled out of view.
     */
    private void clearHighlight() {
        int childCount = mListView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            mListView.getChildAt(i).setBackgroundColor(DRAWER_BACKGROUND_COLOR);
        }
    }

    /**
     * Records the request for restoreHightlight, then finds the flat position of the first row
     * whose type matches and checks it. For CUSTOM_FOLDER it only records the name and refreshes
     * the adapter.
     */
    private void highlightItem(SideMenu.ItemType selectedItemType, String folderName) {
        if (mListView == null) {
            LogUtil.e(TAG, "drawerListView == null, not ready to high light");
        } else {
            lastHighlightItem = selectedItemType;
            lastHighlightFolderName = folderName;
            // Flat count comes from the list view and includes expanded children, so the loop runs
            // over that count, not over drawerItems.
            int flatCount = mListView.getCount();

            //do some mapping from group position to flat position
            List<DrawerItem> mapper = new ArrayList<>();
            mapper.addAll(drawerItems);
            int labelGroupPos = findLabelsParentFolderPosition(drawerItems);
            if (labelGroupPos >= 0 && mListView.isGroupExpanded(labelGroupPos)) {
                mapper.addAll(labelGroupPos, labels);
            }

            //check the item of the selected type
            if (selectedItemType != SideMenu.ItemType.CUSTOM_FOLDER) {
                // The first row with a matching type wins, and the loop stops there; if none
                // matches, nothing is checked.
                for (int i = 0; i < flatCount; i++) {
                    DrawerItem drawerItem = mapper.get(i);

                    if (drawerItem instanceof FolderDrawerItem) {
                        if (((FolderDrawerItem) drawerItem).getItemType() == selectedItemType) {
                            mListView.setItemChecked(i, true);
                            break;
                        }
                    }
                }
            }

            // Refreshes the adapter after the check state and the recorded highlight change.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the index of the first labels-parent row, or -1 when there is none, as in the
     * unified list; highlightItem skips the label insertion on -1.
     */
    private int findLabelsParentFolderPosition(List<DrawerItem> items) {
        int pos = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof FolderDrawerItem) {
                if (((FolderDrawerItem) items.get(i)).isLabelsParentFolder()) {
                    pos = i;
                    break;
                }
            }
        }
        return pos;
    }

    /**
     * Restores alpha to 1 as well as visibility, so a list left partly transparent shows fully;
     * hide only changes visibility.
     */
    public void show() {
        mListView.setVisibility(View.VISIBLE);
        mListView.setAlpha(1);
    }

    public void hide() {
        mListView.setVisibility(View.GONE);
    }

    /**
     * Provider 5 uses the account's own folder mapping, where a name counts as a system folder if
     * the mapping contains it; every other provider uses MailFolderConst's rules for that
     * provider.
     */
    private boolean isSystemFolder(int provider, String folderName, CustomImapUtil.CustomImapFolderMapping mapping) {
        if (provider == 5) {
            return mapping.contains(folderName);
        } else {
            return MailFolderConst.isSystemFolder(provider, folderName);
        }
    }
}
