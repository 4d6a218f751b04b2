/*
 * installProfile writes a minimal set of profile files plus a 7×5 PNG logo into the Profile
 * directory, loads them into Config, and requires the result to be valid. Tests that show profile
 * values call it and set the activated state to 2; tearDown sets the state back to 0 and
 * uninitializes Config. Each test builds an activity with Robolectric, clicks a button, and reads
 * the next started activity or service, or the latest toast, from the shadows.
 */
package lk.dialog.wifi.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import lk.dialog.wifi.Auth.DSService;
import lk.dialog.wifi.Data.ApplicationPrefs;
import lk.dialog.wifi.Data.Config;
import lk.dialog.wifi.R;
import lk.dialog.wifi.Util.App;
import lk.dialog.wifi.Util.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** About, More info, send logs, and the dashboard's hotspot finder (the screens that show profile values). */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	/** Writes a minimal profile (provisioning.md §2) into the app's Profile dir and loads it into Config. */
	static void installProfile(Application app) throws Exception {
		// Mode 0 is the private mode, matching the Profile directory the app itself uses.
		File dir = app.getDir("Profile", 0);
		write(new File(dir, "Profile.XML"), "<Profile id=\"DLG01\"><AccountID>1001</AccountID><Name>Dialog</Name>"
				+ "<Version>3</Version><Status>test</Status><TargetBundle><Platform>Android</Platform><Version>1.0</Version></TargetBundle></Profile>");
		// This HotspotFinderURL is exactly the URI that hotspotFinderOpensProfileUrl expects the
		// dashboard to open.
		write(new File(dir, "Engine.XML"), "<Engine><HotspotFinderURL>http://127.0.0.1:8080/finder</HotspotFinderURL>"
				+ "<NetworkDirectory><Directory><DirectoryID>10</DirectoryID><DirectoryFileName>Directory10.xml</DirectoryFileName>"
				+ "<Media>WiFi</Media></Directory></NetworkDirectory></Engine>");
		write(new File(dir, "ServiceInterface.XML"), "<ServiceInterface><Service Name=\"UpdateService\"><URL>http://127.0.0.1:8080/mo/update</URL></Service></ServiceInterface>");
		write(new File(dir, "Accounts.XML"), "<Accounts><Account><Attributes><Domain><List><Value>dialog.lk</Value></List></Domain></Attributes></Account></Accounts>");
		// Directory 10 with version 5 is what More info later shows as "10 [5]".
		write(new File(dir, "Directory10.xml"), "<NetworkDirectory id=\"10\" version=\"5\"></NetworkDirectory>");
		write(new File(dir, "UIConfig.XML"), "<UIConfig><ReBrand><LogoImage>logo.png</LogoImage></ReBrand></UIConfig>");
		// The logo's width of 7 pixels is what the About test checks to show this file was the one
		// displayed.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "logo.png"));
		Config config = Config.getInstance(app);
		config.setConfigPath(dir + "/");
		config.loadConfig();
		// A profile that fails to load stops the test here, rather than in a later and less
		// obvious assertion.
		assertTrue(config.isValid());
	}

	static void write(File f, String text) throws IOException {
		// Parent directories are created first, since callers also write outside the app's own
		// directories, such as the stack-trace file.
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	/** Statics outlive a test: an activated state left behind makes the next App start re-send its activation. */
	@After
	public void tearDown() {
		ApplicationPrefs.getInstance(RuntimeEnvironment.getApplication()).setActivatedState(0);
		Config.uninitialize();
	}

	@Test
	public void showsVersionAndLogoAndMoreInfoShowsProfile() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		installProfile(app);
		// Unlike state 0 in moreInfoBeforeActivationSaysNotActivated, state 2 here leads More info
		// to show the profile's values.
		ApplicationPrefs.getInstance(app).setActivatedState(2);

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String version = ((TextView) about.findViewById(R.id.AboutActivity_appversion)).getText().toString();
		// startsWith is used because the version line may carry more text after the product
		// version.
		assertTrue(version, version.startsWith(app.getString(R.string.moreinfo_app_version) + " " + App.getProductVersion(app)));
		BitmapDrawable logo = (BitmapDrawable) ((ImageView) about.findViewById(R.id.logoimage)).getDrawable();
		assertEquals(7, logo.getBitmap().getWidth());

		about.findViewById(R.id.more_info_btn).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MoreInfoActivity.class.getName(), next.getComponent().getClassName());

		MoreInfoActivity info = Robolectric.buildActivity(MoreInfoActivity.class, next).setup().get();
		assertEquals(app.getString(R.string.moreinfo_profile_id) + " DLG01", text(info, R.id.moreinfo_proifle_ID));
		// Profile version 3 with Status "test" gives the version line followed by the test-mode
		// line.
		assertEquals(app.getString(R.string.moreinfo_profile_version) + " 3\n" + app.getString(R.string.moreinfo_test_mode),
				text(info, R.id.moreinfo_profile_version));
		assertEquals(app.getString(R.string.moreinfo_directory) + "\n10 [5]", text(info, R.id.moreinfo_directory));
	}

	@Test
	public void moreInfoBeforeActivationSaysNotActivated() {
		Application app = RuntimeEnvironment.getApplication();
		ApplicationPrefs.getInstance(app).setActivatedState(0);

		MoreInfoActivity info = Robolectric.buildActivity(MoreInfoActivity.class).setup().get();
		assertEquals(app.getString(R.string.moreinfo_profile_id) + " " + app.getString(R.string.moreinfo_unactivated),
				text(info, R.id.moreinfo_proifle_ID));
	}

	@Test
	public void sendLogsFlushesDsLogZipsLogFoldersAndOpensChooser() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A stack-trace file written beforehand shows that the zip includes the external folder as
		// well as the running log. The old zip is deleted so the checks read a new one.
		File trace = new File(Constants.STACK_TRACE_FILE_1);
		write(trace, "earlier crash");
		new File(Constants.OM_LOG_ZIP).delete();

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.seng_logsbtn).performClick();

		// The click starts DSService with ACTION_FLUSHLOG and opens a chooser around an
		// ACTION_SEND of the zip as application/zip.
		Intent flush = shadowOf(app).getNextStartedService();
		assertEquals(DSService.class.getName(), flush.getComponent().getClassName());
		assertEquals(DSService.ACTION_FLUSHLOG, flush.getAction());

		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/zip", send.getType());
		assertEquals(Uri.fromFile(new File(Constants.OM_LOG_ZIP)), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Both log folders: the app's LOG dir (the running log) and OM_DIR on external storage.
		File log = app.getDir("LOG", 0).listFiles()[0];
		// Zip entries are named by absolute path without the leading slash, so each file is looked
		// up that way.
		ZipFile zip = new ZipFile(Constants.OM_LOG_ZIP);
		assertTrue(zip.getEntry(log.getAbsolutePath().substring(1)) != null);
		assertTrue(zip.getEntry(trace.getAbsolutePath().substring(1)) != null);
		zip.close();
		// After sending, the button stays disabled.
		assertFalse(about.findViewById(R.id.seng_logsbtn).isEnabled());
	}

	@Test
	public void sendLogsWithoutExternalStorageOnlyWarns() {
		Application app = RuntimeEnvironment.getApplication();
		// With external storage removed, the click only shows the sdcard_check toast and starts no
		// activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.seng_logsbtn).performClick();

		assertEquals(app.getString(R.string.sdcard_check), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void hotspotFinderOpensProfileUrl() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		installProfile(app);
		ApplicationPrefs.getInstance(app).setActivatedState(2);

		// The dashboard needs only create() before the click opens the profile's HotspotFinderURL
		// as ACTION_VIEW.
		MainDashboardActivity dash = Robolectric.buildActivity(MainDashboardActivity.class).create().get();
		dash.findViewById(R.id.find_hotspots).performClick();

		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://127.0.0.1:8080/finder"), view.getData());
	}

	/**
	 * Reads a TextView's text by id; an id missing from the layout ends in a NullPointerException.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
