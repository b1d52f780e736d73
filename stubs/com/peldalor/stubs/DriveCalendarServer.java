// A replacement of Google's Drive v2 and Calendar v3 servers (which can't be reached here): a
// small HTTP server on the loopback interface that answers the calls the app's Drive and Calendar
// clients make, keeping its files on disk. Point the clients at it with
// GoogleDriveUtils.serverRootUrl = server.getRootUrl().
//
// Drive (per account; the account is read from the "stand-in:<name>" token that the GoogleAuthUtil
// stand-in hands out): files.list with q filters (title/mimeType = and contains, 'id' in parents,
// trashed =, joined by and) and page tokens; files.insert of metadata (folders) and resumable
// uploads; files.get; downloads (alt=media, with Range); and files.delete (a folder with
// everything in it).
// Calendar: events.list of a calendar (timeMin, timeMax, singleEvents, orderBy=startTime) from the
// all-day events a run puts in with addEvent.
package com.peldalor.stubs;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class DriveCalendarServer {
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    /** Largest number of files one files.list page returns. */
    private static final int PAGE_SIZE = 100;

    private final File storage;
    private HttpServer server;
    /** Creation time of the newest file, kept rising so files list in the order they were made. */
    private long lastCreated;
    /** Open resumable uploads: upload id to [account, metadata]. */
    private final Map<String, String[]> uploads = new HashMap<>();

    /**
     * @param storage folder the server keeps its files in; made if missing
     */
    public DriveCalendarServer(File storage) {
        this.storage = storage;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                // Any exception, including a malformed q expression, is answered with 500. The
                // real Drive API answers an invalid query with 400.
                sendError(exchange, 500, String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The root URL to give the clients, e.g. "http://127.0.0.1:40123/". */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Puts an all-day event into a calendar, e.g. ("en.usa#holiday@group.v.calendar.google.com",
     * "New Year's Day", "2024-01-01").
     */
    public synchronized void addEvent(String calendarId, String summary, String date) throws IOException {
        File file = calendarFile(calendarId);
        JsonArray events = file.exists() ? JsonParser.parseString(read(file)).getAsJsonArray() : new JsonArray();
        JsonObject event = new JsonObject();
        event.addProperty("kind", "calendar#event");
        event.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        event.addProperty("status", "confirmed");
        event.addProperty("summary", summary);
        JsonObject start = new JsonObject();
        start.addProperty("date", date);
        event.add("start", start);
        JsonObject end = new JsonObject();
        // The end date equals the start date here. In the Calendar API an all-day event's end date
        // is exclusive, the day after its last day.
        end.addProperty("date", date);
        event.add("end", end);
        events.add(event);
        write(file, events.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());

        // Any Bearer token that starts with GoogleAuthUtil.TOKEN_PREFIX is accepted, and the rest
        // of it is taken as the account name without any check. The real services validate the
        // OAuth token.
        String account = account(ex);
        if (account == null) {
            sendError(ex, 401, "Login Required");
            return;
        }

        if (path.startsWith("/calendar/v3/calendars/") && path.endsWith("/events") && method.equals("GET")) {
            String id = decode(path.substring("/calendar/v3/calendars/".length(), path.length() - "/events".length()));
            listEvents(ex, id, query);
            return;
        }

        File drive = new File(new File(storage, "drive"), encode(account));
        if (path.equals("/drive/v2/files")) {
            if (method.equals("GET")) {
                listFiles(ex, drive, query);
            } else if (method.equals("POST")) {
                JsonObject meta = JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject();
                sendJson(ex, 200, toResource(ex, createFile(drive, meta, null, null)));
            } else {
                sendError(ex, 405, "Method not allowed");
            }
        } else if (path.equals("/upload/drive/v2/files")) {
            upload(ex, drive, account, method, query);
        } else if (path.startsWith("/drive/v2/files/") || path.startsWith("/download/drive/v2/files/")) {
            String id = decode(path.substring(path.indexOf("/files/") + "/files/".length()));
            File meta = new File(drive, id + ".json");
            if (id.isEmpty() || id.contains("/") || !meta.exists()) {
                sendError(ex, 404, "File not found: " + id);
            } else if (method.equals("DELETE")) {
                delete(drive, id);
                ex.sendResponseHeaders(204, -1);
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                download(ex, new File(drive, id + ".data"));
            } else if (method.equals("GET")) {
                sendJson(ex, 200, toResource(ex, readJson(meta)));
            } else {
                sendError(ex, 405, "Method not allowed");
            }
        } else {
            sendError(ex, 404, "Not Found");
        }
    }

    // ---------------------------------------------------------------- Drive

    private void listFiles(HttpExchange ex, File drive, Map<String, String> query) throws IOException {
        Query q = new Query(query.getOrDefault("q", ""));
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject file : allFiles(drive)) {
            if (q.matches(file)) matches.add(file);
        }

        // maxResults is ignored: every page holds at most PAGE_SIZE files, and the page token is
        // just the index of the next match. For "pageToken=100" that index is 100. Drive honours
        // maxResults and issues opaque tokens.
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int end = Math.min(matches.size(), start + PAGE_SIZE);

        JsonArray items = new JsonArray();
        for (int i = start; i < end; i++) items.add(toResource(ex, matches.get(i)));
        JsonObject list = new JsonObject();
        list.addProperty("kind", "drive#fileList");
        list.add("items", items);
        if (end < matches.size()) list.addProperty("nextPageToken", String.valueOf(end));
        sendJson(ex, 200, list);
    }

    /**
     * Resumable upload: a POST with the metadata opens a session (its URL in Location); PUTs of
     * "Content-Range: bytes a-b/total" add the bytes, answered with 308 and the Range received
     * until the last one, which makes the file.
     */
    private void upload(HttpExchange ex, File drive, String account, String method, Map<String, String> query) throws IOException {
        String uploadType = query.get("uploadType");
        // Only uploadType=resumable is served. Drive also accepts media and multipart uploads,
        // which get 400 here.
        if (!"resumable".equals(uploadType)) {
            sendError(ex, 400, "Only resumable uploads are served");
            return;
        }
        if (method.equals("POST") && !query.containsKey("upload_id")) {
            String meta = new String(body(ex), StandardCharsets.UTF_8);
            String uploadId = UUID.randomUUID().toString().replace("-", "");
            String type = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            uploads.put(uploadId, new String[]{account, meta.isEmpty() ? "{}" : meta, type == null ? "" : type});
            new File(drive, "uploads").mkdirs();
            new File(new File(drive, "uploads"), uploadId).delete();
            ex.getResponseHeaders().set("Location", getRootUrl() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
            ex.sendResponseHeaders(200, -1);
            return;
        }

        String uploadId = query.get("upload_id");
        String[] session = uploadId == null ? null : uploads.get(uploadId);
        if (!method.equals("PUT") || session == null || !session[0].equals(account)) {
            sendError(ex, 404, "No such upload");
            return;
        }
        File part = new File(new File(drive, "uploads"), uploadId);
        byte[] bytes = body(ex);
        long total = -1;
        long from = part.length();
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        if (range != null && range.startsWith("bytes ")) {
            String[] r = range.substring(6).split("/");
            if (!r[0].equals("*")) from = Long.parseLong(r[0].split("-")[0]);
            if (!r[1].equals("*")) total = Long.parseLong(r[1]);
        } else {
            total = from + bytes.length;
        }
        try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
            raf.seek(from);
            raf.write(bytes);
        }

        if (total < 0 || part.length() < total) {
            if (part.length() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
            ex.sendResponseHeaders(308, -1);
            return;
        }
        uploads.remove(uploadId);
        JsonObject meta = JsonParser.parseString(session[1]).getAsJsonObject();
        JsonObject file = createFile(drive, meta, part, session[2]);
        sendJson(ex, 200, toResource(ex, file));
    }

    private JsonObject createFile(File drive, JsonObject meta, File content, String contentType) throws IOException {
        drive.mkdirs();
        String id = UUID.randomUUID().toString().replace("-", "");
        lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1);
        String now = rfc3339(new Date(lastCreated));

        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        file.addProperty("title", meta.has("title") ? meta.get("title").getAsString() : "Untitled");
        String mime = meta.has("mimeType") ? meta.get("mimeType").getAsString() : "";
        if (mime.isEmpty()) mime = contentType != null && !contentType.isEmpty() ? contentType : "application/octet-stream";
        file.addProperty("mimeType", mime);
        if (meta.has("description")) file.addProperty("description", meta.get("description").getAsString());
        JsonArray parents = new JsonArray();
        if (meta.has("parents") && meta.get("parents").getAsJsonArray().size() > 0) {
            for (JsonElement p : meta.get("parents").getAsJsonArray()) {
                JsonObject parent = new JsonObject();
                parent.addProperty("kind", "drive#parentReference");
                parent.addProperty("id", p.getAsJsonObject().get("id").getAsString());
                parent.addProperty("isRoot", false);
                parents.add(parent);
            }
        } else {
            JsonObject parent = new JsonObject();
            parent.addProperty("kind", "drive#parentReference");
            parent.addProperty("id", "root");
            parent.addProperty("isRoot", true);
            parents.add(parent);
        }
        file.add("parents", parents);
        JsonObject labels = new JsonObject();
        labels.addProperty("trashed", false);
        file.add("labels", labels);
        file.addProperty("createdDate", now);
        file.addProperty("modifiedDate", now);

        if (!FOLDER_MIME.equals(mime)) {
            File data = new File(drive, id + ".data");
            if (content != null) {
                Files.move(content.toPath(), data.toPath());
            } else {
                write(data, new byte[0]);
            }
            file.addProperty("fileSize", String.valueOf(data.length()));
        }
        write(new File(drive, id + ".json"), file.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Deletes the file, and for a folder every file whose parent it is. */
    private void delete(File drive, String id) throws IOException {
        for (JsonObject file : allFiles(drive)) {
            for (JsonElement p : file.getAsJsonArray("parents")) {
                if (p.getAsJsonObject().get("id").getAsString().equals(id)) {
                    delete(drive, file.get("id").getAsString());
                    break;
                }
            }
        }
        new File(drive, id + ".json").delete();
        new File(drive, id + ".data").delete();
    }

    private void download(HttpExchange ex, File data) throws IOException {
        long length = data.length();
        long from = 0, to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && length > 0) {
            String[] r = range.substring(6).split("-", -1);
            // A suffix range such as "bytes=-500" is read here as bytes 0 to 500. Under HTTP range
            // rules it means the last 500 bytes.
            from = r[0].isEmpty() ? 0 : Long.parseLong(r[0]);
            if (r.length > 1 && !r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = length == 0 ? 0 : to - from + 1;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(status, count == 0 ? -1 : count);
        if (count == 0) return;
        try (RandomAccessFile raf = new RandomAccessFile(data, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int n = raf.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) break;
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    /** The stored metadata as a Drive file resource, with the download URL of this server. */
    private JsonObject toResource(HttpExchange ex, JsonObject file) {
        JsonObject resource = file.deepCopy();
        resource.addProperty("selfLink", getRootUrl() + "drive/v2/files/" + file.get("id").getAsString());
        if (!FOLDER_MIME.equals(file.get("mimeType").getAsString())) {
            resource.addProperty("downloadUrl", getRootUrl() + "drive/v2/files/" + file.get("id").getAsString() + "?alt=media");
        }
        return resource;
    }

    /** Every file of the account, oldest first. */
    private List<JsonObject> allFiles(File drive) throws IOException {
        List<JsonObject> files = new ArrayList<>();
        File[] metas = drive.listFiles((dir, name) -> name.endsWith(".json"));
        if (metas != null) {
            for (File meta : metas) files.add(readJson(meta));
        }
        files.sort((a, b) -> {
            int c = a.get("createdDate").getAsString().compareTo(b.get("createdDate").getAsString());
            return c != 0 ? c : a.get("id").getAsString().compareTo(b.get("id").getAsString());
        });
        return files;
    }

    // ---------------------------------------------------------------- Calendar

    private void listEvents(HttpExchange ex, String calendarId, Map<String, String> query) throws IOException {
        File file = calendarFile(calendarId);
        if (!file.exists()) {
            sendError(ex, 404, "Not Found");
            return;
        }
        // Events are kept when their start date is at or after timeMin's date and before timeMax's
        // date, comparing only the first ten characters with no zone conversion. The Calendar API
        // instead compares an event's end time with timeMin and its start time with timeMax.
        String timeMin = query.containsKey("timeMin") ? query.get("timeMin").substring(0, 10) : null;
        String timeMax = query.containsKey("timeMax") ? query.get("timeMax").substring(0, 10) : null;

        List<JsonObject> events = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(read(file)).getAsJsonArray()) {
            JsonObject event = e.getAsJsonObject();
            String date = event.getAsJsonObject("start").get("date").getAsString();
            if (timeMin != null && date.compareTo(timeMin) < 0) continue;
            if (timeMax != null && date.compareTo(timeMax) >= 0) continue;
            events.add(event);
        }
        // Sorting happens whether or not singleEvents is set. The Calendar API rejects
        // orderBy=startTime unless singleEvents is true.
        if ("startTime".equals(query.get("orderBy"))) {
            events.sort((a, b) -> a.getAsJsonObject("start").get("date").getAsString()
                    .compareTo(b.getAsJsonObject("start").get("date").getAsString()));
        }

        JsonArray items = new JsonArray();
        for (JsonObject event : events) items.add(event);
        JsonObject result = new JsonObject();
        result.addProperty("kind", "calendar#events");
        // The calendar id is returned as the summary, where the Calendar API gives the calendar's
        // title.
        result.addProperty("summary", calendarId);
        result.add("items", items);
        sendJson(ex, 200, result);
    }

    private File calendarFile(String calendarId) {
        return new File(new File(storage, "calendar"), encode(calendarId) + ".json");
    }

    // ---------------------------------------------------------------- Drive query language

    /** A files.list "q" expression, parsed once and tried on each file. */
    private static class Query {
        private final List<String> tokens = new ArrayList<>();
        private int pos;
        private JsonObject file;

        Query(String q) {
            int i = 0;
            while (i < q.length()) {
                char c = q.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    i++;
                    while (i < q.length() && q.charAt(i) != '\'') {
                        if (q.charAt(i) == '\\' && i + 1 < q.length()) i++;
                        sb.append(q.charAt(i++));
                    }
                    i++;
                    tokens.add(sb.toString());
                } else if (c == '=') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else {
                    int start = i;
                    while (i < q.length() && !Character.isWhitespace(q.charAt(i)) && "='".indexOf(q.charAt(i)) < 0) i++;
                    tokens.add(q.substring(start, i));
                }
            }
        }

        boolean matches(JsonObject file) {
            if (tokens.isEmpty()) return true;
            this.file = file;
            pos = 0;
            boolean result = and();
            if (pos != tokens.size()) throw new IllegalArgumentException("Invalid query");
            return result;
        }

        private boolean and() {
            boolean result = term();
            while (peek("and")) {
                pos++;
                result &= term();
            }
            return result;
        }

        private boolean term() {
            String first = next();
            if (first.startsWith("'")) {
                // 'value' in parents
                expect("in");
                expect("parents");
                String id = first.substring(1);
                for (JsonElement p : file.getAsJsonArray("parents")) {
                    if (p.getAsJsonObject().get("id").getAsString().equals(id)) return true;
                }
                return false;
            }
            String op = next();
            String value = next();
            String actual;
            switch (first) {
                case "title":
                case "mimeType":
                    actual = file.has(first) ? file.get(first).getAsString() : "";
                    break;
                case "trashed":
                    actual = String.valueOf(file.getAsJsonObject("labels").get("trashed").getAsBoolean());
                    break;
                default:
                    throw new IllegalArgumentException("Invalid query field: " + first);
            }
            value = value.startsWith("'") ? value.substring(1) : value;
            // Only = and contains, joined by and, are understood. Drive's or, not, != and
            // parentheses throw here, which ends in a 500.
            switch (op) {
                case "=":
                    return actual.equals(value);
                case "contains":
                    // Drive matches titles by prefix, other fields anywhere.
                    return first.equals("title") ? actual.startsWith(value) : actual.contains(value);
                default:
                    throw new IllegalArgumentException("Invalid query operator: " + op);
            }
        }

        private boolean peek(String token) {
            return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token);
        }

        private String next() {
            if (pos >= tokens.size()) throw new IllegalArgumentException("Invalid query");
            return tokens.get(pos++);
        }

        private void expect(String token) {
            if (!next().equalsIgnoreCase(token)) throw new IllegalArgumentException("Invalid query");
        }
    }

    // ---------------------------------------------------------------- HTTP helpers

    /** The account of the request's "Bearer stand-in:<name>" token, or null. */
    private static String account(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer " + GoogleAuthUtil.TOKEN_PREFIX)) return null;
        String name = auth.substring(("Bearer " + GoogleAuthUtil.TOKEN_PREFIX).length());
        return name.isEmpty() ? null : name;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    private void sendJson(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Only code and message are sent. Google's JSON error bodies also carry an errors array with
     * domain and reason.
     */
    private void sendError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        sendJson(ex, status, json);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery == null) return map;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) map.put(decode(pair), "");
            else map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String rfc3339(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static JsonObject readJson(File file) throws IOException {
        return JsonParser.parseString(read(file)).getAsJsonObject();
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
