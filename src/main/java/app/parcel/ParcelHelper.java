/*
 * Reads and writes values in a layout where each value sits in a field found by an integer id. The
 * read methods call hasField to seek to the field and return the given default when it is absent.
 * They cast this to ParcelStreamHelper, so they work only on that subclass. writeFieldHeader opens
 * a field with beginField and then writes the value.
 */
package app.parcel;

import android.os.Parcelable;

public abstract class ParcelHelper {
    private static final String PARCELIZER_SUFFIX = "Parcelizer";

    public abstract boolean hasField(int fieldId);

    public final int readInt(int defaultValue, int fieldId) {
        return hasField(fieldId)
                ? ((ParcelStreamHelper) this).parcel.readInt()
                : defaultValue;
    }

    public final Parcelable readParcelable(Parcelable defaultValue, int fieldId) {
        return hasField(fieldId)
                ? ((ParcelStreamHelper) this).parcel.readParcelable(ParcelStreamHelper.class.getClassLoader())
                : defaultValue;
    }

    public abstract void beginField(int fieldId);

    public abstract void writeInt(int value);

    public final void writeFieldHeader(int value, int fieldId) {
        beginField(fieldId);
        writeInt(value);
    }

    public abstract void writeString(String value);

    /**
     * Builds the name from the package, the simple name and the suffix, so class Foo in package
     * a.b gives a.b.FooParcelizer. It loads that class through the given class's loader without
     * initializing it.
     */
    public static Class loadParcelizerClass(Class clazz) throws ClassNotFoundException {
        return Class.forName(
                String.format("%s.%s" + ParcelHelper.PARCELIZER_SUFFIX, clazz.getPackage().getName(),
                        clazz.getSimpleName()), false,
                clazz.getClassLoader());
    }
}
