// Stand-in for the servers the app reaches over HTTP: one local
// server on 127.0.0.1 whose roles are separate handler classes registered in start(). It works
// from the small text files in its data folder (stubs/server/data). Started in-process by the
// tests and by the start; the app finds it through TestProfile.xml (writeTestProfile) and the
// URLs in its profile files, where ${base} is replaced by this server's address when served.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class LocalServer {

    /** The start's port, also named by the bundled profile (src/main/profile); -Dlocalserver.port sets it. */
    public static final int DEFAULT_PORT = Integer.getInteger("localserver.port", 8771);

    /** Written in the data files where this server's address belongs. */
    public static final String BASE_PLACEHOLDER = "${base}";

    private final HttpServer mServer;
    private final File mDataDir;
    private final SqmHandler mSqm = new SqmHandler();
    private final GatewayHandler mGateway = new GatewayHandler(this);

    private LocalServer(HttpServer server, File dataDir) {
        mServer = server;
        mDataDir = dataDir;
    }

    /** Port 0 takes any free port. */
    public static LocalServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LocalServer local = new LocalServer(server, dataDir);
        // every role registers its paths here
        server.createContext("/mo/", new ProvisioningHandler(local));
        server.createContext("/dialerid", new ClientIdHandler(local));
        server.createContext("/sqm/", local.mSqm);
        local.mGateway.start(server);
        server.start();
        return local;
    }

    public void stop() {
        mGateway.stop();
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public File getDataDir() {
        return mDataDir;
    }

    public SqmHandler getSqm() {
        return mSqm;
    }

    public GatewayHandler getGateway() {
        return mGateway;
    }

    /** The app's test-URL override (Util/App reads <external storage>/TestProfile.xml once at start). */
    public File writeTestProfile(File sdcardDir) throws IOException {
        String xml = "<ServiceInterface>"
                + "<LoginURL>" + getBaseUrl() + "/mo/login?</LoginURL>"
                + "<UpdateURL>" + getBaseUrl() + "/mo/update?</UpdateURL>"
                + "<ProfileFinderURL>" + getBaseUrl() + "/mo/findprofile?</ProfileFinderURL>"
                + "</ServiceInterface>\n";
        sdcardDir.mkdirs();
        File file = new File(sdcardDir, "TestProfile.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A data file as served: the placeholder replaced by this server's address. */
    byte[] readServed(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return text.replace(BASE_PLACEHOLDER, getBaseUrl()).getBytes(StandardCharsets.UTF_8);
    }

    static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** name/value pairs of a query or form body, decoded, in order (names may repeat). */
    static List<String[]> params(String query) {
        List<String[]> list = new ArrayList<String[]>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    list.add(new String[] { decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)) });
                }
            }
        }
        return list;
    }

    static String param(List<String[]> params, String name) {
        for (String[] pair : params) {
            if (pair[0].equals(name)) {
                return pair[1];
            }
        }
        return null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
