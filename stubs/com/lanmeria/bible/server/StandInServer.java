/* Stand-in of the app's content/API server, for runs and tests on this machine (the real one
 * cannot be reached from here). JDK HttpServer on 127.0.0.1, free port. It serves the plain files
 * of stubs/server (a ".gz" path gives the gzip of the file without ".gz"), builds the streamed
 * views of the volumes in stubs/server/volumes (booknames, chapters, resources, char counts), and
 * answers the API: accounts kept in memory (register, authenticate, recover, resend; the activation
 * mail is printed), sync3 (keeps each account's items, answers with what the other side lacks),
 * ressearch over a volume's resource items, audio and shorten (share links, /s/<code>), and the
 * licence server's trial lookup, which always refuses. PUT /s3/<bucket>/<key> keeps uploads (point
 * Http.S3_ENDPOINT at <url>/s3/%s/). Layout: <url>/content (REMOTE_BASEPATH), <url>/api
 * (REMOTE_JSON_SERVER_URL), <url>/audio/, <url>/icons/. The app reads <url> from the system
 * property "lanmeria.server". */
package com.lanmeria.bible.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class StandInServer {

    private static final int SYNC_PAGE = 500;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9]([a-z0-9-]*[a-z0-9])?$");

    private final File root;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    /** Short share links: code -> "ref|volumes|image". */
    private final Map<String, String> shortLinks = new HashMap<String, String>();
    /** Files put to the upload bucket ("bucket/key" -> bytes), the stand-in of Http.S3_ENDPOINT. */
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    /** Bodies served in place of content files (path -> body): a test's variant, e.g. of a product list. */
    private final Map<String, byte[]> served = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();

    private static class Account {
        String email, password, externalId, first, last, token;
        boolean activated;
        /** "type:id" -> item */
        final Map<String, Item> items = new LinkedHashMap<String, Item>();
        final List<Object> heatmap = new ArrayList<Object>();
    }

    private static class Item {
        Map<String, Object> dict;
        long modified, stamp;
        String device;
    }

    private StandInServer(File contentRoot) throws IOException {
        root = contentRoot.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    /** Starts a server over contentRoot (the folder holding content/, audio/, icons/, volumes/). */
    public static StandInServer start(File contentRoot) throws IOException {
        StandInServer s = new StandInServer(contentRoot);
        s.server.start();
        return s;
    }

    /** The base URL, e.g. "http://127.0.0.1:PORT" (the value of "lanmeria.server"). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves body at the content path (e.g. "/content/products-list/X.json") in place of its file; null serves the file again. */
    public void serve(String path, byte[] body) {
        if (body == null)
            served.remove(path);
        else
            served.put(path, body);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(new File(args.length > 0 ? args[0] : "stubs/server"));
        System.out.println(s.url());
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = params(ex);
            if (path.startsWith("/api/")) {
                api(ex, path.substring(5), params);
                return;
            }
            if (path.startsWith("/s3/") && ex.getRequestMethod().equals("PUT")) {
                synchronized (this) {
                    // A body is kept only when the request's Content-Type holds "json" or
                    // "octet-stream". With any other type, the key gets an empty object. This
                    // differs from Amazon S3, which stores the request body whatever its content
                    // type. A later GET of the same path is not answered from uploads but is
                    // looked up as a content file, whereas S3 returns the stored object.
                    uploads.put(path.substring(4), params.getOrDefault("body", "").getBytes(StandardCharsets.ISO_8859_1));
                }
                send(ex, 200, "text/plain", new byte[0]);
                return;
            }
            if (path.startsWith("/s/")) {
                String target;
                synchronized (this) {
                    target = shortLinks.get(path.substring(3));
                }
                send(ex, target == null ? 404 : 200, "text/plain", String.valueOf(target).getBytes(StandardCharsets.UTF_8));
                return;
            }
            boolean gz = path.endsWith(".gz");
            String plain = gz ? path.substring(0, path.length() - 3) : path;
            byte[] body = content(ex, plain);
            if (body == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (gz) {
                send(ex, 200, "application/gzip", gzip(body));
            } else {
                sendRange(ex, plain, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The plain body of a content path: a file of the folder, or a view built from the volumes. */
    private byte[] content(HttpExchange ex, String path) throws IOException {
        if (served.containsKey(path))
            return served.get(path);
        File f = new File(root, path).getCanonicalFile();
        if (!f.getPath().startsWith(root.getPath()))
            return null;
        if (f.isFile())
            return Files.readAllBytes(f.toPath());
        Object json = null;
        Matcher m;
        if ((m = Pattern.compile("/content/products-list/license-(\\d+)\\.json").matcher(path)).matches()) {
            File zip = new File(root, "content/downloads/" + m.group(1) + ".zip");
            if (zip.isFile()) {
                Map<String, Object> o = new LinkedHashMap<String, Object>();
                o.put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/content/downloads/" + zip.getName());
                o.put("size", zip.length());
                json = o;
            }
        } else if ((m = Pattern.compile("/content/(\\d+)/chapters/booknames\\.json").matcher(path)).matches()) {
            json = booknames(Integer.parseInt(m.group(1)));
        } else if ((m = Pattern.compile("/content/(\\d+)/chapters/(\\d+)_(\\d+)\\.json").matcher(path)).matches()) {
            json = chapter(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        } else if ((m = Pattern.compile("/content/(\\d+)/chapters/(\\d+)_(\\d+)_res\\.json").matcher(path)).matches()) {
            List<Object> res = new ArrayList<Object>();
            for (Map<String, Object> item : items(Integer.parseInt(m.group(1)))) {
                if (num(item.get("book")) == Long.parseLong(m.group(2)) && num(item.get("chapter")) == Long.parseLong(m.group(3)))
                    res.add(item);
            }
            json = new File(root, "content/" + m.group(1) + "/items").isDirectory() ? res : null;
        } else if ((m = Pattern.compile("/content/char-counts/(\\d+)\\.json").matcher(path)).matches()) {
            json = charCounts(Integer.parseInt(m.group(1)));
        }
        return json == null ? null : Json.write(json).getBytes(StandardCharsets.UTF_8);
    }

    // ---- volumes: stubs/server/volumes/<id>.tsv, lines "i key value", "b book name",
    // "v book chapter verse text", "f book chapter verse number text", "x book chapter verse toBook toChapter toVerse" ----

    private List<String[]> volume(int id) throws IOException {
        File f = new File(root, "volumes/" + id + ".tsv");
        if (!f.isFile())
            return null;
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.length() > 0 && !line.startsWith("#"))
                rows.add(line.split("\t"));
        }
        return rows;
    }

    private Object booknames(int id) throws IOException {
        List<String[]> rows = volume(id);
        if (rows == null)
            return null;
        Map<String, Object> names = new LinkedHashMap<String, Object>();
        Map<Integer, Map<Integer, Integer>> counts = new TreeMap<Integer, Map<Integer, Integer>>();
        for (String[] r : rows) {
            if (r[0].equals("b"))
                names.put(r[1], r[2]);
            if (r[0].equals("v"))
                counts.computeIfAbsent(Integer.parseInt(r[1]), k -> new TreeMap<Integer, Integer>())
                        .merge(Integer.parseInt(r[2]), Integer.parseInt(r[3]), Math::max);
        }
        Map<String, Object> cv = new LinkedHashMap<String, Object>();
        for (Map.Entry<Integer, Map<Integer, Integer>> e : counts.entrySet())
            cv.put("" + e.getKey(), new ArrayList<Object>(e.getValue().values()));
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("booknamesById", names);
        o.put("chaptersVerses", cv);
        return o;
    }

    /** Chapter JSON: "chapter" (the reading page body), "verses", "footnotes", "xrefs". */
    private Object chapter(int id, int book, int chapter) throws IOException {
        List<String[]> rows = volume(id);
        if (rows == null)
            return null;
        Map<String, Object> verses = new LinkedHashMap<String, Object>(), notes = new LinkedHashMap<String, Object>();
        Map<String, Object> xrefs = new LinkedHashMap<String, Object>();
        Map<String, StringBuilder> links = new HashMap<String, StringBuilder>();
        String bc = book + "\t" + chapter;
        for (String[] r : rows) {
            if (r.length < 5 || !(r[1] + "\t" + r[2]).equals(bc))
                continue;
            if (r[0].equals("v")) {
                verses.put(r[3], r[4]);
            } else if (r[0].equals("f")) {
                notes.put(r[4], r[5]);
                links.computeIfAbsent(r[3], k -> new StringBuilder()).append("<span class=\"fnot\" href=\"").append(book).append('_')
                        .append(chapter).append('_').append(r[4]).append("\">").append((char) ('a' + (Integer.parseInt(r[4]) - 1) % 26)).append("</span>");
            } else if (r[0].equals("x")) {
                @SuppressWarnings("unchecked")
                List<Object> to = (List<Object>) xrefs.computeIfAbsent(r[3], k -> new ArrayList<Object>());
                if (to.isEmpty())
                    links.computeIfAbsent(r[3], k -> new StringBuilder()).append("<span class=\"xref\" href=\"").append(book).append('_')
                            .append(chapter).append('_').append(r[3]).append("\">+</span>");
                to.add(r[4] + "/" + r[5] + "/" + r[6]);
            }
        }
        if (verses.isEmpty())
            return null;
        StringBuilder html = new StringBuilder();
        for (Map.Entry<String, Object> v : verses.entrySet()) {
            html.append("<div class=\"v\" id=\"").append(v.getKey()).append("\">");
            if (v.getKey().equals("1"))
                html.append("<span class=\"cno\" v=\"0\">").append(chapter).append("</span>");
            else
                html.append("<span class=\"vno\" v=\"0\">").append(v.getKey()).append("</span>");
            for (String word : ((String) v.getValue()).split(" ")) {
                if (word.length() > 0)
                    html.append("<span>").append(word.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</span> ");
            }
            if (links.containsKey(v.getKey()))
                html.append(links.get(v.getKey()));
            html.append("</div>");
        }
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("chapter", html.toString());
        o.put("verses", verses);
        o.put("footnotes", notes);
        o.put("xrefs", xrefs);
        return o;
    }

    /** Resource items of a volume: the JSON files of content/<id>/items, in id order. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> items(int id) throws IOException {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        File[] files = new File(root, "content/" + id + "/items").listFiles((d, n) -> n.endsWith(".json"));
        if (files == null)
            return items;
        for (File f : files)
            items.add((Map<String, Object>) Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        items.sort((a, b) -> Long.compare(num(a.get("identifier")), num(b.get("identifier"))));
        return items;
    }

    /** Characters per chapter ("chapters"), per chapter of study notes ("study-notes") and per resource. */
    private Object charCounts(int id) throws IOException {
        List<String[]> rows = volume(id);
        List<Map<String, Object>> items = items(id);
        if (rows == null && items.isEmpty())
            return null;
        Map<Long, Map<Long, Long>> chapters = new TreeMap<Long, Map<Long, Long>>(), notes = new TreeMap<Long, Map<Long, Long>>();
        for (String[] r : rows != null ? rows : new ArrayList<String[]>()) {
            if (r[0].equals("v"))
                chapters.computeIfAbsent(Long.parseLong(r[1]), k -> new TreeMap<Long, Long>()).merge(Long.parseLong(r[2]), (long) r[4].length(), Long::sum);
        }
        Map<String, Object> resources = new LinkedHashMap<String, Object>();
        for (Map<String, Object> item : items) {
            long length = text(item).length();
            if (String.valueOf(item.get("types")).contains("2"))
                notes.computeIfAbsent(num(item.get("book")), k -> new TreeMap<Long, Long>()).merge(num(item.get("chapter")), length, Long::sum);
            else
                resources.put("" + num(item.get("identifier")), length);
        }
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("chapters", byChapter(chapters));
        o.put("study-notes", byChapter(notes));
        o.put("resources", resources);
        return o;
    }

    private static Map<String, Object> byChapter(Map<Long, Map<Long, Long>> counts) {
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        for (Map.Entry<Long, Map<Long, Long>> e : counts.entrySet()) {
            List<Object> list = new ArrayList<Object>();
            for (long c = 1; c <= ((TreeMap<Long, Long>) e.getValue()).lastKey(); c++)
                list.add(e.getValue().getOrDefault(c, 0L));
            o.put("" + e.getKey(), list);
        }
        return o;
    }

    private static String text(Map<String, Object> item) {
        StringBuilder sb = new StringBuilder();
        for (String k : new String[] { "title", "caption", "textData" }) {
            if (item.get(k) instanceof String)
                sb.append(' ').append(((String) item.get(k)).replaceAll("<[^>]*>", " "));
        }
        return sb.toString().trim();
    }

    // ---- API ----

    private void api(HttpExchange ex, String call, Map<String, String> p) throws IOException {
        Object reply;
        switch (call) {
            case "authenticate":
                reply = code(authenticate(p.get("email"), p.get("password"), null), null);
                break;
            case "register":
                reply = register(p);
                break;
            case "recover":
                reply = recover(p.get("email"));
                break;
            case "resend":
                reply = resend(p.get("email"));
                break;
            case "activate":
                reply = activate(p.get("email"), p.get("token"));
                break;
            case "sync3":
                reply = ex.getRequestMethod().equals("PUT") ? syncPut(p) : syncPost(p);
                break;
            case "ressearch":
                reply = ressearch(Integer.parseInt(p.getOrDefault("volume", "0")), "1".equals(p.get("phrase")), p.getOrDefault("search", ""));
                break;
            case "audio":
                reply = audio(ex, p);
                break;
            case "shorten":
                synchronized (this) {
                    String code = Integer.toString(shortLinks.size() + 1, 36);
                    shortLinks.put(code, p.get("ref") + "|" + p.get("volumes") + "|" + p.getOrDefault("image", ""));
                    Map<String, Object> o = code(200, null);
                    o.put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/s/" + code);
                    reply = o;
                }
                break;
            case "trial":
                // The licence server: every trial lookup is refused.
                send(ex, 403, "application/json", Json.write(code(403, "refused")).getBytes(StandardCharsets.UTF_8));
                return;
            default:
                send(ex, 404, "application/json", Json.write(code(404, "unknown call")).getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(ex, 200, "application/json", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> code(int code, String message) {
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("code", code);
        o.put("message", message != null ? message : code == 200 ? "OK" : code == 401 ? "Invalid credentials" : code == 423 ? "Account not activated" : "Error");
        return o;
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.US);
    }

    private static boolean empty(String s) {
        return s == null || s.length() == 0 || s.equals("null");
    }

    /** 200, 401 (unknown email or wrong password) or 423 (not activated yet). */
    private synchronized int authenticate(String email, String password, String externalId) {
        Account a = accounts.get(key(email));
        if (a == null)
            return 401;
        boolean ok = (!empty(password) && password.equals(a.password)) || (!empty(externalId) && externalId.equals(a.externalId));
        if (!ok)
            return 401;
        return a.activated ? 200 : 423;
    }

    private synchronized Object register(Map<String, String> p) {
        String email = key(p.get("email")), password = p.get("password"), externalId = p.get("externalId");
        if (!EMAIL.matcher(email).matches())
            return code(410, "Invalid email address");
        if (empty(password) && empty(externalId))
            return code(400, "A password is required");
        Account a = accounts.get(email);
        if (a != null) {
            if (empty(externalId))
                return code(409, "Already registered");
            // An external sign-in again with its own id gets the account; another id is refused.
            if (!externalId.equals(a.externalId))
                return code(400, "Email associated with different account");
            return code(200, a.email);
        }
        a = new Account();
        a.email = email;
        a.password = empty(password) ? null : password;
        a.externalId = empty(externalId) ? null : externalId;
        a.first = p.get("first");
        a.last = p.get("last");
        // An external sign-in has a confirmed email; others wait for the activation link.
        a.activated = a.externalId != null;
        a.token = UUID.randomUUID().toString();
        accounts.put(email, a);
        if (!a.activated)
            mail(email, "activate your account: " + url() + "/api/activate?email=" + email + "&token=" + a.token);
        return code(200, email);
    }

    private synchronized Object recover(String email) {
        Account a = accounts.get(key(email));
        if (a == null)
            return code(401, "Email not found");
        a.token = UUID.randomUUID().toString();
        mail(a.email, "reset your password with code " + a.token);
        return code(200, null);
    }

    private synchronized Object resend(String email) {
        Account a = accounts.get(key(email));
        if (a == null)
            return code(401, "Email not found");
        if (!a.activated)
            mail(a.email, "activate your account: " + url() + "/api/activate?email=" + a.email + "&token=" + a.token);
        return code(200, null);
    }

    /** The link of the activation mail. */
    private synchronized Object activate(String email, String token) {
        Account a = accounts.get(key(email));
        if (a == null || token == null || !token.equals(a.token))
            return code(401, "Invalid activation link");
        a.activated = true;
        return code(200, "Account activated");
    }

    private static void mail(String to, String text) {
        System.out.println("[stand-in server] mail to " + to + ": " + text);
    }

    // sync3: POST lists the client's changed items {i, m, t}; the reply gives the items the
    // client lacks or has older (serverHasItems) and asks for those the server lacks or has older
    // (clientHasItems), which the client then sends with PUT.

    private Account syncAccount(Map<String, Object> in, Map<String, Object>[] error) {
        String email = (String) in.get("email");
        int c = authenticate(email, str(in.get("password")), str(in.get("externalId")));
        if (c != 200) {
            error[0] = code(c, c == 401 ? "Invalid credentials" : "Account not activated");
            return null;
        }
        return accounts.get(key(email));
    }

    @SuppressWarnings("unchecked")
    private synchronized Object syncPost(Map<String, String> p) {
        Map<String, Object> in = (Map<String, Object>) Json.parse(p.get("body"));
        Map<String, Object>[] error = new Map[1];
        Account a = syncAccount(in, error);
        if (a == null)
            return error[0];
        String device = str(in.get("deviceid"));
        long since = parseTime(str(in.get("serverSyncTime")));
        long now = System.currentTimeMillis();
        if (in.get("heatmap") instanceof List)
            a.heatmap.addAll((List<Object>) in.get("heatmap"));

        Map<String, Object> send = new LinkedHashMap<String, Object>();
        List<Object> ask = new ArrayList<Object>();
        Map<String, Long> listed = new HashMap<String, Long>();
        for (Object o : (List<Object>) in.getOrDefault("items", new ArrayList<Object>())) {
            Map<String, Object> c = (Map<String, Object>) o;
            String k = num(c.get("t")) + ":" + num(c.get("i"));
            listed.put(k, num(c.get("m")));
            Item mine = a.items.get(k);
            if (mine == null || mine.modified < num(c.get("m"))) {
                Map<String, Object> want = new LinkedHashMap<String, Object>();
                want.put("i", num(c.get("i")));
                want.put("t", num(c.get("t")));
                ask.add(want);
            } else if (mine.modified > num(c.get("m"))) {
                send.put(k, mine.dict);
            }
        }
        // Items changed on the server since the client's last sync, except those this device sent
        // itself (all of them on a first sync), a page at a time.
        List<Map.Entry<String, Item>> changed = new ArrayList<Map.Entry<String, Item>>();
        for (Map.Entry<String, Item> e : a.items.entrySet()) {
            Item it = e.getValue();
            if (it.stamp >= since && !listed.containsKey(e.getKey()) && (since == 0 || device == null || !device.equals(it.device)))
                changed.add(e);
        }
        changed.sort((x, y) -> Long.compare(x.getValue().stamp, y.getValue().stamp));
        long syncTime = now;
        boolean more = false;
        if (changed.size() > SYNC_PAGE) {
            long cut = changed.get(SYNC_PAGE).getValue().stamp / 1000 * 1000;
            if (cut > changed.get(0).getValue().stamp) {
                syncTime = cut;
                more = true;
            }
        }
        for (Map.Entry<String, Item> e : changed) {
            if (!more || e.getValue().stamp < syncTime)
                send.put(e.getKey(), e.getValue().dict);
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("serverHasItems", new ArrayList<Object>(send.values()));
        out.put("clientHasItems", ask);
        out.put("serverSyncTime", formatTime(syncTime));
        out.put("moreData", more);
        return out;
    }

    @SuppressWarnings("unchecked")
    private synchronized Object syncPut(Map<String, String> p) {
        Map<String, Object> in = (Map<String, Object>) Json.parse(p.get("body"));
        Map<String, Object>[] error = new Map[1];
        Account a = syncAccount(in, error);
        if (a == null)
            return error[0];
        long now = System.currentTimeMillis();
        for (Object o : (List<Object>) in.getOrDefault("items", new ArrayList<Object>())) {
            Map<String, Object> dict = (Map<String, Object>) o;
            String k = num(dict.get("t")) + ":" + num(dict.get("i"));
            Item it = a.items.get(k);
            if (it != null && it.modified > num(dict.get("m")))
                continue;
            it = new Item();
            it.dict = dict;
            it.modified = num(dict.get("m"));
            it.stamp = now;
            it.device = str(in.get("deviceid"));
            a.items.put(k, it);
        }
        return code(200, null);
    }

    private static String formatTime(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(ms));
    }

    private static long parseTime(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Items whose title, caption or text hold every word (as a word prefix), or the phrase. */
    private Object ressearch(int volume, boolean phrase, String search) throws IOException {
        String q = search.toLowerCase(Locale.ENGLISH).trim();
        List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> item : items(volume)) {
            String t = " " + text(item).toLowerCase(Locale.ENGLISH).replaceAll("[^\\p{L}\\p{N}']+", " ") + " ";
            boolean hit = q.length() > 0;
            if (phrase) {
                hit &= t.contains(" " + q);
            } else {
                for (String w : q.split("\\s+"))
                    hit &= t.contains(" " + w + (w.length() > 1 ? "" : " "));
            }
            if (hit)
                hits.add(item);
        }
        hits.sort((x, y) -> {
            String tx = String.valueOf(x.get("types")), ty = String.valueOf(y.get("types"));
            int c = tx.compareTo(ty);
            for (String k : new String[] { "book", "chapter", "verse" }) {
                if (c == 0)
                    c = Long.compare(num(x.get(k)), num(y.get(k)));
            }
            return c != 0 ? c : String.valueOf(x.get("title")).compareTo(String.valueOf(y.get("title")));
        });
        return hits;
    }

    /** Where a chapter's audio is: audio/<volume>/chapters/<book>_<chapter>.mp3 when present. */
    private Object audio(HttpExchange ex, Map<String, String> p) {
        String name = p.get("volume") + "/chapters/" + p.get("book") + "_" + p.get("chapter") + ".mp3";
        if (!name.matches("\\d+/chapters/\\d+_\\d+\\.mp3") || !new File(root, "audio/" + name).isFile())
            return code(404, "No audio");
        Map<String, Object> o = code(200, null);
        o.put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/audio/" + name);
        return o;
    }

    // ---- HTTP helpers ----

    /** Query and form parameters; a JSON body is kept whole as "body". */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        byte[] raw = ex.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String form = ex.getRequestURI().getRawQuery();
        if (type != null && type.contains("json"))
            p.put("body", body);
        else if (type != null && type.contains("octet-stream"))
            p.put("body", new String(raw, StandardCharsets.ISO_8859_1));
        else if (body.length() > 0)
            form = form == null ? body : form + "&" + body;
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    private static void sendRange(HttpExchange ex, String path, byte[] body) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        String type = path.endsWith(".json") ? "application/json" : path.endsWith(".png") ? "image/png"
                : path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".zip") ? "application/zip"
                : path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".html") ? "text/html" : "application/octet-stream";
        if (m != null && m.matches()) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).length() > 0 ? Math.min(Integer.parseInt(m.group(2)), body.length - 1) : body.length - 1;
            if (from >= body.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            send(ex, 206, type, Arrays.copyOfRange(body, from, to + 1));
        } else {
            send(ex, 200, type, body);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static long num(Object o) {
        if (o instanceof Number)
            return ((Number) o).longValue();
        try {
            return Long.parseLong(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    /** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != j.s.length())
                throw new IllegalArgumentException("Trailing data at " + j.i);
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> o = new LinkedHashMap<String, Object>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return o;
                }
                do {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    o.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}')
                    throw new IllegalArgumentException("Expected } at " + i);
                return o;
            }
            if (c == '[') {
                List<Object> a = new ArrayList<Object>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return a;
                }
                do {
                    a.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']')
                    throw new IllegalArgumentException("Expected ] at " + i);
                return a;
            }
            if (c == '"')
                return string();
            for (String w : new String[] { "true", "false", "null" }) {
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
                i++;
            String n = s.substring(start, i);
            if (n.isEmpty())
                throw new IllegalArgumentException("Unexpected " + c + " at " + start);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private void expect(char c) {
            if (s.charAt(i++) != c)
                throw new IllegalArgumentException("Expected " + c + " at " + (i - 1));
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            char c;
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first)
                        sb.append(',');
                    first = false;
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                for (int k = 0; k < ((List<?>) v).size(); k++) {
                    if (k > 0)
                        sb.append(',');
                    write(sb, ((List<?>) v).get(k));
                }
                sb.append(']');
            } else if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\')
                        sb.append('\\').append(c);
                    else if (c < 0x20)
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
                }
                sb.append('"');
            } else {
                sb.append(v);
            }
        }
    }
}
