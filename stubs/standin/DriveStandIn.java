/*
 * Stand-in for the Google Drive REST server (the cloud service is not rebuilt here): a small HTTP
 * server with the Drive v3 calls the app makes (files list, create, get with alt=media, and update
 * by a resumable or direct media upload). Each file is kept in a folder under its own name, so the
 * files it is given at start are served and what the app uploads can be read there. A request
 * without a bearer token is refused, as the real server does. standin.https.Handler sends the app's
 * https://www.googleapis.com/ calls here when the JVM runs with
 * -Djava.protocol.handler.pkgs=standin -Dstandin.drive=HOST:PORT.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DriveStandIn {

    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files/";

    private final File folder;
    private final ObjectMapper json = new ObjectMapper();
    /** File id to name; an id is the file's place in the order the files became known. */
    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, String> mimeTypes = new LinkedHashMap<>();
    private HttpServer server;

    public DriveStandIn(File folder) {
        this.folder = folder;
        folder.mkdirs();
        File[] given = folder.listFiles();
        for (int i = 0; given != null && i < given.length; i++) {
            if (given[i].isFile()) {
                add(given[i].getName(), null);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("DriveStandIn <address:port> <folder>");
            System.exit(1);
        }
        String[] address = args[0].split(":");
        DriveStandIn drive = new DriveStandIn(new File(args[1]));
        drive.start(new InetSocketAddress(address[0], Integer.parseInt(address[1])));
        System.out.println("Drive on " + args[0] + ", files in " + args[1]);
    }

    public synchronized void start(InetSocketAddress address) throws IOException {
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized String add(String name, String mimeType) {
        // Ids are "file" plus a running count, not the opaque ids the real Drive issues.
        String id = "file" + (names.size() + 1);
        names.put(id, name);
        mimeTypes.put(id, mimeType);
        return id;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any bearer token is accepted, whereas the real server also checks that the token is
            // valid.
            if (authorization == null || !authorization.startsWith("Bearer ")) {
                send(exchange, 401, error(401, "Login Required"));
                return;
            }
            String method = exchange.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                    ? exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override") : exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] body = in.readAllBytes();
            // Only the routes below exist. A create that sends contents in the same POST to the
            // upload path, which the real API accepts, gets 404 here.
            if (path.equals(FILES) && method.equals("GET")) {
                list(exchange, query);
            } else if (path.equals(FILES) && method.equals("POST")) {
                Map<?, ?> metadata = body.length > 0 ? json.readValue(body, Map.class) : new LinkedHashMap<>();
                Object name = metadata.get("name");
                String id = add(name != null ? name.toString() : "Untitled", (String) metadata.get("mimeType"));
                write(id, new byte[0]);
                send(exchange, 200, describe(id));
            } else if (path.startsWith(FILES + "/") && method.equals("GET")) {
                String id = path.substring(FILES.length() + 1);
                if (!names.containsKey(id)) {
                    send(exchange, 404, error(404, "File not found: " + id));
                } else if ("media".equals(query.get("alt"))) {
                    sendBytes(exchange, 200, Files.readAllBytes(new File(folder, names.get(id)).toPath()),
                            "application/octet-stream");
                } else {
                    send(exchange, 200, describe(id));
                }
            } else if (path.startsWith(UPLOAD) && (method.equals("PATCH") || method.equals("PUT"))) {
                upload(exchange, path.substring(UPLOAD.length()), query, body);
            } else {
                send(exchange, 404, error(404, "Not found: " + method + " " + path));
            }
        } catch (RuntimeException | IOException e) {
            send(exchange, 400, error(400, String.valueOf(e)));
        }
    }

    /** Files whose name is the "name" parameter, or that a q of the form name='...' names; all without either. */
    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        String name = query.get("name");
        String q = query.get("q");
        // Only a q of the single form name='...' filters. Any other q is ignored and all files are
        // listed, whereas the real server applies its whole query language.
        if (name == null && q != null && q.startsWith("name='") && q.endsWith("'")) {
            name = q.substring(6, q.length() - 1).replace("\\'", "'").replace("\\\\", "\\");
        }
        List<Object> files = new ArrayList<>();
        for (Map.Entry<String, String> file : names.entrySet()) {
            if (name == null || name.equals(file.getValue())) {
                files.add(describe(file.getKey()));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("kind", "drive#fileList");
        result.put("incompleteSearch", false);
        result.put("files", files);
        send(exchange, 200, result);
    }

    /**
     * uploadType=resumable without an upload_id starts a session and answers its address; the
     * PUT to that address, or an uploadType=media request, carries the contents.
     */
    private void upload(HttpExchange exchange, String id, Map<String, String> query, byte[] body) throws IOException {
        if (!names.containsKey(id)) {
            send(exchange, 404, error(404, "File not found: " + id));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
        if ("resumable".equals(query.get("uploadType")) && query.get("upload_id") == null) {
            if (contentType != null) {
                mimeTypes.put(id, contentType);
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().set("Location",
                    "http://" + host + UPLOAD + id + "?uploadType=resumable&upload_id=" + id);
            sendBytes(exchange, 200, new byte[0], null);
            return;
        }
        write(id, body);
        send(exchange, 200, describe(id));
    }

    private void write(String id, byte[] contents) throws IOException {
        // Contents are kept in a file named after the Drive name, so two ids with the same name
        // share one file's contents. In Drive, such files stay separate.
        Files.write(new File(folder, names.get(id)).toPath(), contents);
    }

    private Map<String, Object> describe(String id) {
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("kind", "drive#file");
        file.put("id", id);
        file.put("name", names.get(id));
        file.put("mimeType", mimeTypes.get(id) != null ? mimeTypes.get(id) : "application/octet-stream");
        return file;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("code", code);
        detail.put("message", message);
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error", detail);
        return error;
    }

    private void send(HttpExchange exchange, int status, Object body) throws IOException {
        sendBytes(exchange, status, json.writeValueAsBytes(body), "application/json; charset=UTF-8");
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] body, String contentType)
            throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
