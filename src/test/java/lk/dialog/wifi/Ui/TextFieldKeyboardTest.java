/*
 * Checks what EditText fields report to the on-screen keyboard. keyboardClass calls
 * onCreateInputConnection the way the framework does when a field gains focus, then keeps only the
 * class bits of the inputType it fills in. The account ID field and the Wi-Fi key field must both
 * report plain text, and the key field must keep a password transformation.
 */
package lk.dialog.wifi.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import lk.dialog.wifi.R;
import lk.dialog.wifi.Update.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the on-screen keyboard is told of the fields the user types a key and an account into. */
@RunWith(RobolectricTestRunner.class)
public class TextFieldKeyboardTest {

    @Before
    public void newProcess() {
        StandIn.newProcess();
    }

    /** The keyboard's class of input for the field, as it gets it on focus. */
    private static int keyboardClass(EditText field) {
        EditorInfo info = new EditorInfo();
        field.onCreateInputConnection(info);
        // TYPE_MASK_CLASS keeps the class bits and drops variation and flags, so TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD gives TYPE_CLASS_TEXT.
        return info.inputType & InputType.TYPE_MASK_CLASS;
    }

    @Test
    public void keyAndAccountFieldsTakeTextAndTheKeyStaysMasked() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboardClass((EditText) account.findViewById(R.id.EditTextID)));

        // The listener does nothing and returns true for both buttons; it exists only so the
        // dialog can be built on the account screen.
        WiFiKeyDialog dialog = new WiFiKeyDialog(account, new WiFiKeyDlgListener() {
            public boolean onOkClick(String ssid, String wiFiKey, boolean connecting) {
                return true;
            }

            public boolean onCancelClick() {
                return true;
            }
        });
        // setInfo runs before show, the order in which the key field is then read.
        dialog.setInfo("HomeNet", true);
        dialog.show();
        EditText key = (EditText) dialog.findViewById(R.id.WiFiKeyID);
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboardClass(key));
        // Masking comes from the transformation method, separate from the input class checked
        // above.
        assertTrue(key.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
