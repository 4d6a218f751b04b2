/*
 * Feeds hand-written gateway pages to the GIS, captcha and CG message parsers and checks what they
 * extract or reject. Each GIS message is wrapped in a page with an XML declaration and a
 * WISPAccessGatewayParam element inside an HTML comment. The GIS cases cover a comment inside a
 * value, nested and self-closing elements and loose text between elements. The last test cuts
 * replies off before their closing tags and expects parse to return false.
 */
package lk.dialog.wifi.Auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The WISPr, captcha and PreLogin parsers on gateway pages as they arrive. */
@RunWith(RobolectricTestRunner.class)
public class GatewayMessageParserTest {
	private static final String PAGE_START = "<html><head><title>Hotspot</title></head><body>\n<!--\n"
			+ "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WISPAccessGatewayParam"
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n";
	private static final String PAGE_END = "\n</WISPAccessGatewayParam>\n-->\n</body></html>";

	/** Parses the page on a thread of its own, as the HTTP worker does, and fails if that takes over 10 s. */
	private static GISInfo parseGis(String message) throws Exception {
		GISMessageParser parser = new GISMessageParser();
		// Daemon threads keep a parser stuck in a loop from holding the JVM open after
		// shutdownNow.
		ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
		try {
			Future<Boolean> parsed = worker.submit(() -> parser.parse(PAGE_START + message + PAGE_END));
			// The 10 second limit turns a hang into a TimeoutException instead of a stuck test;
			// when parse returns false, the message becomes the failure text.
			assertTrue(message, parsed.get(10, TimeUnit.SECONDS));
			return parser.getGISInfo();
		} finally {
			worker.shutdownNow();
		}
	}

	@Test
	public void gisElementsStartingWithACommentANestedOrAnEmptyElement() throws Exception {
		GISInfo reply = parseGis("<AuthenticationReply>\n<MessageType>120</MessageType>\n"
				+ "<ResponseCode><!-- accepted -->50</ResponseCode>\n"
				+ "<LogoffURL>https://gw.example/logoff</LogoffURL>\n</AuthenticationReply>");
		assertEquals(50, reply.getResponseCode());
		assertEquals("https://gw.example/logoff", reply.getLogoffURL());

		GISInfo redirect = parseGis("<Redirect>\n<AccessProcedure>1.0</AccessProcedure>\n"
				+ "<LocationName><Name>Dialog Wi-Fi</Name></LocationName>\n<AccessLocation/>\n"
				+ "<LoginURL>https://gw.example/login</LoginURL>\n"
				+ "<MessageType>100</MessageType>\n<ResponseCode>0</ResponseCode>\n</Redirect>");
		assertEquals(100, redirect.getMessageType());
		assertEquals("https://gw.example/login", redirect.getLoginURL());
	}

	@Test
	public void gisTextBetweenElementsIsPassedOver() throws Exception {
		GISInfo redirect = parseGis("<Redirect>\n<AccessProcedure>1.0</AccessProcedure>\n"
				+ "Welcome to Dialog Wi-Fi\n<LoginURL>https://gw.example/login</LoginURL>\n"
				+ "<MessageType>100</MessageType>\n<ResponseCode>0</ResponseCode>\n</Redirect>");
		assertEquals(100, redirect.getMessageType());
		assertEquals("https://gw.example/login", redirect.getLoginURL());
	}

	@Test
	public void truncatedCaptchaRepliesAreNotParsed() {
		String poll = PAGE_START + "<AuthenticationPollReply>\n<MessageType>140</MessageType>\n"
				+ "<ResponseCode>201</ResponseCode>\n<Delay>1</Delay>\n</AuthenticationPollReply>" + PAGE_END;
		// The captcha reply goes in before </body> without a closing CaptchaReply tag.
		assertFalse(new CaptchaMessageParser().parse(poll.replace("</body>",
				"<CaptchaReply><MessageType>140</MessageType><ResponseCode>50</ResponseCode>")));

		// The PreLogin block has no closing tag and the page no end at all.
		assertFalse(new CGMessageParser().parse(PAGE_START + "<PreLogin>\n<MessageType>100</MessageType>\n"
				+ "<ResponseCode>0</ResponseCode>\n<PreLoginMethod>Captcha</PreLoginMethod>\n"));
	}
}
