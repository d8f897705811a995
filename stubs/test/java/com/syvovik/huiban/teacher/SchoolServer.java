/*
 * Stand-in for the school server (not the real one): a small HTTP server on loopback that answers
 * the app's API calls (GET interface/HuiBanApi.php?key=METHOD&param=JSON) from the data file
 * school-server.json, stores the files uploaded to /fileUpload and serves them back under
 * /upload/, serves the data file's files under /res/ and answers other GET paths it names (such
 * as the app's version check). Its port comes from the setting
 * -Dschool.server.port (default: any free port); it binds 127.0.0.1 only.
 *
 * Data file: {"api": {METHOD: ANSWER}, "files": {NAME: base64}, "get": {PATH: reply}}; "$SERVER"
 * in a "get" reply stands for the server's base URL. An ANSWER is the reply itself
 * ({code, msg, data}), or {"by": PARAM, "answers": {VALUE: reply}, "otherwise": reply} to answer by
 * the value of one request parameter. "school" answers the pen's calls that "api" does not name,
 * by the values sent: {"classes": [{classId, schoolId, rosterPages: [{id, bookPage, students:
 * [{stuId, name, x, y, w, h}]}]}], "papers": [{classId, pages: {PENSOURCE: bookPage}, book:
 * {BookData fields}, detail: {PaperData}}]}. getClassBookPage gives the class's roster pages,
 * getStuIdentifyCodeDetailFind the student whose box on that roster page holds x,y,
 * getPaveMainById the paper printed on that page for that pen ("$SERVER" in its detail stands for
 * the base URL; code "1004" for a student not in its class), uploadPenWork takes the submission
 * (see calls). A method answered by neither answers code "1004".
 */
package com.syvovik.huiban.teacher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SchoolServer {

    private final HttpServer http;
    /** The data file's content; a test may change an answer. */
    public final JsonObject data;
    /** Each API call received: {"key": METHOD, "param": JSON}. */
    public final List<JsonObject> calls = Collections.synchronizedList(new ArrayList<>());
    /** Uploaded files by the name they are served under. */
    public final Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<>());

    private SchoolServer() throws IOException {
        try (InputStream in = SchoolServer.class.getResourceAsStream("/school-server.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        int port = Integer.parseInt(System.getProperty("school.server.port", "0"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static SchoolServer start() throws IOException {
        return new SchoolServer();
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The params of each call of this API method, in order. */
    public List<JsonObject> calls(String method) {
        List<JsonObject> found = new ArrayList<>();
        synchronized (calls) {
            for (JsonObject call : calls) {
                if (call.get("key").getAsString().equals(method)) {
                    found.add(JsonParser.parseString(call.get("param").getAsString()).getAsJsonObject());
                }
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/interface/HuiBanApi.php")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                JsonObject call = new JsonObject();
                call.addProperty("key", query.get("key"));
                call.addProperty("param", query.getOrDefault("param", "{}"));
                calls.add(call);
                reply(exchange, 200, api(query.get("key"), query.get("param")).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/fileUpload") && exchange.getRequestMethod().equals("POST")) {
                String name = upload(exchange);
                JsonObject answer = JsonParser.parseString("{\"data\":{}}").getAsJsonObject();
                answer.getAsJsonObject("data").addProperty("fullPath", "upload/" + name);
                reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/upload/") && uploads.containsKey(path.substring(8))) {
                reply(exchange, 200, uploads.get(path.substring(8)));
            } else if (data.has("get") && data.getAsJsonObject("get").has(path)) {
                String answer = data.getAsJsonObject("get").get(path).toString().replace("$SERVER", baseUrl());
                reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/res/") && data.getAsJsonObject("files").has(path.substring(5))) {
                reply(exchange, 200, Base64.getDecoder().decode(data.getAsJsonObject("files").get(path.substring(5)).getAsString()));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The answer the data file gives to this method and params. */
    private JsonElement api(String method, String param) {
        JsonObject api = data.getAsJsonObject("api");
        if (method == null || !api.has(method)) {
            return school(method, JsonParser.parseString(param == null ? "{}" : param).getAsJsonObject());
        }
        JsonObject answer = api.getAsJsonObject(method);
        if (!answer.has("by")) {
            return answer;
        }
        JsonObject params = JsonParser.parseString(param == null ? "{}" : param).getAsJsonObject();
        JsonElement value = params.get(answer.get("by").getAsString());
        JsonObject answers = answer.getAsJsonObject("answers");
        if (value != null && !value.isJsonNull() && answers.has(value.getAsString())) {
            return answers.get(value.getAsString());
        }
        return answer.get("otherwise");
    }

    /** The answer to a pen call from the school's classes and papers, by the values sent. */
    private JsonObject school(String method, JsonObject params) {
        JsonElement found = null;
        if ("getClassBookPage".equals(method)) {
            JsonObject schoolClass = find(school("classes"), "classId", text(params, "classIds"));
            if (schoolClass != null) {
                JsonArray pages = new JsonArray();
                for (JsonElement roster : schoolClass.getAsJsonArray("rosterPages")) {
                    JsonObject page = new JsonObject();
                    page.add("id", roster.getAsJsonObject().get("id"));
                    page.add("bookPage", roster.getAsJsonObject().get("bookPage"));
                    page.add("classId", schoolClass.get("classId"));
                    pages.add(page);
                }
                found = pages;
            }
        } else if ("getStuIdentifyCodeDetailFind".equals(method)) {
            JsonObject roster = rosterPage(text(params, "schoolId"), text(params, "bookPage"));
            int x = params.get("x").getAsInt();
            int y = params.get("y").getAsInt();
            for (JsonElement student : roster == null ? new JsonArray() : roster.getAsJsonArray("students")) {
                JsonObject box = student.getAsJsonObject();
                if (x >= box.get("x").getAsInt() && x <= box.get("x").getAsInt() + box.get("w").getAsInt()
                        && y >= box.get("y").getAsInt() && y <= box.get("y").getAsInt() + box.get("h").getAsInt()) {
                    JsonObject stu = new JsonObject();
                    stu.add("stuId", box.get("stuId"));
                    stu.add("name", box.get("name"));
                    found = stu;
                    break;
                }
            }
        } else if ("getPaveMainById".equals(method)) {
            JsonObject paper = null;
            for (JsonElement each : school("papers")) {
                JsonElement page = each.getAsJsonObject().getAsJsonObject("pages").get(text(params, "penSource"));
                if (page != null && page.getAsString().equals(text(params, "bookPage"))) {
                    paper = each.getAsJsonObject();
                }
            }
            if (paper != null && inClass(paper.get("classId").getAsString(), text(params, "stuId"))) {
                JsonObject book = paper.getAsJsonObject("book").deepCopy();
                book.addProperty("stuId", text(params, "stuId"));
                book.addProperty("bookPage", text(params, "bookPage"));
                book.addProperty("pageInfo", text(params, "bookPage"));
                book.add("penSource", params.get("penSource"));
                book.addProperty("detail", paper.get("detail").toString().replace("$SERVER", baseUrl()));
                found = book;
            }
        } else if ("uploadPenWork".equals(method)) {
            return JsonParser.parseString("{\"code\":\"200\",\"msg\":\"提交成功\"}").getAsJsonObject();
        }
        JsonObject answer = JsonParser.parseString(found == null ? "{\"code\":\"1004\",\"msg\":\"暂无数据\"}" : "{\"code\":\"200\",\"msg\":\"ok\"}").getAsJsonObject();
        if (found != null) {
            answer.add("data", found);
        }
        return answer;
    }

    private JsonArray school(String part) {
        return data.has("school") ? data.getAsJsonObject("school").getAsJsonArray(part) : new JsonArray();
    }

    private JsonObject rosterPage(String schoolId, String bookPage) {
        for (JsonElement schoolClass : school("classes")) {
            if (schoolClass.getAsJsonObject().get("schoolId").getAsString().equals(schoolId)) {
                JsonObject roster = find(schoolClass.getAsJsonObject().getAsJsonArray("rosterPages"), "bookPage", bookPage);
                if (roster != null) {
                    return roster;
                }
            }
        }
        return null;
    }

    private boolean inClass(String classId, String stuId) {
        JsonObject schoolClass = find(school("classes"), "classId", classId);
        for (JsonElement roster : schoolClass == null ? new JsonArray() : schoolClass.getAsJsonArray("rosterPages")) {
            if (find(roster.getAsJsonObject().getAsJsonArray("students"), "stuId", stuId) != null) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject find(JsonArray items, String field, String value) {
        for (JsonElement item : items) {
            JsonElement own = item.getAsJsonObject().get(field);
            if (own != null && own.getAsString().equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject params, String name) {
        JsonElement value = params.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** Stores the multipart part named FileName and gives back the name it is served under. */
    private String upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = readAll(exchange.getRequestBody());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"FileName\"");
        int nameStart = text.indexOf("filename=\"", part) + 10;
        String name = URLDecoder.decode(text.substring(nameStart, text.indexOf('"', nameStart)), "UTF-8");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1), start);
        byte[] file = new byte[end - start];
        System.arraycopy(body, start, file, 0, file.length);
        String stored = UUID.randomUUID() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(stored, file);
        return stored;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
