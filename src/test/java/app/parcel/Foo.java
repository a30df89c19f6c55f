/*
 * A one-int VersionedParcelable that ParcelTest writes and reads back through FooParcelizer.
 */
package app.parcel;

import androidx.versionedparcelable.VersionedParcelable;

public final class Foo implements VersionedParcelable {
    public int value;
}
