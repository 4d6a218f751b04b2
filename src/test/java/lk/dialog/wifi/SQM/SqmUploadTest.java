/*
 * Drives SQM from connection events to uploads against the local server. setUp calls
 * StandIn.newProcess(), starts the server, and copies the DLG01 profile into the app's Profile
 * directory with the server's base URL substituted. The first test records one session for a WPA2
 * network and checks the recent-connections store. It then broadcasts an ONLINE connectivity
 * change and waits for both the connection list and the client list to reach the server. The
 * second test blocks the record file's path and checks the error code that WriteSQMRecord returns.
 */
package lk.dialog.wifi.SQM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import localserver.LocalServer;

import lk.dialog.wifi.DB.RecentConnectionHelper;
import lk.dialog.wifi.Data.IpassNwRecord;
import lk.dialog.wifi.Data.RecentConnectionRecord;
import lk.dialog.wifi.Update.StandIn;
import lk.dialog.wifi.Util.NaiString;
import lk.dialog.wifi.Wlan.ConnectionMgr;
import lk.dialog.wifi.Wlan.WiFiNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqmUploadTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private LocalServer mServer;

    @Before
    public void setUp() throws Exception {
        StandIn.newProcess();
        // Port 0 takes any free port, and getBaseUrl() then carries it into the profile files.
        mServer = LocalServer.start(0, new File("stubs/server/data"));
        // the active profile, with the stand-in's address where its files name the server
        File served = new File(mServer.getDataDir(), "profiles/DLG01");
        File profile = mContext.getDir("Profile", Context.MODE_PRIVATE);
        for (File f : served.listFiles()) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Files.write(new File(profile, f.getName()).toPath(),
                    text.replace(LocalServer.BASE_PLACEHOLDER, mServer.getBaseUrl()).getBytes(StandardCharsets.UTF_8));
        }
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void connectionRecordsAndClientRecordGoToTheProfilesUrlsWhenOnline() throws Exception {
        new SQMClientHelper(mContext);
        SQMConnectionHelper sqm = new SQMConnectionHelper(mContext);
        sqm.setSendSqm(true);
        sqm.setNaiString(new NaiString());

        WiFiNetwork cafe = new WiFiNetwork("Cafe", "AA:BB:CC:DD:EE:FF", "[WPA2-PSK-CCMP][ESS]", -60, 2412);
        // Directory ID "10" must appear both in the recent-connection record and in the uploaded
        // directoryId element.
        cafe.mNwRec = new IpassNwRecord();
        cafe.mNwRec.setDirectoryId("10");
        SQMWifiSessionParams params = new SQMWifiSessionParams();
        // the events ConnectionMgr passes on: associating, connected, disconnected
        sqm.handleWifiNotification(3, params, mContext, cafe);
        sqm.handleWifiNotification(20, params, mContext, null);
        sqm.handleWifiNotification(24, params, mContext, null);

        // The three events leave exactly one recent connection, carrying the network's SSID and
        // directory ID.
        Vector<RecentConnectionRecord> recents = RecentConnectionHelper.getInstance(mContext).getRecentConnections();
        assertEquals(1, recents.size());
        assertEquals("Cafe", recents.get(0).getSsid());
        assertEquals("10", recents.get(0).getDirId());

        mContext.sendBroadcast(new Intent("lk.dialog.wifi.ConnectivityChange").putExtra("CONNECTION_EVENT",
                new ConnectionMgr.ConnectionEvent(ConnectionMgr.ConnectionState.ONLINE, "WIFI")));
        // The ONLINE event goes out as a broadcast; idling the main looper delivers it to
        // receivers, after which the test expects uploads to follow.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> uploads = mServer.getSqm().getUploads();
        // Uploads arrive asynchronously, so this waits up to about ten seconds (100 × 100 ms) for
        // two of them. If one never comes, find() returns "" and the assertions below fail with
        // that text as their message.
        for (int i = 0; i < 100 && uploads.size() < 2; i++) {
            Thread.sleep(100);
        }
        String connection = find(uploads, "/sqm/connection ");
        String client = find(uploads, "/sqm/client ");
        // The connection upload is a single list holding both the start and stop stages of the
        // Cafe session with directory 10.
        assertTrue(connection, connection.startsWith("/sqm/connection <connectionList><connection>"));
        assertTrue(connection, connection.contains("<stage>start</stage>") && connection.contains("<stage>stop</stage>"));
        assertTrue(connection, connection.contains("<ssid>Cafe</ssid>") && connection.contains("<directoryId>10</directoryId>"));
        assertTrue(client, client.contains("<clientList><client>"));
    }

    @Test
    public void recordThatCannotBeWrittenIsReportedAsFailed() {
        SQMWifiConnectionRecord record = new SQMWifiConnectionRecord();
        // a folder where the record file belongs: opening the file for writing fails
        assertTrue(new File(record.getFileName(mContext)).mkdirs());
        assertEquals(SQMRecord.SQM_ERR_CODE.ERR_FAIL,
                SQMDataCollector.getInstance(mContext).WriteSQMRecord(record, "<connection></connection>"));
    }

    private static String find(List<String> uploads, String prefix) {
        // Iterates under the list's lock because uploads may still be arriving while the test
        // reads.
        synchronized (uploads) {
            for (String upload : uploads) {
                if (upload.startsWith(prefix)) {
                    return upload;
                }
            }
        }
        return "";
    }
}
