/*
 * Checks that an app started as a production build ignores a TestProfile.xml on the sdcard and
 * keeps its own login, update and profile-finder URLs. The test writes such a file carrying other
 * URLs. It builds an App whose Resources report R.bool.production_build as true, attaches
 * Robolectric's base context by reflection and runs onCreate, then compares the three static
 * Constants fields with the values saved before. save and restore bracket each test so that those
 * fields and the default uncaught-exception handler are put back whatever onCreate changed.
 */
package lk.dialog.wifi.Util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lk.dialog.wifi.R;
import lk.dialog.wifi.Update.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The provisioning links as the app takes them when it starts with a TestProfile.xml present. */
@RunWith(RobolectricTestRunner.class)
public class TestProfileOverrideTest {
    /**
     * These are names of static fields in Constants, read and written by reflection; mSaved holds
     * their values at the same indexes.
     */
    private static final String[] URLS = { "mLoginUrl", "mUpdateUrl", "mProfileFinderUrl" };
    private final String[] mSaved = new String[URLS.length];
    private Thread.UncaughtExceptionHandler mHandler;

    @Before
    public void save() {
        for (int i = 0; i < URLS.length; i++)
            mSaved[i] = ReflectionHelpers.getStaticField(Constants.class, URLS[i]);
        // The default handler is process-wide, so it is restored after the test; a handler
        // installed during onCreate then does not stay in force for later tests in the same JVM.
        mHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restore() {
        for (int i = 0; i < URLS.length; i++)
            ReflectionHelpers.setStaticField(Constants.class, URLS[i], mSaved[i]);
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
    }

    @Test
    public void productionBuildKeepsItsOwnLinks() throws Exception {
        StandIn.newProcess();
        new File(Constants.SDCARD_DIR).mkdirs();
        Files.write(new File(Constants.SDCARD_DIR, "TestProfile.xml").toPath(), ("<ServiceInterface>"
                + "<LoginURL>http://127.0.0.1:9/mo/login?</LoginURL>"
                + "<UpdateURL>http://127.0.0.1:9/mo/update?</UpdateURL>"
                + "<ProfileFinderURL>http://127.0.0.1:9/mo/findprofile?</ProfileFinderURL>"
                + "</ServiceInterface>").getBytes(StandardCharsets.UTF_8));

        // the app as a production build starts it
        Application base = RuntimeEnvironment.getApplication();
        Resources res = base.getResources();
        // This shares the real Resources' assets, metrics and configuration; getBoolean answers
        // true for production_build and gives the real value for every other id.
        Resources production = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.production_build || super.getBoolean(id);
            }
        };
        App app = new App() {
            @Override
            public Resources getResources() {
                return production;
            }
        };
        // attachBaseContext is protected in ContextWrapper, so it is called by reflection; without
        // a base context, the App's context calls would have nothing to delegate to.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ClassParameter.from(Context.class, base.getBaseContext()));
        app.onCreate();

        // Each URL field must still equal its value from before the test, meaning none of the
        // file's URLs was applied.
        for (int i = 0; i < URLS.length; i++)
            assertEquals(mSaved[i], ReflectionHelpers.getStaticField(Constants.class, URLS[i]));
    }
}
