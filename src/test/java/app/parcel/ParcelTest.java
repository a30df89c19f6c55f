/*
 * Robolectric tests of the parcel helpers in this package. They check that field ids written by
 * ParcelStreamHelper are found again on read, that ParcelHelper finds a parcelizer class beside
 * its class, and that ParcelImplCreator rebuilds a written ParcelImpl.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.Parcel;

import androidx.versionedparcelable.ParcelImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
    @Test
    public void fieldsAreReadBackByIdAndAnAbsentOneGivesTheDefault() {
        Parcel parcel = Parcel.obtain();
        ParcelStreamHelper writer = new ParcelStreamHelper(parcel, 0, 0, "test");
        writer.beginField(1);
        writer.writeString("name");
        writer.writeFieldHeader(42, 2);
        writer.beginField(3);
        parcel.writeParcelable(new Point(3, 4), 0);
        writer.endField();

        // The reader is given the written data size as its end.
        ParcelStreamHelper reader = new ParcelStreamHelper(parcel, 0, parcel.dataSize(), "test");
        assertTrue(reader.hasField(1));
        // hasField(1) leaves the parcel at that field's payload, so a plain Parcel read takes it.
        assertEquals("name", parcel.readString());
        assertEquals(42, reader.readInt(-1, 2));
        assertEquals(new Point(3, 4), reader.readParcelable(null, 3));
        // Id 9 was never written, so the default 7 comes back.
        assertEquals(7, reader.readInt(7, 9));
    }

    @Test
    public void parcelizerIsFoundBesideItsClass() throws ClassNotFoundException {
        assertEquals(FooParcelizer.class, ParcelHelper.loadParcelizerClass(Foo.class));
        // No ParcelTestParcelizer exists, so the lookup throws.
        assertThrows(ClassNotFoundException.class, () -> ParcelHelper.loadParcelizerClass(ParcelTest.class));
    }

    @Test
    public void parcelImplComesBackThroughTheCreator() {
        Foo foo = new Foo();
        foo.value = 5;
        Parcel parcel = Parcel.obtain();
        new ParcelImpl(foo).writeToParcel(parcel, 0);
        // Rewinds so the creator reads from the start.
        parcel.setDataPosition(0);

        ParcelImplCreator creator = new ParcelImplCreator();
        ParcelImpl back = (ParcelImpl) creator.createFromParcel(parcel);
        assertEquals(5, ((Foo) back.getVersionedParcel()).value);
        assertEquals(3, ((ParcelImpl[]) creator.newArray(3)).length);
    }
}
