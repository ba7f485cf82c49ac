// Stand-in for cardslib (it.gmariotti.cardslib.library): the undo token for dismissed cards, with the removed positions
// and the removed card ids.
package it.gmariotti.cardslib.library.view.listener;

import android.os.Parcel;
import android.os.Parcelable;

public class UndoCard implements Parcelable {

    public int[] itemPosition;

    public String[] itemId;

    public UndoCard(int[] positions, String[] ids) {
        itemPosition = positions;
        itemId = ids;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(itemPosition);
        dest.writeStringArray(itemId);
    }
}
