// Stand-in for cardslib (it.gmariotti.cardslib.library): the undo token for dismissed cards. The field names are kept as
// the project uses them: a holds the removed positions, b the removed card ids.
package it.gmariotti.cardslib.library.view.listener;

import android.os.Parcel;
import android.os.Parcelable;

public class UndoCard implements Parcelable {

    public int[] a;

    public String[] b;

    public UndoCard(int[] positions, String[] ids) {
        a = positions;
        b = ids;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(a);
        dest.writeStringArray(b);
    }
}
