/*
 * Stand-in for the event/lead sync server (<url>lead2/), which cannot be had here. It answers the
 * app's multipart upload with event data from a JSON data file and keeps the uploaded leads, photos
 * and signatures in memory and in a store folder.
 */
package syncserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncServer {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JsonArray events;
    private final File storeDir;
    private final Map<String, JsonObject> leads = new LinkedHashMap<>();

    private SyncServer(int port, File dataFile, File storeDir) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            events = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("events");
        }
        this.storeDir = storeDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/lead2/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static SyncServer start(int port, File dataFile, File storeDir) throws IOException {
        return new SyncServer(port, dataFile, storeDir);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public JsonObject getLead(String uuid) {
        synchronized (leads) {
            return leads.get(uuid);
        }
    }

    public Map<String, JsonObject> getLeads() {
        synchronized (leads) {
            return new LinkedHashMap<>(leads);
        }
    }

    public File getStoreDir() {
        return storeDir;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            answer = answer(exchange);
        } catch (Exception e) {
            answer = failure(String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (boundary.find()) {
            parseMultipart(readAll(exchange.getRequestBody()), boundary.group(1), fields);
        }
        if (!fields.containsKey("json")) {
            return failure("No json data");
        }

        JsonArray transfered = new JsonArray();
        JsonElement data = JsonParser.parseString(fields.get("json")).getAsJsonObject().get("data");
        if (data != null && data.isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray()) {
                JsonObject lead = element.getAsJsonObject();
                if (!lead.has("uuid") || lead.get("uuid").isJsonNull()) continue;
                String uuid = lead.get("uuid").getAsString();
                synchronized (leads) {
                    write(new File(new File(storeDir, "leads"), new File(uuid).getName() + ".json"),
                            lead.toString().getBytes(StandardCharsets.UTF_8));
                    leads.put(uuid, lead);
                }
                transfered.add(uuid);
            }
        }

        int eventId = parseInt(fields.get("eventId"));
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        if ("1".equals(fields.get("getdata"))) {
            JsonObject event = null;
            for (JsonElement element : events) {
                if (element.getAsJsonObject().get("eid").getAsInt() == eventId) event = element.getAsJsonObject();
            }
            if (event == null && events.size() == 1) event = events.get(0).getAsJsonObject();
            if (event != null) {
                answer.addProperty("eventId", event.get("eid").getAsInt());
                answer.add("eventName", event.get("name"));
                answer.add("exhibitors", array(event, "exhibitors"));
                answer.add("questions", array(event, "questions"));
                answer.add("options", array(event, "options"));
            } else {
                JsonArray list = new JsonArray();
                for (JsonElement element : events) {
                    JsonObject source = element.getAsJsonObject();
                    JsonObject entry = new JsonObject();
                    for (String key : new String[]{"eid", "name", "cached", "date"}) {
                        entry.add(key, source.get(key));
                    }
                    list.add(entry);
                }
                answer.addProperty("eventId", 0);
                answer.add("events", list);
            }
        } else {
            answer.addProperty("eventId", eventId);
        }
        answer.add("transfered", transfered);
        return answer;
    }

    /** Text parts go to fields; file[] and signature[] parts are written to photos/ and signature/. */
    private void parseMultipart(byte[] body, String boundary, Map<String, String> fields) throws IOException {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no leading CRLF.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd < 0) break;
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = param(headers, "name");
            String filename = param(headers, "filename");
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next);
            if (filename == null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            } else if ("file[]".equals(name) || "signature[]".equals(name)) {
                String folder = "file[]".equals(name) ? "photos" : "signature";
                write(new File(new File(storeDir, folder), new File(filename).getName()), content);
            }
            pos = next + 2;
        }
    }

    private static String param(String headers, String key) {
        Matcher matcher = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static synchronized void write(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    private static JsonArray array(JsonObject event, String key) {
        return event.has(key) ? event.getAsJsonArray(key) : new JsonArray();
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer;
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Sync server stand-in listening on " + server.getUrl());
    }
}
