// Stand-in for the provisioning/update server: login with the
// profile id and PIN of data/accounts.txt (sets a session cookie), the profile finder, the job
// list built from the files held in data/profiles/<profile id>/ against the versions the client
// reports, and those files (the profile zipped flat, each directory file as it is).
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ProvisioningHandler implements HttpHandler {

    private static final String SESSION_COOKIE = "OMSESSION";
    static final String PROFILE_ZIP = "Profile.zip";

    private final LocalServer mServer;
    // session id -> profile id
    private final Map<String, String> mSessions = new ConcurrentHashMap<String, String>();

    ProvisioningHandler(LocalServer server) {
        mServer = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<String[]> query = LocalServer.params(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/mo/login")) {
                login(exchange, LocalServer.params(LocalServer.readBody(exchange)));
            } else if (path.equals("/mo/findprofile")) {
                findProfile(exchange, LocalServer.param(query, "profileid"));
            } else if (path.equals("/mo/update")) {
                jobList(exchange, query);
            } else if (path.startsWith("/mo/files/")) {
                file(exchange, path.substring("/mo/files/".length()));
            } else {
                LocalServer.reply(exchange, 404, "");
            }
        } catch (Exception e) {
            LocalServer.reply(exchange, 500, String.valueOf(e));
        }
    }

    /** 404: no such profile id, 401: wrong PIN, 200 with the session cookie. */
    private void login(HttpExchange exchange, List<String[]> form) throws IOException {
        String profileId = profileId(LocalServer.param(form, "profileid"));
        String pin = LocalServer.param(form, "pin");
        String accountPin = accounts(mServer.getDataDir()).get(profileId);
        if (accountPin == null) {
            LocalServer.reply(exchange, 404, "");
        } else if (!accountPin.equals(pin == null ? "" : pin)) {
            LocalServer.reply(exchange, 401, "wrong PIN");
        } else {
            String session = UUID.randomUUID().toString();
            mSessions.put(session, profileId);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
            LocalServer.reply(exchange, 200, "OK");
        }
    }

    /** Only a profile whose account has no PIN is found without a login; otherwise no resource. */
    private void findProfile(HttpExchange exchange, String profileId) throws Exception {
        String xml = "".equals(accounts(mServer.getDataDir()).get(profileId))
                ? jobs(profileId, "0", new HashMap<String, String>())
                : "<UpdateResponse></UpdateResponse>";
        LocalServer.reply(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** profileid=<id>.V<version>, phonebookid=<directory id>.V<version> for each loaded directory. */
    private void jobList(HttpExchange exchange, List<String[]> query) throws Exception {
        String reported = LocalServer.param(query, "profileid");
        String profileId = profileId(reported);
        if (profileId == null || !profileId.equals(mSessions.get(String.valueOf(sessionCookie(exchange))))) {
            LocalServer.reply(exchange, 403, "login first");
            return;
        }
        Map<String, String> directories = new HashMap<String, String>();
        for (String[] pair : query) {
            if (pair[0].equals("phonebookid")) {
                directories.put(profileId(pair[1]), version(pair[1]));
            }
        }
        String xml = jobs(profileId, version(reported), directories);
        LocalServer.reply(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A newer profile lists the profile zip and all its directories (the client then starts from
     * the zip alone); otherwise each directory newer than the reported one, or not reported.
     */
    private String jobs(String profileId, String profileVersion, Map<String, String> directories) throws Exception {
        File dir = profileDir(profileId);
        String base = mServer.getBaseUrl() + "/mo/files/" + profileId + "/";
        StringBuilder xml = new StringBuilder("<UpdateResponse><Job>");
        boolean newProfile = number(profileVersion(dir)) > number(profileVersion);
        if (newProfile) {
            resource(xml, "Profile", true, base + PROFILE_ZIP);
        }
        for (Map.Entry<String, Element> entry : directoryFiles(dir).entrySet()) {
            String reported = directories.get(entry.getValue().getAttribute("id"));
            if (newProfile || reported == null || number(entry.getValue().getAttribute("version")) > number(reported)) {
                resource(xml, "Directory", false, base + entry.getKey());
            }
        }
        return xml.append("</Job></UpdateResponse>").toString();
    }

    private void resource(StringBuilder xml, String name, boolean compressed, String url) {
        xml.append("<Resource Name=\"").append(name).append("\" Compressed=\"").append(compressed)
                .append("\"><URL>").append(url).append("</URL></Resource>");
    }

    /** <profile id>/Profile.zip: every profile file but the directories, zipped flat; or one file. */
    private void file(HttpExchange exchange, String path) throws Exception {
        String[] parts = path.split("/");
        File dir = parts.length == 2 ? profileDir(parts[0]) : null;
        if (dir != null && parts[1].equals(PROFILE_ZIP)) {
            Map<String, Element> directoryFiles = directoryFiles(dir);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (File f : dir.listFiles()) {
                if (f.isFile() && !directoryFiles.containsKey(f.getName())) {
                    zip.putNextEntry(new ZipEntry(f.getName()));
                    zip.write(mServer.readServed(f));
                    zip.closeEntry();
                }
            }
            zip.close();
            LocalServer.reply(exchange, 200, "application/zip", bytes.toByteArray());
        } else if (dir != null && new File(dir, parts[1]).isFile()) {
            LocalServer.reply(exchange, 200, "text/xml; charset=utf-8", mServer.readServed(new File(dir, parts[1])));
        } else {
            LocalServer.reply(exchange, 404, "");
        }
    }

    private File profileDir(String profileId) {
        File dir = new File(new File(mServer.getDataDir(), "profiles"), String.valueOf(profileId));
        return dir.isDirectory() ? dir : null;
    }

    private static String profileVersion(File dir) throws Exception {
        NodeList children = parse(new File(dir, "Profile.XML")).getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().equals("Version")) {
                return children.item(i).getTextContent().trim();
            }
        }
        return "0";
    }

    /** The directory files that Engine.XML lists, by file name, with their root elements. */
    private static Map<String, Element> directoryFiles(File dir) throws Exception {
        Map<String, Element> files = new LinkedHashMap<String, Element>();
        NodeList names = parse(new File(dir, "Engine.XML")).getElementsByTagName("DirectoryFileName");
        for (int i = 0; i < names.getLength(); i++) {
            String name = names.item(i).getTextContent().trim();
            files.put(name, parse(new File(dir, name)));
        }
        return files;
    }

    private static Element parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    /** "DLG01.V3" -> "DLG01" */
    private static String profileId(String versioned) {
        if (versioned == null) {
            return null;
        }
        int v = versioned.lastIndexOf(".V");
        return v < 0 ? versioned : versioned.substring(0, v);
    }

    /** "DLG01.V3" -> "3" */
    private static String version(String versioned) {
        int v = versioned == null ? -1 : versioned.lastIndexOf(".V");
        return v < 0 ? "0" : versioned.substring(v + 2);
    }

    private static long number(String version) {
        try {
            return Long.parseLong(version.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String sessionCookie(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        for (String header : headers == null ? new ArrayList<String>() : headers) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** data/accounts.txt: one "<profile id> [PIN]" a line; # starts a comment. Read on every request. */
    static Map<String, String> accounts(File dataDir) throws IOException {
        Map<String, String> accounts = new HashMap<String, String>();
        for (String line : Files.readAllLines(new File(dataDir, "accounts.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields[0].length() > 0) {
                accounts.put(fields[0], fields.length > 1 ? fields[1] : "");
            }
        }
        return accounts;
    }
}
