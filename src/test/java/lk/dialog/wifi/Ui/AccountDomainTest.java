/*
 * Exercises the account screen's domain EditText and its spinner, with three domains added to
 * Config's account domain list. Picking a spinner item fills the text field. Touching the spinner
 * rebuilds its list, putting a typed domain that is not listed first (the count goes from 3 to 4)
 * and dropping it again once the field is empty. saved() clicks btnSave and reads the domain back
 * from UserPref. Every step idles the main looper for a second so posted selection and text
 * callbacks run before the checks.
 */
package lk.dialog.wifi.Ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;
import java.util.Arrays;

import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Update.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account screen's domain field and its spinner, with a profile that lists three domains. */
@RunWith(RobolectricTestRunner.class)
public class AccountDomainTest {

    private AccountActivity mActivity;
    private EditText mDomain;
    private Spinner mSpinner;

    @Before
    public void open() {
        StandIn.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Config.getInstance(app).getAccounts().getDomainList()
                .addAll(Arrays.asList("dialog.lk", "guest.dialog.lk", "staff.dialog.lk"));
        mActivity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        mDomain = (EditText) mActivity.findViewById(R.id.EditTextDomain);
        mSpinner = (Spinner) mActivity.findViewById(R.id.spinner_domain_edit);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The finger on the spinner, which opens its list. */
    private void touchSpinner() {
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at (5, 5) inside the spinner is dispatched; the test relies on it
        // alone to open the list.
        mSpinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
    }

    private String saved() {
        mActivity.findViewById(R.id.btnSave).performClick();
        return UserPref.getInstance(mActivity).getDomain();
    }

    @Test
    public void typedListedDomainIsSaved() {
        mSpinner.setSelection(1);
        idle();
        assertEquals("guest.dialog.lk", mDomain.getText().toString());

        // A listed domain typed by hand keeps its text through the touch and is saved as typed.
        mDomain.setText("staff.dialog.lk");
        touchSpinner();
        assertEquals("staff.dialog.lk", mDomain.getText().toString());
        assertEquals("staff.dialog.lk", saved());
    }

    @Test
    public void clearedFieldAfterATypedDomainGetsThePickedOneBack() {
        mDomain.setText("home.example");
        touchSpinner();
        assertEquals(4, mSpinner.getCount());   // the typed domain first
        mSpinner.setSelection(3);
        idle();
        assertEquals("staff.dialog.lk", mDomain.getText().toString());

        // Emptying the field after a pick brings the picked domain back, and the typed entry
        // leaves the list.
        mDomain.setText("");
        touchSpinner();
        assertEquals(3, mSpinner.getCount());
        assertEquals("staff.dialog.lk", mDomain.getText().toString());
        assertEquals("staff.dialog.lk", saved());
    }
}
