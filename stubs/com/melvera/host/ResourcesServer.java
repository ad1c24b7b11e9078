package com.melvera.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the resources server: HTTPS on 127.0.0.1 (a free port), with the self-signed key in
 * stubs/resources-server.p12, serving the bundles in stubs/bundles:
 * <ul>
 * <li>/reslist.xml, the resource list: a ResourceBundle for each folder resources/&lt;version&gt;/;</li>
 * <li>/maplist.xml, the map list: a MapBundle for each folder maps/&lt;version&gt;/, with a
 * MapRegion for each of its sub-folders;</li>
 * <li>/resources/&lt;version&gt;/&lt;name&gt; and /maps/&lt;version&gt;/&lt;name&gt;, the files,
 * from byte N on when asked for "Range: bytes=N-".</li>
 * </ul>
 * The md5 and length in the lists are computed from the files as served. In the .xml files it
 * serves, "127.0.0.1:PORT" becomes its own address, so that servers.xml names it.
 */
public final class ResourcesServer {

    private static final String KEY_STORE = "resources-server.p12";
    private static final char[] PASSWORD = "smartgps".toCharArray();

    private final File mBundles;
    private final HttpsServer mServer;

    /**
     * Starts the server.
     *
     * @param stubs the stubs folder, with the key and bundles/
     */
    public ResourcesServer(File stubs) throws IOException, GeneralSecurityException {
        mBundles = new File(stubs, "bundles");
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(stubs, true)));
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    /**
     * @return the server's address, e.g. https://127.0.0.1:40123
     */
    public String getURL() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Makes HttpsURLConnection trust the key in the stubs folder. The start and the tests call it;
     * the app never does.
     */
    public static void trust(File stubs) throws IOException, GeneralSecurityException {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext(stubs, false).getSocketFactory());
    }

    private static SSLContext sslContext(File stubs, boolean server) throws IOException, GeneralSecurityException {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        final InputStream in = new FileInputStream(new File(stubs, KEY_STORE));
        try {
            keyStore.load(in, PASSWORD);
        } finally {
            in.close();
        }
        final SSLContext context = SSLContext.getInstance("TLS");
        if (server) {
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            context.init(keys.getKeyManagers(), null, null);
        } else {
            final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            context.init(null, trust.getTrustManagers(), null);
        }
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final byte[] body;
        if (path.equals("/reslist.xml")) {
            body = list("ResListResult", "urn:smartgps:reslist", "resources");
        } else if (path.equals("/maplist.xml")) {
            body = list("MapListResult", "urn:smartgps:maplist", "maps");
        } else {
            final File file = find(path);
            body = file == null ? null : content(file);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        final String range = exchange.getRequestHeaders().getFirst("Range");
        final int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from > body.length) {
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        // A length of 0 would mean a chunked body; -1 means none.
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length == from ? -1 : body.length - from);
        final OutputStream out = exchange.getResponseBody();
        out.write(body, from, body.length - from);
        out.close();
    }

    /**
     * The resource list (version folders holding files) or the map list (version folders holding
     * region folders holding files).
     */
    private byte[] list(String root, String namespace, String kind) throws IOException {
        final boolean maps = kind.equals("maps");
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<")
                .append(root).append(" xmlns=\"").append(namespace).append("\">\n");
        for (File version : sorted(new File(mBundles, kind))) {
            xml.append(maps ? "<MapBundle" : "<ResourceBundle").append(" versionCode=\"").append(version.getName()).append("\">\n");
            for (File folder : maps ? sorted(version) : new File[] {version}) {
                if (maps) {
                    xml.append("<MapRegion region=\"").append(folder.getName()).append("\">\n");
                }
                for (File file : sorted(folder)) {
                    final byte[] content = content(file);
                    xml.append("<File md5=\"").append(md5(content)).append("\" length=\"").append(content.length)
                            .append("\">").append(file.getName()).append("</File>\n");
                }
                xml.append(maps ? "</MapRegion>\n" : "");
            }
            xml.append(maps ? "</MapBundle>\n" : "</ResourceBundle>\n");
        }
        return xml.append("</").append(root).append(">\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return the file for /kind/version/name, directly in the version folder or in one of its
     * region folders, or null
     */
    private File find(String path) {
        final String[] parts = path.split("/");
        if (parts.length != 4) {
            return null;
        }
        final File version = new File(new File(mBundles, parts[1]), parts[2]);
        for (File folder : version.isDirectory() ? sorted(version) : new File[0]) {
            final File file = folder.isDirectory() ? new File(folder, parts[3]) : folder;
            if (file.isFile() && file.getName().equals(parts[3])) {
                return file;
            }
        }
        return null;
    }

    private byte[] content(File file) throws IOException {
        final byte[] content = Files.readAllBytes(file.toPath());
        if (!file.getName().endsWith(".xml")) {
            return content;
        }
        return new String(content, StandardCharsets.UTF_8)
                .replace("https://127.0.0.1:PORT", getURL()).getBytes(StandardCharsets.UTF_8);
    }

    private static File[] sorted(File folder) {
        final File[] files = folder.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String md5(byte[] content) throws IOException {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
