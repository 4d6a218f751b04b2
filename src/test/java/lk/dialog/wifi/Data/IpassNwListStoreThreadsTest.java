/*
 * Stress-tests IpassNwListStore.getNetworkRecord from two threads for three seconds. The sweeper
 * keeps resetting mLastGC so that every lookup finds the sweep due, while the newcomer keeps
 * adding records for new SSIDs. The 5000 records created beforehand give the sweep plenty to walk
 * while inserts run. Any throwable from either thread is collected and fails the final assertion.
 */
package lk.dialog.wifi.Data;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The shared store looked up from two threads at once. */
@RunWith(RobolectricTestRunner.class)
public class IpassNwListStoreThreadsTest {

    @Test
    public void sweepAndNewLookupsOnTwoThreads() throws Exception {
        // The singleton is reset before and after the test so this store's thousands of records
        // stay out of other tests.
        ReflectionHelpers.setStaticField(IpassNwListStore.class, "mInstance", null);
        final IpassNwListStore store = IpassNwListStore.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 5000; i++) {
            store.getNetworkRecord("Cafe " + i, "Open");
        }
        final List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();
        final long end = System.currentTimeMillis() + 3000;
        Thread sweeper = new Thread(() -> {
            try {
                // Each loop also stops as soon as the other thread has recorded an error.
                while (System.currentTimeMillis() < end && errors.isEmpty()) {
                    // the sweep is due again: two hours have passed since the last one
                    ReflectionHelpers.setField(store, "mLastGC", 0L);
                    store.getNetworkRecord("Cafe 0", "Open");
                }
            } catch (Throwable t) {
                errors.add(t);
            }
        });
        Thread newcomer = new Thread(() -> {
            try {
                for (int i = 0; System.currentTimeMillis() < end && errors.isEmpty(); i++) {
                    store.getNetworkRecord("Hotel " + i, "WPA2");
                }
            } catch (Throwable t) {
                errors.add(t);
            }
        });
        sweeper.start();
        newcomer.start();
        sweeper.join();
        newcomer.join();
        // Comparing the list's text to "[]" puts any collected throwables, with their messages,
        // into the failure output.
        assertEquals("[]", errors.toString());
        ReflectionHelpers.setStaticField(IpassNwListStore.class, "mInstance", null);
    }
}
