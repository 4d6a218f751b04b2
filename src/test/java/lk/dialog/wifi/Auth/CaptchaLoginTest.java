package lk.dialog.wifi.Auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import lk.dialog.wifi.R;
import lk.dialog.wifi.Ui.BrowserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** GC and CG captcha logins: BrowserActivity shows the gateway's captcha page, the user solves it. */
public class CaptchaLoginTest extends GatewayTestBase {
	private final List<Integer> mBrowserEvents = new ArrayList<Integer>();

	/** Event 26 opens BrowserActivity as NetworksActivity does; its events are recorded on the way. */
	private BrowserActivity openBrowser() throws Exception {
		String url = (String) awaitEvent(26);
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent().putExtra("CaptchaUrl", url)).setup().get();
		// Registered after setup(), so the events that follow reach this wrapper, which records
		// each one before passing it to the activity's onNotify.
		mMgr.registerBrowserCallback((event, show) -> {
			mBrowserEvents.add(event);
			browser.onNotify(event, show);
		});
		return browser;
	}

	/** The user reads the letters on the page the browser shows and sends them. */
	private static void solveCaptcha(BrowserActivity browser) throws Exception {
		// Robolectric's WebView only records the URL it was asked to load, so the test fetches the
		// page itself.
		String url = shadowOf((WebView) browser.findViewById(R.id.help_webview)).getLastLoadedUrl();
		String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		// Takes the word characters between id="captcha"> and the next <; if none are found, the
		// page text becomes the failure message.
		Matcher letters = Pattern.compile("id=\"captcha\">(\\w+)<").matcher(page);
		assertTrue(page, letters.find());
		// The answer goes back as a form body to the URL the page came from; the cast means that
		// URL has to be HTTPS.
		HttpsURLConnection post = (HttpsURLConnection) new URL(url).openConnection();
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("answer=" + letters.group(1)).getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Thank you"));
	}

	@Test
	public void gcLogsInThenAsksForTheCaptcha() throws Exception {
		connect(hotspot("Dialog Wi-Fi Guest", "GC"));
		BrowserActivity browser = openBrowser();
		solveCaptcha(browser);
		assertEquals(50, awaitGisResult(4));
		assertEquals(List.of(27), mBrowserEvents);
		// GC's captcha success closes the browser
		assertTrue(browser.isFinishing());
		assertEquals("alice@dialog.lk", mGateway.loggedInUser("Dialog Wi-Fi Guest"));
	}

	@Test
	public void cgAsksForTheCaptchaThenLogsIn() throws Exception {
		connect(hotspot("Dialog Wi-Fi Captcha", "CG"));
		BrowserActivity browser = openBrowser();
		solveCaptcha(browser);
		assertEquals(50, awaitGisResult(4));
		// As with GC, one event, 27, follows the answer, but here the activity stays open.
		assertEquals(List.of(27), mBrowserEvents);
		assertFalse(browser.isFinishing());
		assertEquals("alice@dialog.lk", mGateway.loggedInUser("Dialog Wi-Fi Captcha"));

		// already logged in: the plain online page is handled once (14407), not a second time by CG
		mMgr.login();
		assertEquals(14407, awaitGisResult(4));
		// Waiting and then draining the main looper lets any late event land in mEvents before the
		// check that no event 4 followed the 14407 result.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mEvents.stream().noneMatch(e -> e[0].equals(4)));
	}

	/** A gateway whose every page is the given one; counts the requests. Its URL is http://.../gw/results. */
	private static HttpServer gateway(String page, AtomicInteger requests) throws IOException {
		// Port 0 lets the system pick a free loopback port, which url() reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every path gets the same page with status 200, and the counter goes up before each
		// reply.
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static String url(HttpServer server) {
		// The single context is "/", so this path reaches the same handler as any other.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/gw/results";
	}

	private static String page(String message, String captchaBlock) {
		// Puts the message in a WISPAccessGatewayParam block inside an HTML comment, with any
		// captcha markup after it and before </body>.
		return "<html><body>\n<!--\n<WISPAccessGatewayParam>\n" + message
				+ "\n</WISPAccessGatewayParam>\n-->\n" + captchaBlock + "</body></html>";
	}

	@Test
	public void cgCaptchaFailureEndsTheAttempt() throws Exception {
		HttpServer gateway = gateway(page("<PreLoginStatusReply>\n<MessageType>100</MessageType>\n"
				+ "<ResponseCode>100</ResponseCode>\n<RetryCount>1</RetryCount>\n</PreLoginStatusReply>", ""),
				new AtomicInteger());
		// The status listener does nothing; the test sees the outcome only through the latch, the
		// response code and isIdle.
		CGAuthenticator cg = new CGAuthenticator(mApp, (status, url) -> {});
		CountDownLatch done = new CountDownLatch(1);
		cg.initialize(done::countDown);
		try {
			// the poll of the PreLoginResultsURL after the user answered the captcha wrongly
			cg.mHTTPManager.sendHttpRequest(url(gateway), 0, null);
			assertTrue(done.await(20, TimeUnit.SECONDS));
			assertEquals(100, cg.getGisResponseCode());
			assertTrue(cg.isIdle());
		} finally {
			cg.exit();
			gateway.stop(0);
		}
	}

	@Test
	public void gcStopsPollingAfterTooManyCaptchaFailures() throws Exception {
		AtomicInteger polls = new AtomicInteger();
		// Every poll gets reply 201 with no delay plus a failed CaptchaReply, so polling repeats
		// as fast as the authenticator allows until its failure limit.
		HttpServer gateway = gateway(page("<AuthenticationPollReply>\n<MessageType>140</MessageType>\n"
				+ "<ResponseCode>201</ResponseCode>\n<Delay>0</Delay>\n</AuthenticationPollReply>",
				"<CaptchaReply><MessageType>140</MessageType><ResponseCode>100</ResponseCode></CaptchaReply>\n"), polls);
		GCAuthenticator gc = new GCAuthenticator(mApp, (status, url) -> {});
		CountDownLatch done = new CountDownLatch(1);
		gc.initialize(done::countDown);
		try {
			// the login's reply is polled at its URL, as after the POST of the credentials
			gc.mLastUrl = url(gateway);
			gc.mHTTPManager.sendHttpRequest(gc.mLastUrl, 0, null);
			assertTrue(done.await(60, TimeUnit.SECONDS));
			// the 16th failure logs off; no poll follows it
			Thread.sleep(2000);
			assertEquals(16, polls.get());
			assertTrue(gc.isIdle());
		} finally {
			gc.exit();
			gateway.stop(0);
		}
	}
}
