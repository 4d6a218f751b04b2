/*
 * Stand-in for a phone's launcher and screen, run under Robolectric (the app's host). It resolves the
 * manifest's MAIN/LAUNCHER activity, starts it, starts each activity that the app asks for, lets the
 * main looper run, then prints the visible texts of the screen shown and writes a PNG of it
 * (target/start.png). Like a phone, it stops the app when the app crashes, after the app's own
 * crash handler ran. It is run by the README's start command, never by the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import localserver.LocalServer;
import lk.dialog.wifi.Util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = { Radio.class, Traffic.class })
public class Launcher
{
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> mStopped = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
	private int mStartId;
	/** {caller, intent, started activity} of each start for a result not yet handed back. */
	private final List<Object[]> mForResult = new ArrayList<>();
	private int mToasts;
	/** The crash that stopped the app, on whichever thread it came. */
	private static volatile Throwable sCrash;

	/** Ends the start when the app has crashed. */
	static class Stopped extends Error
	{
	}

	@Test
	public void start() throws Exception
	{
		// The local server plays the provisioning server and the hotspots; the app is pointed at it
		// by TestProfile.xml, which App reads once as it is created (hence the lazy application).
		LocalServer server = LocalServer.start(LocalServer.DEFAULT_PORT, new File("stubs/server/data"));
		server.writeTestProfile(new File(Constants.SDCARD_DIR));
		Radio.sOnAssociate = server.getGateway()::associate;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The phone's own last handler of a crash, which the app's handler (set in App) hands it on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			sCrash = e;
			// A phone kills the whole process on a crash; this error only unwinds the thread it is
			// thrown on, so runApp notices a crash off the main thread through sCrash on its next
			// pass.
			throw new Stopped();
		});
		Application app = RuntimeEnvironment.getApplication();
		Radio.of(app).start(new File("stubs/host/scan.txt"));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(ri.activityInfo.packageName, ri.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		System.out.println("launcher: starting " + ri.activityInfo.name);
		try
		{
			try
			{
				launch(main);
				runApp();
				for (String step : System.getProperty("start.input", "").split(";"))
					if (!step.trim().isEmpty())
						input(step.trim());
			}
			catch (RuntimeException e)
			{
				// thrown on the main thread: it goes to the thread's uncaught-exception handler
				Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			}
		}
		catch (Stopped s)
		{
			System.out.println("app stopped: " + sCrash);
			File trace = new File(Constants.STACK_TRACE_FILE_1);
			if (trace.exists())
				System.out.println("stack trace file " + trace + ":\n" + new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8));
			return;
		}
		Activity shown = shownActivity();
		System.out.println("screen shown: " + shown.getClass().getName());
		View root = shown.getWindow().getDecorView();
		printTexts(root);
		for (Notification n : notifications())
			System.out.println("notification: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("dialog in front:");
			printTexts(dialog.getWindow().getDecorView());
		}
		writePng(root, System.getProperty("start.png", "target/start.png"));
	}

	/**
	 * Starts every activity the app asks for, hands a finished activity's result to the one that asked
	 * for it, and runs the main looper until 30 quiet seconds pass.
	 */
	void runApp() throws Exception
	{
		for (int quiet = 0; quiet < 30; )
		{
			if (sCrash != null)
				throw new Stopped();
			// Each pass sleeps 0.3 s of real time but moves the main looper's clock a whole
			// second, so the app's timers run ahead of wall-clock time, unlike on a phone.
			Thread.sleep(300);
			second();
			for (Object[] r : new ArrayList<>(mForResult))
				if (((Activity) r[2]).isFinishing())
				{
					mForResult.remove(r);
					ShadowActivity done = shadowOf((Activity) r[2]);
					shadowOf((Activity) r[0]).receiveResult((Intent) r[1], done.getResultCode(), done.getResultIntent());
				}
			settle();
			runServices();
			IntentForResult next = shadowOf(mStack.get(0).get()).getNextStartedActivityForResult();
			if (next == null)
			{
				quiet++;
				continue;
			}
			quiet = 0;
			// An intent with no component counts as another app's even when one of the app's own
			// activities would take it; Android resolves such intents against every installed app,
			// this one included.
			if (next.intent.getComponent() == null)
			{
				// another app's part (a browser, a chooser)
				System.out.println("app asks another app for: " + next.intent);
				continue;
			}
			System.out.println("app starts: " + next.intent.getComponent().getClassName());
			Activity caller = shownActivity();
			launch(next.intent);
			if (next.requestCode >= 0)
				mForResult.add(new Object[] { caller, next.intent, shownActivity() });
		}
		// Only the latest toast's text is printed, however many toasts showed during the run.
		if (ShadowToast.shownToastCount() > mToasts)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		mToasts = ShadowToast.shownToastCount();
	}

	/**
	 * What the user does on the screen: "tap:ID" touches the view with that id (or, with no such id, the view
	 * with that number as its id or that shows that text), "tap:ID=N" picks item N of
	 * that list or spinner, "hold:ID=N" long-presses item N of that list, "swipe:ID=right" or "=left" drags a
	 * finger across the view, "menu:ID" picks that item of the screen's options menu,
	 * "type:ID=TEXT" types into a field (on the dialog in front if one shows, else on the screen),
	 * "web:FORM" submits form data (name=value&...) on the page of the web view shown, "back" presses Back (on the dialog in front if one shows),
	 * "wait:N" lets N seconds pass, "notification" taps the newest notification,
	 * "screen:off" and "screen:on" turn the screen off and on; what the phone or another app sends:
	 * "intent:ACTION" or "intent:ACTION=URI".
	 */
	void input(String step) throws Exception
	{
		System.out.println("user: " + step);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (step.equals("back"))
		{
			if (dialog != null && dialog.isShowing())
				dialog.onBackPressed();
			else
				shownActivity().onBackPressed();
			runApp();
			return;
		}
		if (step.startsWith("screen:"))
		{
			boolean on = step.equals("screen:on");
			Application app = RuntimeEnvironment.getApplication();
			shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).turnScreenOn(on);
			app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
			runApp();
			return;
		}
		if (step.equals("notification"))
		{
			List<Notification> shown = notifications();
			// The notification stays after the tap whatever its auto-cancel flag, unlike on a
			// phone.
			shown.get(shown.size() - 1).contentIntent.send();
			runApp();
			return;
		}
		if (step.startsWith("wait:"))
		{
			for (int i = 0; i < Integer.parseInt(step.substring(5)); i++)
			{
				Thread.sleep(1000);
				second();
			}
			runApp();
			return;
		}
		String[] kv = step.substring(step.indexOf(':') + 1).split("=", 2);
		if (step.startsWith("intent:"))
		{
			deliver(new Intent(kv[0], kv.length > 1 ? Uri.parse(kv[1]) : null));
			runApp();
			return;
		}
		View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : shownActivity().getWindow().getDecorView();
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int id = res.getIdentifier(kv[0], "id", "lk.dialog.wifi");
		if (id == 0)
			id = res.getIdentifier(kv[0], "id", "android");
		if (step.startsWith("menu:"))
		{
			shownActivity().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
			runApp();
			return;
		}
		// getIdentifier gives a number as it is, an id that the code sets itself
		View v = root.findViewById(id);
		if (v == null)
			v = find(root, t -> t instanceof TextView && ((TextView) t).getText().toString().equals(kv[0]) && t.isShown()
					&& t.getGlobalVisibleRect(new Rect()));
		if (step.startsWith("web:"))
		{
			// the page as it shows, then as the form's answer shows it
			WebView web = (WebView) find(shownActivity().getWindow().getDecorView(), t -> t instanceof WebView);
			System.out.println("  page: " + page(web, null));
			System.out.println("  page: " + page(web, step.substring(4)));
		}
		else if (v == null)
			System.out.println("  no " + kv[0] + " on the screen");
		else if (step.startsWith("type:"))
			((TextView) v).setText(kv[1]);
		else if (step.startsWith("swipe:"))
		{
			float from = kv[1].equals("right") ? 0.1f : 0.9f;
			finger(root, v, from, 1 - from);
		}
		else if (step.startsWith("hold:"))
		{
			// scrolled to the item first, as the user does; the long press unanchored, so that the
			// context menu shows as a dialog, as on the Android the app was written for
			AdapterView<?> list = (AdapterView<?>) v;
			list.setSelection(Integer.parseInt(kv[1]));
			shadowOf(Looper.getMainLooper()).idle();
			list.getChildAt(Integer.parseInt(kv[1]) - list.getFirstVisiblePosition()).performLongClick();
		}
		else if (kv.length > 1 && v instanceof AbsSpinner)
			((AbsSpinner) v).setSelection(Integer.parseInt(kv[1]));
		else if (kv.length > 1)
			((AdapterView<?>) v).performItemClick(v, Integer.parseInt(kv[1]), 0);
		else
			finger(root, v, 0.5f, 0.5f);
		runApp();
	}

	/**
	 * A finger on the screen at v's place: down at fromX of its width, drawn to toX, up,
	 * so the view that the screen gives the touch to (v or one in front of it) receives it.
	 */
	void finger(View root, View v, float fromX, float toX)
	{
		Rect r = new Rect();
		v.getGlobalVisibleRect(r);
		float x = r.left + r.width() * fromX, y = r.exactCenterY(), dx = r.width() * (toX - fromX) / 5;
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; dx != 0 && i <= 5; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x + dx * 5, y, 0));
	}

	/** As Android delivers an intent: to the app's activity, else service, else receivers whose manifest filter takes it. */
	void deliver(Intent intent) throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		List<ResolveInfo> activities = app.getPackageManager().queryIntentActivities(intent, 0);
		List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
		if (!activities.isEmpty())
			launch(intent.setClassName(app, activities.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		else if (!services.isEmpty())
			app.startService(intent.setClassName(app, services.get(0).serviceInfo.name));
		else
			app.sendBroadcast(intent);
	}

	/**
	 * A second of the phone's clock, in which the app moves -Dstart.traffic bytes (received; a tenth of it sent)
	 * and the screen draws the window shown (a view's scrolling moves on as it is drawn).
	 */
	void second()
	{
		long bytes = Long.getLong("start.traffic", 20000);
		Traffic.flow(bytes, bytes / 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The window is drawn only once per simulated second, not once per frame as on a phone, so
		// scrolling and animations move in one-second steps.
		draw(shownActivity().getWindow().getDecorView());
	}

	/** Runs each service the app started (created once, then given each start command). */
	@SuppressWarnings("unchecked")
	void runServices() throws Exception
	{
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
		{
			String name = i.getComponent().getClassName();
			// A service that stopped itself keeps its instance here and gets the next start
			// command on it; Android would destroy it and create a new one.
			if (!mServices.containsKey(name))
				mServices.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create());
			// Start ids count up across all services together; Android numbers them for each
			// service separately.
			mServices.get(name).withIntent(i).startCommand(0, ++mStartId);
		}
	}

	/** A new screen goes in front: the one shown is paused, then stopped, as on a phone. */
	@SuppressWarnings("unchecked")
	void launch(Intent intent) throws Exception
	{
		ActivityController<? extends Activity> prev = top();
		if (prev != null)
			prev.pause();
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// Every start builds a new instance on one stack: launch modes and flags such as NEW_TASK,
		// SINGLE_TOP or CLEAR_TOP, which Android honours, change nothing here.
		mStack.add(Robolectric.buildActivity(cls, intent).setup());
		if (prev != null)
			mStopped.add(prev.stop());
	}

	/** Screens the app finished are destroyed, and the one they covered comes back. */
	void settle()
	{
		for (ActivityController<? extends Activity> c : new ArrayList<>(mStack))
			if (c.get().isFinishing() && !c.get().isDestroyed())
			{
				if (!mStopped.remove(c))
					c.pause().stop();
				c.destroy();
			}
		ActivityController<? extends Activity> top = top();
		if (top != null && mStopped.remove(top))
			top.restart().resume();
	}

	ActivityController<? extends Activity> top()
	{
		for (int i = mStack.size() - 1; i >= 0; i--)
			if (!mStack.get(i).get().isFinishing())
				return mStack.get(i);
		return null;
	}

	Activity shownActivity()
	{
		ActivityController<? extends Activity> top = top();
		return (top != null ? top : mStack.get(mStack.size() - 1)).get();
	}

	static void printTexts(View v) throws IOException
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  text: " + ((TextView) v).getText());
		if (v instanceof WebView)
			System.out.println("  page: " + page((WebView) v, null));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}

	/** The browser engine's part: the text of the web view's page, after posting the form data if any. */
	static String page(WebView view, String form) throws IOException
	{
		// Unlike a browser engine, this fetches the last loaded URL again on every call and runs
		// no scripts. It posts the form to that URL itself rather than to the form's action;
		// setting doOutput makes the request a POST.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
		if (form != null)
		{
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		}
	}

	/** The first view, v or one inside it, that the test takes. */
	static View find(View v, Predicate<View> test)
	{
		if (test.test(v))
			return v;
		View found = null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = find(((ViewGroup) v).getChildAt(i), test);
		return found;
	}

	static List<Notification> notifications()
	{
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	static Bitmap draw(View root)
	{
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		return bmp;
	}

	static void writePng(View root, String path) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(path))
		{
			draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + path);
	}
}
