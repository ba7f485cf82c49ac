/*
 * Loads the card groups of one account's folder for a widget list. queryCursor maps the state's
 * local folder to the provider's folder name and asks GroupDataSource for that account's groups of
 * the types the state shows. parseCards turns that cursor into CardGroupInfo objects with the same
 * email and provider. Both read the AccountFolderState kept by the base class.
 */
package com.solnerio.appwidget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solnerio.constant.MailFolderConst;
import com.solnerio.database.GroupDataSource;
import com.solnerio.fragment.groupcard.state.AccountFolderState;
import com.solnerio.fragment.groupcard.util.CardGroupInfoFactory;
import com.solnerio.model.cards.CardGroupInfo;

import java.util.List;

public class AccountCardGroupLoader extends CardDataLoader {

    public AccountCardGroupLoader(AccountFolderState state, Context context) {
        super(state, context);
    }
    
    /**
     * The cast holds because the constructor accepts only an AccountFolderState as the state.
     */
    public String getEmail() {
        return ((AccountFolderState) getState()).getEmail();
    }
    
    public int getProvider() {
        return ((AccountFolderState) getState()).getProvider();
    }
    
    public String getLocalFolder() {
        return getState().getLocalFolder();
    }

    @Override
    protected Cursor queryCursor() {
        SQLiteDatabase db = getDatabase();
        String email = getEmail();
        int provider = getProvider();
        // The query needs the provider's own folder name, so the local folder is mapped first.
        String mappedFolder = MailFolderConst.getProviderDefaultFolderMapping(provider, getLocalFolder());
        
        return GroupDataSource.getGroupsByAccountAndLabelsCursor(db,
                email,
                provider,
                mappedFolder,
                getState().getShowGroupTypes(),
                20,
                0,
                false);
    }

    @Override
    protected List<CardGroupInfo> parseCards(Cursor cursor) {
        String email = getEmail();
        int provider = getProvider();
        // Parsing gets the unmapped local folder, unlike the query above.
        String localFolder = getLocalFolder();
        return CardGroupInfoFactory.getCardGroupInfoFromCursor(getContext(), cursor, getDatabase(), email, provider, localFolder, false);
    }
}
