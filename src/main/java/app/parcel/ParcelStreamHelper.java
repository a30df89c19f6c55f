/*
 * Implements the field layout on an Android Parcel, where each field is an int size, an int id and
 * then its data. Writing goes through beginField, which closes the previous field and leaves a
 * zero size to be patched later. Reading scans the headers from readPosition toward endPosition.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelStreamHelper extends ParcelHelper {
    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;
    public final SparseIntArray offsets = new SparseIntArray();
    public int readPosition;
    public int pendingField = -1;
    public final String tag;

    public ParcelStreamHelper(Parcel parcel, int startPosition, int endPosition, String tag) {
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.readPosition = startPosition;
        this.tag = tag;
    }

    @Override
    public final boolean hasField(int fieldId) {
        // Scans header by header, jumping by each stored size. readPosition keeps what it has
        // advanced, so fields must be read in the order they were written. An id that is not found
        // uses up the rest of the range. On a match the parcel is left just after the id, at the
        // field's data.
        int pos = -1;
        while (readPosition < endPosition) {
            parcel.setDataPosition(readPosition);
            int size = parcel.readInt();
            int id = parcel.readInt();
            readPosition += size;
            if (id == fieldId) {
                pos = parcel.dataPosition();
                break;
            }
        }
        if (pos == -1) {
            return false;
        }
        parcel.setDataPosition(pos);
        return true;
    }

    @Override
    public final void beginField(int fieldId) {
        endField();
        pendingField = fieldId;
        offsets.put(fieldId, parcel.dataPosition());
        writeInt(0);
        writeInt(fieldId);
    }

    @Override
    public final void writeInt(int value) {
        parcel.writeInt(value);
    }

    @Override
    public final void writeString(String value) {
        parcel.writeString(value);
    }

    /**
     * Patches the placeholder with the field length, measured from its size int. A field opened at
     * 100 and ended at 112 stores 12, and the write position then goes back to 112.
     */
    public final void endField() {
        int fieldId = pendingField;
        if (fieldId >= 0) {
            int start = offsets.get(fieldId);
            int end = parcel.dataPosition();
            parcel.setDataPosition(start);
            parcel.writeInt(end - start);
            parcel.setDataPosition(end);
        }
    }
}
