/*
 * Stand-in for the app's gallery server, which can't be had here: a small working replacement on
 * the JDK's own HTTP server. Start it as: java stubs/GalleryServer.java PORT FOLDER
 *   POST /gallery  answers a JSON array of the URLs of the image files in FOLDER;
 *   GET  /NAME     answers that image;
 *   POST /upload   takes HttpRequest.uploadImage's multipart form, saves its file part into FOLDER
 *                  and answers the new image's URL.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class GalleryServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Gallery server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Serves FOLDER on 127.0.0.1:PORT; port 0 takes a free one. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/gallery")) {
            StringBuilder json = new StringBuilder("[");
            String[] names = folder.list();
            Arrays.sort(names);
            for (String name : names) {
                if (isImage(name)) {
                    json.append(json.length() > 1 ? "," : "").append('"').append(base).append(encode(name)).append('"');
                }
            }
            reply(exchange, 200, "application/json", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/upload")) {
            String name = saveUpload(exchange, folder);
            reply(exchange, name == null ? 400 : 200, "text/plain",
                    (name == null ? "ERROR" : base + encode(name)).getBytes(StandardCharsets.UTF_8));
        } else {
            File image = new File(folder, new File(path).getName());
            if ("GET".equals(exchange.getRequestMethod()) && isImage(image.getName()) && image.isFile()) {
                reply(exchange, 200, URLConnection.guessContentTypeFromName(image.getName()), Files.readAllBytes(image.toPath()));
            } else {
                reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Saves the multipart form's file part into the folder; returns its name, or null without one. */
    private static String saveUpload(HttpExchange exchange, File folder) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("filename=\"");
            if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) {
                continue;
            }
            String name = new File(part.substring(nameAt + 10, part.indexOf('"', nameAt + 10))).getName();
            byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Files.write(new File(folder, name).toPath(), content);
            return name;
        }
        return null;
    }

    private static boolean isImage(String name) {
        return name.toLowerCase().matches(".+\\.(jpe?g|png|gif|webp|bmp)");
    }

    private static String encode(String name) throws IOException {
        return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
