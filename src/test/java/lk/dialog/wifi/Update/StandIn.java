/*
 * Runs a LocalServer on a temporary copy of stubs/server/data and collects the results of
 * provisioning runs. start clears the app's singletons, copies the data tree, starts the server
 * and writes its test profile under Constants.SDCARD_DIR. app registers a local receiver that
 * records completed results. awaitResult and await drive the main looper until a result or another
 * condition turns up, and edit changes the copied files, so it alters what the server serves next.
 */
package lk.dialog.wifi.Update;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import localserver.LocalServer;
import lk.dialog.wifi.DB.RecentConnectionHelper;
import lk.dialog.wifi.DB.UsageByAppHelper;
import lk.dialog.wifi.DB.UsageByNetworkTypeHelper;
import lk.dialog.wifi.DB.WifiNetworkHelper;
import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.BitmapCache;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.Data.DsPref;
import lk.dialog.wifi.Data.IpassNwListStore;
import lk.dialog.wifi.Data.RecentConnectionHistory;
import lk.dialog.wifi.Data.UserPref;
import lk.dialog.wifi.Update.ProvisionManager.ProvisionOperationState;
import lk.dialog.wifi.Update.ProvisionManager.ProvisionResult;
import lk.dialog.wifi.Usage.UsageHelper;
import lk.dialog.wifi.Util.App;
import lk.dialog.wifi.Util.Constants;
import lk.dialog.wifi.Util.DataMigration;
import lk.dialog.wifi.Util.TestAmIOn;
import lk.dialog.wifi.Wlan.ConnectionMgr;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The local server on a copy of stubs/server/data, with TestProfile.xml written where Util/App
 * reads it. Tests using it run with LazyApplication ON, so that the file is there before the app
 * is created, and start the app's singletons again first (newProcess).
 */
public class StandIn {

    public final LocalServer server;
    public final File data;
    /**
     * Results of completed runs, oldest first; the receiver from app() adds to it and awaitResult
     * takes from the front.
     */
    private final List<ProvisionResult> mResults = new CopyOnWriteArrayList<ProvisionResult>();

    private StandIn(LocalServer server, File data) {
        this.server = server;
        this.data = data;
    }

    public static StandIn start() throws IOException {
        // Singletons are cleared before anything else, so nothing built on an earlier test's files
        // carries into this one.
        newProcess();
        Path data = Files.createTempDirectory("standin");
        Path from = new File("stubs/server/data").toPath();
        // Files.walk yields each directory before its contents, so createDirectories runs before
        // any file inside it is copied; try-with-resources closes the walk.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Each entry keeps its path relative to stubs/server/data, e.g.
                // profiles/DLG01/Profile.XML lands at the same relative place in the temp
                // directory.
                Path to = data.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    // Files.copy fails if the target exists; the temp directory is new, so each
                    // target is written once.
                    Files.copy(f, to);
                }
            }
        }
        // The server serves from the copy, so edit never touches the files under stubs.
        LocalServer server = LocalServer.start(0, data.toFile());
        server.writeTestProfile(new File(Constants.SDCARD_DIR));
        return new StandIn(server, data.toFile());
    }

    /**
     * The app's singletons keep the first context they get, and Robolectric keeps statics from one
     * test to the next while each test has fresh files: a test starts them again, as a new process.
     */
    public static void newProcess() {
        // These classes hold their instance in mInstance and the next ones in sInstance;
        // ConnectionMgr and the Config and WifiNetworkHelper update and directory handles use
        // their own names, set one by one below.
        for (Class<?> c : new Class<?>[] { ProvisionManager.class, UserPref.class, ApplicationPrefs.class,
                Config.class, WifiNetworkHelper.class, IpassNwListStore.class, TestAmIOn.class, BitmapCache.class,
                UsageHelper.class, RecentConnectionHelper.class, RecentConnectionHistory.class, LocalBroadcastManager.class }) {
            ReflectionHelpers.setStaticField(c, "mInstance", null);
        }
        for (Class<?> c : new Class<?>[] { DataMigration.class, DsPref.class, UsageByAppHelper.class,
                UsageByNetworkTypeHelper.class }) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(ConnectionMgr.class, "sConnectionMgr", null);
        ReflectionHelpers.setStaticField(Config.class, "mUpdateInstance", null);
        ReflectionHelpers.setStaticField(Config.class, "mProfileDirHndl", null);
        ReflectionHelpers.setStaticField(Config.class, "mUpdateDirHndl", null);
        ReflectionHelpers.setStaticField(WifiNetworkHelper.class, "mUpdateInstance", null);
    }

    /** Creates the app and collects the results of its provisioning runs. */
    public App app() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Each call registers one more receiver, so each call adds its own copy of every completed
        // result.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ProvisionMessageParceable message = intent.getParcelableExtra(ProvisionManager.EXTRA_PROVISION_RESULT);
                // Messages with other operation states are dropped; only a completed run adds its
                // result.
                if (message.getOperationState() == ProvisionOperationState.PROVISION_COMPLETED) {
                    mResults.add(message.getResult());
                }
            }
        }, new IntentFilter(ProvisionManager.ACTION_PROVISION_MESSAGE));
        return app;
    }

    /** The result of the next provisioning run that completes. */
    public ProvisionResult awaitResult() {
        await(() -> !mResults.isEmpty());
        // Taking index 0 returns results in completion order, so runs awaited one after another
        // each get their own.
        return mResults.remove(0);
    }

    /** Runs the main looper until done, as the app's threads post their results to it. */
    public static void await(BooleanSupplier done) {
        // The limit is 30 seconds of wall time, checked after each pass.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling runs everything posted to the main looper, where the receivers run, before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop and the test.
                fail("timed out");
            }
            try {
                // The 20 ms sleep gives the app's other threads time to post more work before the
                // next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    /** Changes one of the stand-in's data files, e.g. to raise a version. */
    public void edit(String path, String from, String to) throws IOException {
        Path file = new File(data, path).toPath();
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // String.replace changes every match; if from is absent, the file is written back
        // unchanged.
        Files.write(file, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }
}
