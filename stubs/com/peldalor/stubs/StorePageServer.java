// A replacement of the app's store page (which can't be reached here): a small HTTP server on the
// loopback interface that answers every GET with the page a run gives it (setPage), so the about
// screen's version check reads the listed version from it. Point the check at it with
// InfoAboutActivity.storePageUrl = server.getPageUrl().
package com.peldalor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StorePageServer {

    private final HttpServer server;
    private volatile String page = "";

    public StorePageServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public void setPage(String html) {
        page = html;
    }

    /** The store page's address on this server; the app appends its package name. */
    public String getPageUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/store/apps/details?id=";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
