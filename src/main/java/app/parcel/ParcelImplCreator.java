/*
 * Creator that hands parcel reading to ParcelImpl's own CREATOR and builds arrays typed as
 * ParcelImpl, so created items match that class.
 */
package app.parcel;

import android.os.Parcel;

import androidx.versionedparcelable.ParcelImpl;

public final class ParcelImplCreator implements android.os.Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return ParcelImpl.CREATOR.createFromParcel(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelImpl[size];
    }
}
