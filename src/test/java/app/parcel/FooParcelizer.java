/*
 * Reads and writes Foo.value as field id 1. On read, Foo's own 0 is the default when that field is
 * absent.
 */
package app.parcel;

import androidx.versionedparcelable.VersionedParcel;

public final class FooParcelizer {
    public static Foo read(VersionedParcel parcel) {
        Foo foo = new Foo();
        foo.value = parcel.readInt(foo.value, 1);
        return foo;
    }

    public static void write(Foo foo, VersionedParcel parcel) {
        parcel.writeInt(foo.value, 1);
    }
}
