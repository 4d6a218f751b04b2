/*
 * Gives each subclass test a StandIn started before it runs, whose server is stopped after it.
 * This way no two tests share copied data or a running server.
 */
package lk.dialog.wifi.Update;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A test against the local server stand-in (StandIn). Subclasses run with LazyApplication ON, so
 * that the app is created after TestProfile.xml is written.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

    protected StandIn mStandIn;

    @Before
    public void startStandIn() throws Exception {
        mStandIn = StandIn.start();
    }

    @After
    public void stopStandIn() {
        mStandIn.server.stop();
    }
}
