/*
 * Stand-in for the game's backend server, on 127.0.0.1: the product list and purchase validation,
 * the content list and files, and push channel subscriptions.
 */
package com.quavotia.papermatesfull.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {
    private final File mContentFolder;
    private final PublicKey mStoreKey;
    private JSONArray mProducts = new JSONArray();
    private final Map<String, Set<String>> mSubscriptions = new HashMap<String, Set<String>>();
    private final Map<String, Integer> mRequestCounts = new HashMap<String, Integer>();
    private HttpServer mServer;

    /**
     * @param contentFolder
     *            the files that the backend serves as content
     * @param storePublicKey
     *            the store's key (Base64, X.509) that purchase data must verify with
     */
    public BackendServer(File contentFolder, String storePublicKey) throws Exception {
        mContentFolder = contentFolder;
        mStoreKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(storePublicKey)));
    }

    /**
     * @param products
     *            the product list: objects with id, consumable, title and content
     */
    public synchronized void setProducts(JSONArray products) {
        mProducts = products;
    }

    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    respond(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        mServer.start();
        return getUrl();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public synchronized int getRequestCount(String path) {
        Integer count = mRequestCounts.get(path);
        return count == null ? 0 : count;
    }

    /**
     * @return the channels that the token is subscribed to, null for a token never sent
     */
    public synchronized Set<String> getChannels(String token) {
        Set<String> channels = mSubscriptions.get(token);
        return channels == null ? null : new HashSet<String>(channels);
    }

    private synchronized void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Integer count = mRequestCounts.get(path);
        mRequestCounts.put(path, count == null ? 1 : count + 1);

        if (path.equals("/api/products")) {
            respondJson(exchange, mProducts.toString());
        } else if (path.equals("/api/purchases/validate")) {
            JSONObject result = new JSONObject().put("valid", isPurchaseValid(new JSONObject(readBody(exchange))));
            respondJson(exchange, result.toString());
        } else if (path.equals("/api/content")) {
            JSONArray list = new JSONArray();
            File[] files = mContentFolder.listFiles();
            for (File file : files) {
                list.put(contentInfo(file));
            }
            respondJson(exchange, list.toString());
        } else if (path.equals("/api/content/info")) {
            String query = exchange.getRequestURI().getRawQuery();
            String title = URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
            File file = findContent(title);
            if (file == null) {
                respond(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                respondJson(exchange, contentInfo(file).toString());
            }
        } else if (path.startsWith("/files/")) {
            File file = findContent(path.substring("/files/".length()));
            if (file == null) {
                respond(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                respond(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        } else if (path.equals("/api/push/subscribe") || path.equals("/api/push/unsubscribe")) {
            updateSubscription(new JSONObject(readBody(exchange)), path.endsWith("/subscribe"));
            respondJson(exchange, "{}");
        } else {
            respond(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // The product is one of the backend's, and the store signed the purchase data
    private boolean isPurchaseValid(JSONObject request) throws Exception {
        String data = request.getString("purchase_data");
        String sku = new JSONObject(data).getString("productId");
        boolean known = false;
        for (int i = 0; i < mProducts.length(); i++) {
            known |= mProducts.getJSONObject(i).getString("id").equals(sku);
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(mStoreKey);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return known && sku.equals(request.getString("sku"))
                && signature.verify(Base64.getDecoder().decode(request.getString("signature")));
    }

    private void updateSubscription(JSONObject request, boolean subscribe) throws Exception {
        String token = request.getString("token");
        JSONArray channels = request.optJSONArray("channels");
        if (!subscribe && channels == null) {
            mSubscriptions.remove(token);
            return;
        }
        Set<String> subscribed = mSubscriptions.get(token);
        if (subscribed == null) {
            subscribed = new HashSet<String>();
            mSubscriptions.put(token, subscribed);
        }
        for (int i = 0; channels != null && i < channels.length(); i++) {
            if (subscribe) {
                subscribed.add(channels.getString(i));
            } else {
                subscribed.remove(channels.getString(i));
            }
        }
    }

    private File findContent(String title) {
        for (File file : mContentFolder.listFiles()) {
            if (file.getName().equals(title)) {
                return file;
            }
        }
        return null;
    }

    private static JSONObject contentInfo(File file) throws Exception {
        String name = file.getName();
        String type = name.endsWith(".png") || name.endsWith(".jpg") ? "Image" : name.endsWith(".json") ? "JSON" : "File";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject()
                .put("title", name)
                .put("type", type)
                .put("updated_at", format.format(new Date(file.lastModified())))
                .put("attachment", new JSONObject().put("url", "/files/" + name))
                .put("size", file.length());
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void respondJson(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        respond(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
