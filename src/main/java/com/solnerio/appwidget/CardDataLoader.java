/*
 * Base for the widget's card loaders: it holds the list state and context and opens a readable
 * database, while each subclass supplies the query and the parser. Callers run queryCursor first,
 * then hand its cursor to parseCards.
 */
package com.solnerio.appwidget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solnerio.database.DataSource;
import com.solnerio.fragment.groupcard.state.GroupCardState;
import com.solnerio.model.cards.CardGroupInfo;

import java.util.List;

public abstract class CardDataLoader {
	private GroupCardState state;
	private DataSource dataSource;
	private Context context;
	public CardDataLoader(GroupCardState state, Context context) {
		this.state = state;
		dataSource = new DataSource(context);
		this.context = context;
	}
	protected GroupCardState getState() {
		return state;
	}
	protected SQLiteDatabase getDatabase() {
		return dataSource.getDbHelper().getReadableDatabase();
	}
	protected Context getContext() {
		return context;
	}
	protected abstract Cursor queryCursor();
	protected abstract List<CardGroupInfo> parseCards(Cursor cursor);
}
