/*
 * Loads card groups in the background. It queries a content URI with the stored projection,
 * selection, args and sort, then folds the rows that share an id in the first column into one card
 * per id, with one thread per row. The query cursor stays open with a ForceLoadContentObserver
 * registered on it, so a content change triggers a new load. Each load closes the cursor it
 * replaces, and reset closes the last one. Query parameters come from the constructor or the
 * setters and are read at the next load.
 */
package com.solnerio.database;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;

import com.solnerio.model.MessageThread;
import com.solnerio.model.cards.CardGroupInfoWithThreads;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class GroupsLoader extends AsyncTaskLoader<ArrayList<CardGroupInfoWithThreads>> {


    ArrayList<CardGroupInfoWithThreads> mCards;
    /**
     * Registered on each loaded cursor; when that content changes it marks the loader changed and
     * reloads at once if the loader is started.
     */
    final Loader<ArrayList<CardGroupInfoWithThreads>>.ForceLoadContentObserver mObserver =
            new ForceLoadContentObserver();

    Cursor mCursor;
    /**
     * Written on the background thread and closed from the loader's thread on reset; volatile
     * makes the latest write visible to both.
     */
    private volatile Cursor mObservedCursor;

    Uri mUri;
    String[] mProjection;
    String mSelection;
    String[] mSelectionArgs;
    String mSortOrder;

    /**
     * Returns an empty list when the resolver gives no cursor, and then registers no observer.
     * Cards keep the order in which their id first appears; for example, rows with ids 7, 7, 3
     * give card 7 with two threads, then card 3 with one.
     */
    @Override
    public ArrayList<CardGroupInfoWithThreads> loadInBackground() {

        Cursor cursor = getContext().getContentResolver().query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
        if (null != cursor) {
            // Fills the cursor window before observing changes
            cursor.getCount();
            cursor.registerContentObserver(mObserver);
        }

        if (null == cursor) {
            return new ArrayList<CardGroupInfoWithThreads>();
        }

        // Capacity hint only; the cursor is non-null here.
        LinkedHashMap<Long, CardGroupInfoWithThreads> cards = new LinkedHashMap<Long, CardGroupInfoWithThreads>(cursor.getCount());

        // Moves before the first row so the loop's moveToNext visits every row from the start.
        cursor.moveToPosition(-1);
        while(cursor.moveToNext()) {
            long id = cursor.getLong(0);
            // The lookup uses column 0 while put uses card.getId(), so both must hold the same
            // value for later rows to join an existing card.
            CardGroupInfoWithThreads card = cards.get(id);
            if (null != card) {
                MessageThread thread = DataSource.getThreadFromWithOffset(cursor);
                card.getThreads().add(thread);
            } else {
                // The first row for an id supplies the card's own fields and also its first
                // thread.
                card = new CardGroupInfoWithThreads(cursor);
                MessageThread thread = DataSource.getThreadFromWithOffset(cursor);
                card.getThreads().add(thread);
                cards.put(card.getId(), card);
            }

        }

        ArrayList<CardGroupInfoWithThreads> result = new ArrayList<CardGroupInfoWithThreads>(cards.values());
        // Keeps this cursor open so its observer stays registered; the previous one is closed.
        if (mObservedCursor != null) {
            mObservedCursor.close();
        }
        mObservedCursor = cursor;
        return result;
    }


    /**
     * Closes mCursor if it is set and then clears it; mObservedCursor is not touched here.
     */
    private void onReleaseResources(ArrayList<CardGroupInfoWithThreads> data) {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = null;
    }

    /**
     * Stores the new list as the cached result and hands it on only while the loader is started; a
     * reset loader also releases resources for the incoming data. The previous list's resources
     * are released after the swap.
     */
    @Override
    public void deliverResult(ArrayList<CardGroupInfoWithThreads> data) {
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            if (data != null) {
                onReleaseResources(data);
            }
        }
        ArrayList<CardGroupInfoWithThreads> oldCards = mCards;
        mCards = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        // Close the old cursor.
        if (oldCards != null) {
            onReleaseResources(oldCards);
        }

    }


    public GroupsLoader(Context context) {
        super(context);
    }

    public GroupsLoader(Context context, Uri uri, String[] projection, String selection,
                         String[] selectionArgs, String sortOrder) {
        super(context);

        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    /**
     * Re-sends any cached cards at once, then starts a load if content changed since the last one
     * or nothing is cached.
     */
    @Override protected void onStartLoading() {
        if (mCards != null) {
            deliverResult(mCards);
        }
        if (takeContentChanged() || mCursor == null || mCards == null) {
            forceLoad();
        }
    }

    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * The result of a cancelled load is dropped and its resources released.
     */
    @Override public void onCanceled(ArrayList<CardGroupInfoWithThreads> data) {
        super.onCanceled(data);

        onReleaseResources(data);
    }

    /**
     * Stops loading, then closes and clears both the plain and the observed cursor before
     * releasing the cached cards.
     */
    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;

        if (mObservedCursor != null) {
            mObservedCursor.close();
            mObservedCursor = null;
        }

        if (mCards != null) {
            onReleaseResources(mCards);
        }
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * A new URI takes effect at the next load; this call does not start one.
     */
    public void setUri(Uri uri) {
        mUri = uri;
    }

    /**
     * @return the projection
     */
    public String[] getProjection() {
        return mProjection;
    }

    /**
     * @param projection the projection to set
     */
    public void setProjection(String[] projection) {
        mProjection = projection;
    }

    /**
     * @return the selection
     */
    public String getSelection() {
        return mSelection;
    }

    /**
     * @param selection the selection to set
     */
    public void setSelection(String selection) {
        mSelection = selection;
    }

    /**
     * @return the selectionArgs
     */
    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    /**
     * @param selectionArgs the selectionArgs to set
     */
    public void setSelectionArgs(String[] selectionArgs) {
        mSelectionArgs = selectionArgs;
    }

    /**
     * @return the sortOrder
     */
    public String getSortOrder() {
        return mSortOrder;
    }

    /**
     * @param sortOrder the sortOrder to set
     */
    public void setSortOrder(String sortOrder) {
        mSortOrder = sortOrder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {

        // Appends each query field and mCursor after the base loader's state, one per line under
        // the same prefix; the arrays print through Arrays.toString.
        super.dump(prefix,fd,writer,args);
        writer.print(prefix);
        writer.print("mUri=");
        writer.println(mUri);
        writer.print(prefix);
        writer.print("mProjection=");
        writer.println(Arrays.toString(mProjection));
        writer.print(prefix);
        writer.print("mSelection=");
        writer.println(mSelection);
        writer.print(prefix);
        writer.print("mSelectionArgs=");
        writer.println(Arrays.toString(mSelectionArgs));
        writer.print(prefix);
        writer.print("mSortOrder=");
        writer.println(mSortOrder);
        writer.print(prefix);
        writer.print("mCursor=");
        writer.println(mCursor);
    }

}
