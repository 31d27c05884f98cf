/*
 * Stand-in for the vendor's servers, which can't be had: the ad server
 * (/ADController, /files/<name>, /ADRedirectController) and the crash
 * collector (/Crashlytics), as one small HTTP server on 127.0.0.1 that keeps
 * what it received for the caller to read.
 */
package com.pelvotec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VendorServer {

    /** The one ad this server lists; its image is served from stubs/files/. */
    public String userId = "presto_demo";
    public String advertisingName = "spring_event";
    public String imgVersion = "1";
    public String image = "ad.png";
    /** When set, the image download breaks off halfway, as a dropped network would leave it. */
    public boolean cutImage = false;

    public final List<String> adRequests = new CopyOnWriteArrayList<>();
    public final List<String> downloads = new CopyOnWriteArrayList<>();
    public final List<String> redirects = new CopyOnWriteArrayList<>();
    public final List<String> crashReports = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public VendorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ADController", ex -> {
            adRequests.add(body(ex));
            String ad = "[{\"user_id\":\"" + userId + "\",\"adversting_name\":\"" + advertisingName
                    + "\",\"img_version\":\"" + imgVersion + "\",\"ad_url\":\"http://" + address() + "/files/" + image + "\"}]";
            reply(ex, 200, ad.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/files/".length());
            downloads.add(name);
            File file = new File("stubs/files", name);
            if (!file.isFile()) {
                reply(ex, 404, new byte[0]);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            if (cutImage) {
                ex.sendResponseHeaders(200, data.length);
                ex.getResponseBody().write(data, 0, data.length / 2);
                ex.getResponseBody().flush();
            } else reply(ex, 200, data);
        });
        server.createContext("/ADRedirectController", ex -> {
            redirects.add(ex.getRequestURI().getRawQuery());
            reply(ex, 200, new byte[0]);
        });
        server.createContext("/Crashlytics", ex -> {
            crashReports.add(body(ex));
            reply(ex, 200, new byte[0]);
        });
        server.start();
    }

    /** host:port, as the presto.ad.server setting takes it. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
