/*
 * Writes a ProvisionMessageParceable with no operation state to a Parcel and reads it back through
 * CREATOR, checking that the null state and the result both come back.
 */
package lk.dialog.wifi.Update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import lk.dialog.wifi.Update.ProvisionManager.ProvisionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The provisioning message written to a Parcel and read back, as an Intent that carries it is. */
@RunWith(RobolectricTestRunner.class)
public class ProvisionMessageParcelTest {

    @Test
    public void messageWithoutStateKeepsItsResult() {
        Parcel parcel = Parcel.obtain();
        new ProvisionMessageParceable(null, ProvisionResult.INVALID_PIN).writeToParcel(parcel, 0);
        // Reading starts at the current position, which is after the written data, so it is
        // rewound to 0 first.
        parcel.setDataPosition(0);
        ProvisionMessageParceable message = ProvisionMessageParceable.CREATOR.createFromParcel(parcel);
        // The parcel goes back to the pool only after the message has been created from it.
        parcel.recycle();
        assertNull(message.getOperationState());
        assertEquals(ProvisionResult.INVALID_PIN, message.getResult());
    }
}
