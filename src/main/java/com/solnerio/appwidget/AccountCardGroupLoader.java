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

/**
 * Loads card groups for one account folder, with the state expected to be an AccountFolderState.
 */
public class AccountCardGroupLoader extends CardDataLoader {

    public AccountCardGroupLoader(AccountFolderState state, Context context) {
        super(state, context);
    }
    
    public String getEmail2() {
        return ((AccountFolderState) getState()).getEmail();
    }
    
    public int getProvider2() {
        return ((AccountFolderState) getState()).getProvider();
    }
    
    public String getLocalFolder2() {
        return getState().getLocalFolder();
    }

    @Override
    protected Cursor queryCursor() {
        SQLiteDatabase db = getDatabase();
        String email = getEmail2();
        int provider = getProvider2();
        // The query uses the provider's mapped folder name, while parseCards below gets the
        // unmapped local folder name.
        String localFolder2 = MailFolderConst.getProviderDefaultFolderMapping(provider, getLocalFolder2());
        
        // Loads the first page only: at most 20 groups, starting at offset 0.
        return GroupDataSource.getGroupsByAccountAndLabelsCursor(db,
                email,
                provider,
                localFolder2,
                getState().getShowGroupTypes(),
                20,
                0,
                false);
    }

    @Override
    protected List<CardGroupInfo> parseCards(Cursor cursor) {
        String email = getEmail2();
        int provider = getProvider2();
        String localFolder2 = getLocalFolder2();
        return CardGroupInfoFactory.getCardGroupInfoFromCursor(getContext(), cursor, getDatabase(), email, provider, localFolder2, false);
    }
}
