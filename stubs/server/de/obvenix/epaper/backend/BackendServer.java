// Backend stand-in: a small HTTP server on this machine that answers every endpoint the app calls,
// computed from its own data files in stubs/server/data (or -Depaper.backend.data=<dir>). The app
// is pointed at it with -Depaper.backend=<baseUrl()>: AppConfig.url replaces "https://<host>" by that
// base, so requests arrive with the original paths of every host. Repeated slashes are accepted.
// Tests start it with BackendServer.start(0) and read what the app sent through the inspection
// methods.
package de.obvenix.epaper.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");

    private final HttpServer http;
    private final String base;
    private final Content content;
    private final Accounts accounts;
    private final Map<String, Object> config;
    private final Map<String, Object> feeds;
    private final Map<String, Object> info;

    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();
    private final Map<String, Integer> interstitials = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> pushTokens = new LinkedHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private BackendServer(int port, File data) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        config = read(data, "config.json");
        feeds = read(data, "feeds.json");
        info = read(data, "info.json");
        content = new Content(read(data, "issues.json"), read(data, "articles.json"), base);
        accounts = new Accounts(read(data, "users.json"), Json.map(config.get("deviceConfig")));
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts the stand-in on port (0 = a free port), with the data files found as dataDir() says. */
    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port, dataDir());
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start: " + e.getMessage(), e);
        }
    }

    /** "http://127.0.0.1:<port>", the value for -Depaper.backend. */
    public String baseUrl() {
        return base;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Backend stand-in at " + s.baseUrl() + " (data: " + dataDir() + ")");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- inspection for tests

    /** How often the interstitial page with this editionpart was counted. */
    public synchronized int interstitialCount(String editionPart) {
        return interstitials.getOrDefault(editionPart, 0);
    }

    /** Push registrations by devicename: {deviceType, data (the token), active}. */
    public synchronized Map<String, Map<String, String>> pushRegistrations() {
        return new LinkedHashMap<>(pushTokens);
    }

    /** The push token registered for a devicename, or null. */
    public synchronized String pushToken(String deviceName) {
        Map<String, String> r = pushTokens.get(deviceName);
        return r == null ? null : r.get("data");
    }

    /** The device ids registered for a login in the device manager. */
    public List<String> devices(String login) {
        return accounts.devices(login);
    }

    /** Every request so far as "METHOD path?query" (path with repeated slashes folded). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The device manager's state (sessions and devices) as JSON text. */
    public String stateJson() {
        return Json.write(accounts.state());
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath().replaceAll("/{2,}", "/");
            String rawQuery = uri.getRawQuery();
            requests.add(ex.getRequestMethod() + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
            Map<String, String> q = parseForm(rawQuery);
            Map<String, String> form = "POST".equalsIgnoreCase(ex.getRequestMethod()) ? parseForm(body(ex)) : new LinkedHashMap<>();
            route(ex, path, q, form);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", ("stand-in error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q, Map<String, String> form) throws IOException {
        String app = "/dev_app/app/";
        if (path.startsWith(app)) {
            String rest = path.substring(app.length());
            switch (rest) {
                case "getADData.php":
                    json(ex, Json.map(config.get("ads")));
                    return;
                case "getIssuesV5.php":
                    issues(ex, q);
                    return;
                case "getHomepageConfig.php":
                    json(ex, Json.list(config.get("homepage")));
                    return;
                case "featureConfig.php":
                    json(ex, Json.map(config.get("features")));
                    return;
                case "getTicker.php":
                    json(ex, ticker());
                    return;
                case "getVideoFeed.php":
                    json(ex, videos());
                    return;
                case "getGalleryFeed.php":
                    json(ex, galleries());
                    return;
                case "getWeekli.php":
                    html(ex, 200, weekli(q.getOrDefault("deviceType", "")));
                    return;
                case "getTitleImage.php":
                    titleImage(ex, q);
                    return;
                case "getPackage.php":
                    packageInfo(ex, q);
                    return;
                case "SearchForElements.php":
                    search(ex, q);
                    return;
                case "getInfoDatav2.php":
                    infoText(ex, q);
                    return;
                case "registerDevice.php":
                    registerPush(ex, form);
                    return;
                case "galerie":
                    html(ex, 200, galleryPage(q.get("mm"), q.get("ms")));
                    return;
                default:
                    break;
            }
            if (rest.startsWith("packages/") && rest.endsWith(".zip")) {
                packageZip(ex, rest.substring("packages/".length(), rest.length() - 4));
                return;
            }
            if (rest.startsWith("media/")) {
                media(ex, rest.substring("media/".length()));
                return;
            }
            if (rest.startsWith("ticker/")) {
                tickerPage(ex, rest.substring("ticker/".length()));
                return;
            }
            if (rest.startsWith("prospekt/")) {
                prospektPage(ex, rest.substring("prospekt/".length()));
                return;
            }
        }
        switch (path) {
            case "/getGallerieContent.php":
                json(ex, galleryContent(q.get("mm"), q.get("ms")));
                return;
            case "/portalDeviceManager/v2/request.php":
                send(ex, 200, "application/json; charset=utf-8", accounts.request(form).getBytes(StandardCharsets.UTF_8));
                return;
            case "/userlogin/newspaper/userloginv3.php":
                send(ex, 200, "text/xml; charset=utf-8", accounts.login(q, form).getBytes(StandardCharsets.UTF_8));
                return;
            case "/sso/authorize":
                ex.getResponseHeaders().set("Location", accounts.authorize(q));
                send(ex, 302, "text/plain; charset=utf-8", new byte[0]);
                return;
            case "/sso/token":
                ssoToken(ex, form);
                return;
            default:
                break;
        }
        if (path.startsWith("/int/v/") && path.length() > "/int/v/".length()) {
            String id = URLDecoder.decode(path.substring("/int/v/".length()), "UTF-8");
            int n;
            synchronized (this) {
                n = interstitials.merge(id, 1, Integer::sum);
            }
            json(ex, Json.obj("status", "OK", "id", id, "count", n));
            return;
        }
        notFound(ex);
    }

    // ---------------------------------------------------------------- issues, packages, search

    private static List<String> names(String issuename) {
        List<String> l = new ArrayList<>();
        if (issuename != null) {
            for (String n : issuename.split(";")) {
                if (!n.trim().isEmpty()) {
                    l.add(n.trim());
                }
            }
        }
        return l;
    }

    /** The issues of the asked editions (issuename, ';'-separated); without the parameter all issues. */
    private List<Content.Issue> listed(Map<String, String> q) {
        if (q.get("issuename") == null) {
            List<Content.Issue> all = new ArrayList<>(content.issues);
            all.sort((a, b) -> b.pubdate.compareTo(a.pubdate));
            return all;
        }
        return content.listed(names(q.get("issuename")));
    }

    private void issues(HttpExchange ex, Map<String, String> q) throws IOException {
        List<Object> l = new ArrayList<>();
        for (Content.Issue is : listed(q)) {
            l.add(content.issueJson(is));
        }
        json(ex, Json.obj("issues", l));
    }

    private static int intParam(Map<String, String> q, String key, int def) {
        try {
            return (int) Double.parseDouble(q.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean knownPackageType(int type) {
        return type == 0 || type == 1 || type == 16 || type == 256;
    }

    private void packageInfo(HttpExchange ex, Map<String, String> q) throws IOException {
        Content.Issue is = content.issue(intParam(q, "issueid", -1));
        int type = intParam(q, "packageType", 256);
        if (is == null || !knownPackageType(type)) {
            json(ex, Collections.singletonList(Json.obj("ERROR", "NOPACKAGEAVAILABLE")));
            return;
        }
        json(ex, Collections.singletonList(Json.obj("ERROR", null, "packageName", is.id + "_" + type,
                "issueid", is.id, "packageType", type)));
    }

    private void packageZip(HttpExchange ex, String name) throws IOException {
        String[] parts = name.split("_");
        Content.Issue is = null;
        int type = -1;
        if (parts.length == 2) {
            try {
                is = content.issue(Integer.parseInt(parts[0]));
                type = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                is = null;
            }
        }
        if (is == null || !knownPackageType(type)) {
            notFound(ex);
            return;
        }
        final Content.Issue issue = is;
        final int t = type;
        byte[] zip = cached("zip:" + name, () -> Media.packageZip(content, issue, t));
        send(ex, 200, "application/zip", zip);
    }

    /**
     * Hits in a stable order (issues newest first, then page and position). A page shows size
     * hits; the app drops the last element of an answer to a first or back request and the first
     * of an answer to a forward request, whose lastPageElementID is the last hit it shows (at a
     * position size-1, 2*size-1, ...); a back request sends the first hit of a page (position 0,
     * size, ...). So the answer starts at lastPageElementID and holds up to size+1 hits: a
     * first/back page plus one look-ahead hit, or the overlap hit plus a forward page; no hit is
     * sent twice. MOREAVAIL = hits after the ones shown (on a first/back page the app drops the
     * look-ahead only when MOREAVAIL > 0).
     */
    private void search(HttpExchange ex, Map<String, String> q) throws IOException {
        int size = (int) Math.max(2, Json.num(config, "searchPageSize", 10));
        List<String> editions = q.get("issuename") == null ? allEditions() : names(q.get("issuename"));
        List<Content.Element> hits = content.search(q.getOrDefault("searchtext", ""), editions, q.get("dateStart"), q.get("dateEnd"));
        int last = intParam(q, "lastPageElementID", 0);
        int start = 0;
        for (int k = 0; last != 0 && k < hits.size(); k++) {
            if (hits.get(k).peId == last) {
                start = k;
                break;
            }
        }
        boolean forward = last != 0 && size > 1 && start % size == size - 1;
        List<Object> out = new ArrayList<>();
        int end = Math.min(hits.size(), start + size + 1);
        for (int k = start; k < end; k++) {
            out.add(content.elementJson(hits.get(k)));
        }
        int shownUpTo = forward ? end : Math.min(end, start + size);
        json(ex, Json.obj("pageelements", out, "MOREAVAIL", Math.max(0, hits.size() - shownUpTo)));
    }

    private List<String> allEditions() {
        List<String> l = new ArrayList<>();
        for (Content.Issue is : content.issues) {
            l.addAll(is.editions);
        }
        return l;
    }

    private void titleImage(HttpExchange ex, Map<String, String> q) throws IOException {
        Content.Issue is = content.issue(intParam(q, "issueID", -1));
        if (is == null || is.pages.isEmpty()) {
            notFound(ex);
            return;
        }
        boolean blur = "1".equals(q.get("blur"));
        byte[] img = cached("title:" + is.id + ":" + blur, () -> {
            java.awt.image.BufferedImage pic = Media.pagePicture(is.pages.get(0), 600);
            return Media.jpeg(blur ? Media.blur(pic) : pic);
        });
        send(ex, 200, "image/jpeg", img);
    }

    /** media/<issueId>/<issueId>_<pageno>.pdf | page_<pageno>.jpg | el_<pe_id>.jpg, and feed pictures. */
    private void media(HttpExchange ex, String rest) throws IOException {
        String[] p = rest.split("/");
        if (p.length != 2) {
            notFound(ex);
            return;
        }
        byte[] data = null;
        String type = "image/jpeg";
        String file = p[1];
        if ("video".equals(p[0])) {
            Map<String, Object> v = find(feeds.get("videos"), "guid", strip(file));
            if (v != null) {
                data = cached("media:" + rest, () -> Media.jpeg(Media.picture(640, 360, Json.str(v, "color", "#555555"), Json.str(v, "name", ""))));
            }
        } else if ("gallery".equals(p[0])) {
            String[] k = strip(file).split("_");
            Map<String, Object> g = k.length == 3 ? gallery(k[0], k[1]) : null;
            List<Object> photos = g == null ? new ArrayList<>() : Json.list(g.get("photos"));
            int idx = k.length == 3 ? intParam(Collections.singletonMap("i", k[2]), "i", -1) : -1;
            if (idx >= 0 && idx < photos.size()) {
                Map<String, Object> ph = Json.map(photos.get(idx));
                data = cached("media:" + rest, () -> Media.jpeg(Media.picture(1024, 683, Json.str(ph, "color", "#555555"), Json.str(ph, "title", ""))));
            }
        } else if ("weekli".equals(p[0])) {
            Map<String, Object> w = find(feeds.get("weekli"), "id", strip(file));
            if (w != null) {
                data = cached("media:" + rest, () -> Media.jpeg(Media.picture(400, 560, Json.str(w, "color", "#555555"), Json.str(w, "title", ""))));
            }
        } else {
            Content.Issue is = content.issue(intParam(Collections.singletonMap("i", p[0]), "i", -1));
            if (is != null) {
                for (Content.Page page : is.pages) {
                    if (file.equals(is.id + "_" + page.pageno + ".pdf")) {
                        type = "application/pdf";
                        data = cached("media:" + rest, () -> Media.pagePdf(page));
                    } else if (file.equals("page_" + page.pageno + ".jpg")) {
                        data = cached("media:" + rest, () -> Media.jpeg(Media.pagePicture(page, 400)));
                    }
                }
                if (data == null && file.startsWith("el_")) {
                    Content.Element e = content.element(is, intParam(Collections.singletonMap("i", strip(file).substring(3)), "i", -1));
                    if (e != null && "media".equals(e.kind)) {
                        data = cached("media:" + rest, () -> Media.elementJpeg(e));
                    }
                }
            }
        }
        if (data == null) {
            notFound(ex);
            return;
        }
        send(ex, 200, type, data);
    }

    private static String strip(String file) {
        int dot = file.lastIndexOf('.');
        return dot > 0 ? file.substring(0, dot) : file;
    }

    private static Map<String, Object> find(Object list, String key, String value) {
        for (Object o : Json.list(list)) {
            Map<String, Object> m = Json.map(o);
            if (value.equals(Json.str(m, key, null))) {
                return m;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- feeds

    private List<Object> ticker() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Object o : Json.list(feeds.get("ticker"))) {
            items.add(Json.map(o));
        }
        items.sort((a, b) -> Json.str(b, "published", "").compareTo(Json.str(a, "published", "")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : items) {
            LocalDateTime at = LocalDateTime.parse(Json.str(t, "published", ""), STAMP);
            out.add(Json.obj(
                    "name", Json.str(t, "name", ""),
                    "moddate", (int) at.atZone(BERLIN).toEpochSecond(),
                    "href", base + "/dev_app/app/ticker/" + Json.str(t, "id", ""),
                    "date", at.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                    "time", at.format(DateTimeFormatter.ofPattern("HH:mm")),
                    "datetime", at.format(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm")) + " Uhr"));
        }
        return out;
    }

    private void tickerPage(HttpExchange ex, String id) throws IOException {
        Map<String, Object> t = find(feeds.get("ticker"), "id", id);
        if (t == null) {
            notFound(ex);
            return;
        }
        LocalDateTime at = LocalDateTime.parse(Json.str(t, "published", ""), STAMP);
        html(ex, 200, page(Json.str(t, "name", ""), "<p><i>" + at.format(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm"))
                + " Uhr</i></p><p>" + Content.escape(Json.str(t, "text", "")) + "</p>"));
    }

    private List<Object> videos() {
        List<Object> out = new ArrayList<>();
        for (Object o : Json.list(feeds.get("videos"))) {
            Map<String, Object> v = Json.map(o);
            out.add(Json.obj(
                    "name", Json.str(v, "name", ""),
                    "description", Json.str(v, "description", ""),
                    "href", Json.str(v, "youtube", ""),
                    "guid", Json.str(v, "guid", ""),
                    "img", base + "/dev_app/app/media/video/" + Json.str(v, "guid", "") + ".jpg"));
        }
        return out;
    }

    private Map<String, Object> gallery(String mm, String ms) {
        for (Object o : Json.list(feeds.get("galleries"))) {
            Map<String, Object> g = Json.map(o);
            if (Json.str(g, "mm", "").equals(mm) && Json.str(g, "ms", "").equals(ms)) {
                return g;
            }
        }
        return null;
    }

    private List<Object> galleries() {
        List<Map<String, Object>> gs = new ArrayList<>();
        for (Object o : Json.list(feeds.get("galleries"))) {
            gs.add(Json.map(o));
        }
        gs.sort((a, b) -> Json.str(b, "date", "").compareTo(Json.str(a, "date", "")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> g : gs) {
            String mm = Json.str(g, "mm", "");
            String ms = Json.str(g, "ms", "");
            out.add(Json.obj(
                    "name", Json.str(g, "name", ""),
                    "href", base + "/dev_app/app/galerie?mm=" + encode(mm) + "&ms=" + encode(ms),
                    "img", base + "/dev_app/app/media/gallery/" + mm + "_" + ms + "_0.jpg"));
        }
        return out;
    }

    /** The photos of the gallery mm/ms; an unknown gallery has none. */
    private List<Object> galleryContent(String mm, String ms) {
        List<Object> out = new ArrayList<>();
        Map<String, Object> g = gallery(mm, ms);
        if (g == null) {
            return out;
        }
        List<Object> photos = Json.list(g.get("photos"));
        for (int k = 0; k < photos.size(); k++) {
            Map<String, Object> ph = Json.map(photos.get(k));
            out.add(Json.obj(
                    "url", base + "/dev_app/app/media/gallery/" + mm + "_" + ms + "_" + k + ".jpg",
                    "author", Json.str(ph, "author", "")));
        }
        return out;
    }

    private String galleryPage(String mm, String ms) {
        Map<String, Object> g = gallery(mm, ms);
        if (g == null) {
            return page("Galerie", "<p>Diese Galerie gibt es nicht.</p>");
        }
        StringBuilder b = new StringBuilder();
        for (Object o : galleryContent(mm, ms)) {
            Map<String, Object> ph = Json.map(o);
            b.append("<p><img style='max-width:100%' src='").append(Json.str(ph, "url", "")).append("'><br>Foto: ")
                    .append(Content.escape(Json.str(ph, "author", ""))).append("</p>");
        }
        return page(Json.str(g, "name", ""), b.toString());
    }

    /** The weekly inserts page: one tile per insert, each linking to its /prospekt/ page. */
    private String weekli(String deviceType) {
        StringBuilder b = new StringBuilder("<div class='weekli " + Content.escape(deviceType) + "'>");
        for (Object o : Json.list(feeds.get("weekli"))) {
            Map<String, Object> w = Json.map(o);
            String id = Json.str(w, "id", "");
            b.append("<a class='tile' href='").append(base).append("/dev_app/app/prospekt/").append(encode(id)).append("'>")
                    .append("<img src='").append(base).append("/dev_app/app/media/weekli/").append(encode(id)).append(".jpg'>")
                    .append("<div><b>").append(Content.escape(Json.str(w, "title", ""))).append("</b><br>gültig ")
                    .append(Content.escape(Media.day(Json.str(w, "validFrom", "")))).append(" bis ")
                    .append(Content.escape(Media.day(Json.str(w, "validTo", "")))).append("</div></a>");
        }
        b.append("</div>");
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
                + "<style>.tile{display:inline-block;width:45%;margin:2%;vertical-align:top;color:#222;text-decoration:none;font-family:sans-serif}"
                + ".tile img{width:100%}</style></head><body>" + b + "</body></html>";
    }

    private void prospektPage(HttpExchange ex, String id) throws IOException {
        Map<String, Object> w = find(feeds.get("weekli"), "id", URLDecoder.decode(id, "UTF-8"));
        if (w == null) {
            notFound(ex);
            return;
        }
        html(ex, 200, page(Json.str(w, "title", ""), "<p><img style='max-width:100%' src='" + base + "/dev_app/app/media/weekli/"
                + encode(Json.str(w, "id", "")) + ".jpg'></p><p>" + Content.escape(Json.str(w, "text", "")) + "</p><p>Gültig vom "
                + Media.day(Json.str(w, "validFrom", "")) + " bis " + Media.day(Json.str(w, "validTo", "")) + ".</p>"));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + Content.escape(title) + "</title></head><body><h2>"
                + Content.escape(title) + "</h2>" + body + "</body></html>";
    }

    private void infoText(HttpExchange ex, Map<String, String> q) throws IOException {
        Object text = info.get(q.getOrDefault("info", ""));
        if (text == null || q.getOrDefault("info", "").startsWith("_")) {
            send(ex, 404, "application/json; charset=utf-8", Json.write(Json.obj("error", "unknown info")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        json(ex, Json.obj("content", text.toString()));
    }

    // ---------------------------------------------------------------- push, SSO

    private void registerPush(HttpExchange ex, Map<String, String> form) throws IOException {
        String token = form.get("data");
        String name = form.get("devicename");
        if (token == null || token.isEmpty() || name == null) {
            send(ex, 400, "application/json; charset=utf-8", Json.write(Json.obj("status", "ERROR")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> r = new LinkedHashMap<>();
        r.put("deviceType", form.getOrDefault("deviceType", ""));
        r.put("data", token);
        r.put("active", form.getOrDefault("active", ""));
        synchronized (this) {
            pushTokens.put(name, r);
        }
        json(ex, Json.obj("status", "OK"));
    }

    private void ssoToken(HttpExchange ex, Map<String, String> form) throws IOException {
        String session = accounts.token(form);
        // Every refusal from token() gets the error invalid_grant, including a grant_type other
        // than authorization_code. OAuth 2.0 answers that case with unsupported_grant_type.
        if (session == null) {
            send(ex, 400, "application/json; charset=utf-8", Json.write(Json.obj("error", "invalid_grant",
                    "error_description", "Code ungültig oder schon verwendet")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        json(ex, Json.obj("access_token", session, "token_type", "Bearer", "expires_in", 2592000));
    }

    // ---------------------------------------------------------------- HTTP helpers

    private interface Maker {
        byte[] make() throws IOException;
    }

    private byte[] cached(String key, Maker maker) throws IOException {
        byte[] b = cache.get(key);
        if (b == null) {
            b = maker.make();
            cache.put(key, b);
        }
        return b;
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** a=1&b=x%20y as a map (form or query); a later key wins. */
    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decodeLenient(k), decodeLenient(v));
        }
        return m;
    }

    private static String decodeLenient(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** base64url(SHA-256(verifier)) without padding, the PKCE S256 challenge. */
    static String s256(String verifier) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void json(HttpExchange ex, Object v) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(v).getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, int code, String html) throws IOException {
        send(ex, code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    // ---------------------------------------------------------------- data

    private static Map<String, Object> read(File dir, String name) throws IOException {
        File f = new File(dir, name);
        return Json.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The data folder: -Depaper.backend.data, else stubs/server/data below the working directory or
     * one of its parents, else the same found upwards from where this class was loaded.
     */
    static File dataDir() {
        String prop = System.getProperty("epaper.backend.data", "");
        if (!prop.isEmpty()) {
            return new File(prop);
        }
        List<File> starts = new ArrayList<>(Arrays.asList(new File(System.getProperty("user.dir")).getAbsoluteFile()));
        try {
            starts.add(new File(BackendServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception e) {
            // no code source: the working directory alone
        }
        for (File start : starts) {
            for (File d = start; d != null; d = d.getParentFile()) {
                File c = new File(d, "stubs/server/data");
                if (new File(c, "issues.json").isFile()) {
                    return c;
                }
            }
        }
        throw new IllegalStateException("backend stand-in: data folder stubs/server/data not found (set -Depaper.backend.data)");
    }
}
