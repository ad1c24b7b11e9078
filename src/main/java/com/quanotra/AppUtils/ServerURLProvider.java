package com.quanotra.AppUtils;

import android.util.Xml;

import com.quanotra.SmartEco.Util.Logger;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * The addresses of the servers the app talks to, read by {@link #init(String)} from
 * {@code servers.xml}, which the resources bundle brings:
 * <pre>
 * &lt;servers apiKey="production"&gt;   (or "staging": {@link #useStagingApiKey()})
 *     &lt;server type="ResourcesServer" url="https://host:port"/&gt;   (one for each {@link ServerType})
 * &lt;/servers&gt;
 * </pre>
 * Until a servers.xml has been read (the first run downloads it), the resources server's address
 * is the system property {@value #RESOURCES_SERVER_PROPERTY}.
 */
public final class ServerURLProvider {

    public enum ServerType {
        ResourcesServer,
        GeocodingServer,
        NetsuiteServer,
        TrafficServer
    }

    public static final String RESOURCES_SERVER_PROPERTY = "smartgps.resourcesServer";

    private static final String TAG = "ServerURLProvider";

    private static final Map<ServerType, String> sServerURLs = new EnumMap<ServerType, String>(ServerType.class);
    private static boolean sUseStagingApiKey;

    private ServerURLProvider() {
    }

    /**
     * Reads the servers file; on failure the addresses read before stay.
     *
     * @return whether the file was read
     */
    public static synchronized boolean init(String path) {
        final Map<ServerType, String> serverURLs = new EnumMap<ServerType, String>(ServerType.class);
        boolean useStagingApiKey = false;
        try {
            final InputStream in = new FileInputStream(path);
            try {
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (parser.getName().equals("servers")) {
                        useStagingApiKey = "staging".equals(parser.getAttributeValue(null, "apiKey"));
                    } else if (parser.getName().equals("server")) {
                        serverURLs.put(ServerType.valueOf(parser.getAttributeValue(null, "type")),
                                parser.getAttributeValue(null, "url"));
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Failed to read " + path, e);
            return false;
        }
        sServerURLs.clear();
        sServerURLs.putAll(serverURLs);
        sUseStagingApiKey = useStagingApiKey;
        return true;
    }

    /**
     * @return the server's base address (no trailing slash), or null when none is known
     */
    public static synchronized String getServerURL(ServerType serverType) {
        final String url = sServerURLs.get(serverType);
        if (url == null && serverType == ServerType.ResourcesServer) {
            return System.getProperty(RESOURCES_SERVER_PROPERTY);
        }
        return url;
    }

    public static synchronized boolean useStagingApiKey() {
        return sUseStagingApiKey;
    }
}
