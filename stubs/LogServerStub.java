/*
 * Stand-in for the log server at branalytics.baseUrl, which is outside bflog and can't be had here.
 * It does the two calls that Uploader makes:
 *   GET  <baseUrl>ping/  answers 200 with the caller's IP address as plain text;
 *   POST <baseUrl>file/  takes the multipart form (clientId, file), stores the gzip in the folder
 *                        and prints one line: the client id, the stored file and its row count.
 * Run: java stubs/LogServerStub.java <port> <folder>
 */
package com.obvovan.bflog.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class LogServerStub {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("log server stub listening on port " + args[0] + ", storing in " + args[1]);
    }

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/ping/", exchange -> answer(exchange, 200,
                exchange.getRemoteAddress().getAddress().getHostAddress()));
        server.createContext("/file/", exchange -> {
            try {
                answer(exchange, 200, store(exchange, folder));
            } catch (RuntimeException e) {
                System.out.println("bad upload: " + e);
                answer(exchange, 400, "bad upload: " + e);
            }
        });
        server.start();
        return server;
    }

    private static String store(HttpExchange exchange, File folder) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.replaceAll(".*boundary=([^;]+).*", "$1");
        // ISO-8859-1 maps each byte to one char, so the file part keeps its bytes.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String name = attribute(headers, "name");
            fields.put(name, part.substring(headerEnd + 4, part.length() - 2)); // drops the CRLF before the boundary
            fileNames.put(name, attribute(headers, "filename"));
        }
        String clientId = fields.get("clientId");
        byte[] gzip = fields.get("file").getBytes(StandardCharsets.ISO_8859_1);
        File stored = new File(folder, clientId + "-" + System.currentTimeMillis() + "-" + fileNames.get("file"));
        Files.write(stored.toPath(), gzip);
        long rows;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new GZIPInputStream(new ByteArrayInputStream(gzip)), StandardCharsets.UTF_8))) {
            rows = reader.lines().count();
        }
        String line = "upload clientId=" + clientId + " file=" + stored + " rows=" + rows;
        System.out.println(line);
        return line;
    }

    private static String attribute(String headers, String name) {
        int start = headers.indexOf(" " + name + "=\"");
        if (start < 0) return null;
        start += name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
