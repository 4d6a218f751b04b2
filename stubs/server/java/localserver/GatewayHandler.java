// Stand-in for a hotspot's access gateway and, off its
// hotspots, for the Internet behind the "am I online" URL. The hotspots and accounts are in
// data/gateway.txt; associate(ssid) is the radio's part: it says which hotspot the device is on.
// Until the device is logged in there, the am-I-online URL is answered with a WISPr Redirect (on a
// CG hotspot first with a PreLogin captcha), afterwards with the online page (AmIOnHandler). The
// credentials POSTed to the https LoginURL are checked against the accounts, a logoff (150) ends
// the session, and the GC and CG portals serve a captcha page and their captcha replies. The https
// side is an HttpsServer with the JVM's key store (javax.net.ssl.keyStore: a self-signed
// certificate for 127.0.0.1/localhost, which the app trusts through javax.net.ssl.trustStore).
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class GatewayHandler implements HttpHandler {

    private static final String GIS_START = "<WISPAccessGatewayParam"
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:noNamespaceSchemaLocation=\"http://www.wballiance.net/wispr_2_0.xsd\">";
    /** CG: how many PreLogin polls the client may make, and how long the gateway holds each one. */
    private static final int PRELOGIN_RETRY_LIMIT = 60;
    private static final long PRELOGIN_HOLD_MS = 2000;

    private final LocalServer mServer;
    private final HttpHandler mOnline = new AmIOnHandler();
    private HttpsServer mHttps;
    private ExecutorService mThreads;
    /** -Dlocalserver.seed makes the captcha letters the same from one run to the next. */
    private final Random mRandom = Long.getLong("localserver.seed") != null
            ? new Random(Long.getLong("localserver.seed")) : new SecureRandom();

    /** The hotspot the device is associated with, null when it is on none. */
    private String mSsid;
    /**
     * Sessions are keyed by hotspot alone, so the gateway serves one device; a real captive-portal
     * gateway keeps a session for each client.
     */
    private final Map<String, Session> mSessions = new HashMap<String, Session>();

    /** A device's state on one hotspot. */
    private static class Session {
        String mUser;           // logged in as
        String mPendingUser;    // GC: credentials accepted, captcha outstanding
        String mCaptcha;        // the letters the captcha page shows
        boolean mCaptchaSolved;
        int mPolls;
    }

    GatewayHandler(LocalServer server) {
        mServer = server;
    }

    /** Registers the gateway's http paths and starts its https side on a free port. */
    void start(HttpServer http) throws IOException {
        http.createContext("/amion", this);
        http.createContext("/gw/", this);
        mHttps = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try {
            mHttps.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        mHttps.createContext("/gw/", this);
        // a CG poll is held open while the captcha page is answered
        mThreads = Executors.newCachedThreadPool();
        mHttps.setExecutor(mThreads);
        mHttps.start();
    }

    void stop() {
        mHttps.stop(0);
        mThreads.shutdownNow();
    }

    public String getHttpsUrl() {
        return "https://127.0.0.1:" + mHttps.getAddress().getPort();
    }

    /** The device joined the network ssid (null: left it). */
    public synchronized void associate(String ssid) {
        mSsid = ssid;
    }

    /** Who is logged in on the hotspot ssid, or null. */
    public synchronized String loggedInUser(String ssid) {
        return session(ssid).mUser;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/amion")) {
                amIOn(exchange);
            } else if (portal() == null) {
                // off a hotspot no gateway is in reach
                LocalServer.reply(exchange, 404, "");
            } else if (path.equals("/gw/login") && exchange.getRequestMethod().equals("POST")) {
                login(exchange, LocalServer.params(LocalServer.readBody(exchange)));
            } else if (path.equals("/gw/results")) {
                loginResults(exchange);
            } else if (path.equals("/gw/captcha")) {
                captcha(exchange);
            } else if (path.equals("/gw/prelogin")) {
                preLoginResults(exchange);
            } else if (path.equals("/gw/logoff")) {
                logoff(exchange);
            } else {
                LocalServer.reply(exchange, 404, "");
            }
        } catch (Exception e) {
            LocalServer.reply(exchange, 500, String.valueOf(e));
        }
    }

    private void amIOn(HttpExchange exchange) throws IOException {
        String portal = portal();
        Session session;
        synchronized (this) {
            session = session(mSsid);
        }
        if (portal == null || session.mUser != null) {
            mOnline.handle(exchange);
        } else if (portal.equals("CG") && !session.mCaptchaSolved) {
            synchronized (this) {
                session.mPolls = 0;
            }
            replyGis(exchange, "<PreLogin>\n"
                    + tag("MessageType", 100) + tag("ResponseCode", 0) + tag("PreLoginMethod", "Captcha")
                    + tag("PreLoginURL", getHttpsUrl() + "/gw/captcha")
                    + tag("PreLoginResultsURL", getHttpsUrl() + "/gw/prelogin")
                    + tag("RetryLimit", PRELOGIN_RETRY_LIMIT) + "</PreLogin>", "");
        } else {
            if (portal.equals("DS")) {
                // the native DS library logs in past this gateway, which does not see it: the
                // Redirect that sends the device to that login opens the gateway
                synchronized (this) {
                    session.mUser = "DS";
                }
            }
            String loginBase = portal.equals("GIS-HTTP") ? mServer.getBaseUrl() : getHttpsUrl();
            replyGis(exchange, "<Redirect>\n"
                    + tag("AccessProcedure", "1.0") + tag("LocationName", mSsid)
                    + tag("LoginURL", loginBase + "/gw/login")
                    + tag("MessageType", 100) + tag("ResponseCode", 0) + "</Redirect>", "");
        }
    }

    /** 100 for an unknown account, 50 with the LogoffURL, or on GC 201 until the captcha is solved. */
    private void login(HttpExchange exchange, List<String[]> form) throws IOException {
        String user = LocalServer.param(form, "UserName");
        String password = LocalServer.param(form, "Password");
        user = user == null ? "" : user.substring(user.lastIndexOf('/') + 1);
        if (password == null || !password.equals(accounts().get(user))) {
            replyGis(exchange, "<AuthenticationReply>\n"
                    + tag("MessageType", 120) + tag("ResponseCode", 100) + "</AuthenticationReply>", "");
        } else if (portal().equals("GC")) {
            synchronized (this) {
                Session session = session(mSsid);
                session.mPendingUser = user;
                session.mCaptchaSolved = false;
                session.mCaptcha = null;
            }
            replyGis(exchange, "<AuthenticationPollReply>\n"
                    + tag("MessageType", 140) + tag("ResponseCode", 201) + tag("Delay", 1)
                    + tag("LoginResultsURL", getHttpsUrl() + "/gw/results")
                    + tag("RedirectionURL", getHttpsUrl() + "/gw/captcha")
                    + tag("LogoffURL", getHttpsUrl() + "/gw/logoff") + "</AuthenticationPollReply>", "");
        } else {
            logIn(user);
            replyGis(exchange, "<AuthenticationReply>\n"
                    + tag("MessageType", 120) + tag("ResponseCode", 50)
                    + tag("LogoffURL", getHttpsUrl() + "/gw/logoff") + "</AuthenticationReply>", "");
        }
    }

    /** GC polls: 201 while the captcha is open; once solved, its CaptchaReply 50, then the login's 50. */
    private void loginResults(HttpExchange exchange) throws IOException {
        String captchaReply = "";
        int code = 201;
        synchronized (this) {
            Session session = session(mSsid);
            if (session.mUser != null) {
                code = 50;
            } else if (session.mCaptchaSolved && session.mPendingUser != null) {
                logIn(session.mPendingUser);
                captchaReply = "<CaptchaReply><MessageType>140</MessageType><ResponseCode>50</ResponseCode></CaptchaReply>\n";
            }
        }
        replyGis(exchange, "<AuthenticationPollReply>\n"
                + tag("MessageType", 140) + tag("ResponseCode", code)
                + (code == 50 ? tag("LogoffURL", getHttpsUrl() + "/gw/logoff") : tag("Delay", 1))
                + "</AuthenticationPollReply>", captchaReply);
    }

    /** GET shows the letters to type, POST answer=<letters> solves the captcha or shows new letters. */
    private void captcha(HttpExchange exchange) throws IOException {
        String answer = LocalServer.param(LocalServer.params(LocalServer.readBody(exchange)), "answer");
        String text;
        synchronized (this) {
            Session session = session(mSsid);
            if (answer != null && answer.equalsIgnoreCase(session.mCaptcha)) {
                session.mCaptchaSolved = true;
                notifyAll();
                text = "<p>Thank you, you are being connected.</p>";
            } else {
                if (answer != null || session.mCaptcha == null) {
                    session.mCaptcha = newCaptcha();
                }
                text = (answer != null ? "<p>Wrong letters, try again.</p>\n" : "")
                        + "<p>Type these letters: <b id=\"captcha\">" + session.mCaptcha + "</b></p>\n"
                        + "<form method=\"post\" action=\"/gw/captcha\"><input name=\"answer\"/>"
                        + "<input type=\"submit\" value=\"Go on\"/></form>";
            }
        }
        reply(exchange, "<html><head><title>" + mSsid + "</title></head><body>\n" + text + "\n</body></html>");
    }

    /** CG polls, each held until the captcha is solved or PRELOGIN_HOLD_MS pass: 50 or 201. */
    private void preLoginResults(HttpExchange exchange) throws IOException, InterruptedException {
        int code;
        int polls;
        synchronized (this) {
            Session session = session(mSsid);
            long end = System.currentTimeMillis() + PRELOGIN_HOLD_MS;
            while (!session.mCaptchaSolved && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            code = session.mCaptchaSolved ? 50 : 201;
            polls = ++session.mPolls;
        }
        replyGis(exchange, "<PreLoginStatusReply>\n"
                + tag("MessageType", 100) + tag("ResponseCode", code) + tag("RetryCount", polls)
                + "</PreLoginStatusReply>", "");
    }

    private void logoff(HttpExchange exchange) throws IOException {
        synchronized (this) {
            Session session = session(mSsid);
            if (session.mUser != null) {
                System.out.println("gateway: " + session.mUser + " logged off from " + mSsid);
            }
            mSessions.remove(mSsid);
        }
        replyGis(exchange, "<LogoffReply>\n"
                + tag("MessageType", 130) + tag("ResponseCode", 150) + "</LogoffReply>", "");
    }

    private synchronized void logIn(String user) {
        Session session = session(mSsid);
        session.mUser = user;
        session.mPendingUser = null;
        System.out.println("gateway: " + user + " logged in on " + mSsid);
    }

    private Session session(String ssid) {
        Session session = mSessions.get(ssid);
        if (session == null) {
            session = new Session();
            mSessions.put(ssid, session);
        }
        return session;
    }

    private String newCaptcha() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder captcha = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            captcha.append(letters.charAt(mRandom.nextInt(letters.length())));
        }
        return captcha.toString();
    }

    /** The portal of the hotspot the device is on, null when it is on none of data/gateway.txt. */
    private String portal() throws IOException {
        String ssid;
        synchronized (this) {
            ssid = mSsid;
        }
        for (String[] line : lines("hotspot")) {
            if (line[2].equals(ssid)) {
                return line[1];
            }
        }
        return null;
    }

    private Map<String, String> accounts() throws IOException {
        Map<String, String> accounts = new HashMap<String, String>();
        for (String[] line : lines("account")) {
            accounts.put(line[1], line[2]);
        }
        return accounts;
    }

    /** data/gateway.txt lines "<kind> <word> <rest of the line>", # starts a comment. */
    private List<String[]> lines(String kind) throws IOException {
        List<String[]> lines = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(mServer.getDataDir(), "gateway.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] words = line.trim().split(" +", 3);
            if (words.length == 3 && words[0].equals(kind)) {
                lines.add(words);
            }
        }
        return lines;
    }

    /** A flat GIS element: the client's parser takes no attributes, nesting or text between them. */
    private static String tag(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">\n";
    }

    /** A portal page with the WISPr message in a comment, as gateways send it, and any captcha block after it. */
    private static void replyGis(HttpExchange exchange, String message, String captchaBlock) throws IOException {
        reply(exchange, "<html><head><title>Hotspot</title></head><body>\n<!--\n"
                + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + GIS_START + "\n" + message
                + "\n</WISPAccessGatewayParam>\n-->\n" + captchaBlock + "</body></html>");
    }

    private static void reply(HttpExchange exchange, String html) throws IOException {
        LocalServer.reply(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
