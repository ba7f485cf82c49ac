/*
 * Loads the unified inbox cards for the widget. The query reads groups across the state's accounts
 * and request codes in the state's folder, and parsing turns that cursor into card infos through
 * the unified-inbox factory.
 */
package com.solnerio.appwidget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solnerio.database.GroupDataSource;
import com.solnerio.fragment.groupcard.state.UnifiedInboxState;
import com.solnerio.fragment.groupcard.util.CardGroupInfoFactory;
import com.solnerio.model.cards.CardGroupInfo;

import java.util.List;

public class UnifiedCardDataLoader extends CardDataLoader {
	private Context context;
	public UnifiedCardDataLoader(UnifiedInboxState state, Context context) {
		super(state, context);
		this.context = context;
	}

	@Override
	protected Cursor queryCursor() {
		SQLiteDatabase db = getDatabase();
		int[] groupType = getState().getShowGroupTypes();
		// The 20 and 0 are passed to the group query unchanged, and the casts rely on the
		// constructor having received a UnifiedInboxState.
		return GroupDataSource.getUnifiedGroupsCursor(db, ((UnifiedInboxState) getState()).getAccounts(),
				((UnifiedInboxState) getState()).getReqCodes(), groupType, 20, 0, ((UnifiedInboxState) getState()).getLocalFolder(), false);
	}

	@Override
	protected List<CardGroupInfo> parseCards(Cursor cursor) {
		return CardGroupInfoFactory.getUnifiedInboxCardGroupInfoFromCursor(context,
				cursor, getDatabase(), getState().getLocalFolder(), false);
	}

}
