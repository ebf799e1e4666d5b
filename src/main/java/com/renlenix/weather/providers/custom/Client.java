/*
 * Fetches a weather XML report by URL, preferring a fresh cache entry, then the network, then a
 * staler cache entry. getClientResult drives the flow: it asks Cache first and calls
 * getXmlFromNetwork on a miss. It parses the text with a DOM parser and accepts only a root
 * element named report or cw_report before caching text that came from the network.
 * getXmlFromNetwork refuses to connect when isValidVersion finds the installed version code in the
 * saved bad-version list, and it sends a user agent built by getUserAgent. Results come back as a
 * ClientResult pairing the document with the time its text was obtained.
 */
package com.renlenix.weather.providers.custom;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.renlenix.weather.data.VersionInfo;
import com.renlenix.weather.util.Cache;
import com.renlenix.weather.util.InternetsChecker;
import com.renlenix.weather.util.LogUtil;
import com.renlenix.weather.util.VersionUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Client {
    private static final String TAG = Client.class.getName();

    /**
     * Retrieves an XML document from the server, or if cached, returns the document from cache.
     *
     * @param context         the context
     * @param url             the cache key
     * @param cacheExpiration the cache expiration
     * @return the XML document and timestamp
     */
    public static ClientResult getClientResult(String url, Context context, long resultsExpiration, long cacheExpiration, boolean cacheOnly)
            throws IOException {
        // The url doubles as the cache key. With cacheOnly set, a cache miss skips the network and
        // goes straight to the fallback lookup.
        LogUtil.d(TAG, url);
        String xml = null;
        long timestamp = 0;
        boolean fromCache = false;
        Cache.CacheResult cacheResult = Cache.get(url, context, resultsExpiration, cacheExpiration, "UTF-8");
        xml = cacheResult.getValue();
        // A cache hit reports the timestamp Cache returns with the entry; a network fetch reports
        // the current time instead.
        timestamp = cacheResult.getTimestamp();

        if (xml != null) {
            LogUtil.i(TAG, "Using cached XML");
            fromCache = true;
        } else if (!cacheOnly) {
            LogUtil.i(TAG, "Making request to network for XML");
            xml = getXmlFromNetwork(url, context);
            timestamp = System.currentTimeMillis();
        }

        if (xml != null) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Don't resolve external entities where the parser supports it
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                // db.parse may throw IOException, which is not caught here and leaves the method.
                // Parser-configuration and SAX errors are logged instead, so the fallback below
                // still runs.
                Document doc = db.parse(new ByteArrayInputStream(xml.getBytes()));

                boolean validDoc = false;
                if (doc != null) {
                    Element reportElement = doc.getDocumentElement();
                    // Only these two root names count as a report; any other well-formed document
                    // is neither cached nor returned, and control drops to the fallback.
                    if (reportElement != null && ("report".equals(reportElement.getNodeName()) || "cw_report".equals(reportElement.getNodeName()))) {
                        validDoc = true;
                    }
                }

                if (validDoc) {
                    // Text that came from the cache is not written back; only newly fetched,
                    // validated text is stored.
                    if (!fromCache) {
                        Cache.put(url, xml, context, "UTF-8");
                    }

                    return new ClientResult(timestamp, doc);
                }
            } catch (ParserConfigurationException e) {
                LogUtil.e(TAG, "Unable to fetch document from url: " + url, e);
            } catch (SAXException e) {
                LogUtil.e(TAG, "Unable to fetch document from url: " + url, e);
            }
        }

        // If we get to this point then we were unable to get a valid server response OR cached xml, so we just want to try
        // one more time to get the cached xml.
        cacheResult = Cache.get(url, context, cacheExpiration, cacheExpiration, "UTF-8");
        xml = cacheResult.getValue();
        timestamp = cacheResult.getTimestamp();

        // The fallback lookup above passes cacheExpiration in both expiration slots rather than
        // resultsExpiration. Here a parsable document is returned without checking its root
        // element.
        if (xml != null) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Don't resolve external entities where the parser supports it
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(xml.getBytes()));
                return new ClientResult(timestamp, doc);
            } catch (ParserConfigurationException e) {
                LogUtil.e(TAG, "Unable to fetch document from url: " + url, e);
            } catch (SAXException e) {
                LogUtil.e(TAG, "Unable to fetch document from url: " + url, e);
            }
        }

        // A zero timestamp with a null document signals that neither the network nor either cache
        // lookup produced usable XML.
        return new ClientResult(0, null);
    }

    /**
     * Returns the response body as a UTF-8 string, or null when the version is blocked, no network
     * is available, or any I/O step fails; failures are logged, not thrown.
     */
    private static String getXmlFromNetwork(String url, Context context) {
        String xml = null;
        HttpURLConnection urlConnection = null;
        InputStream in = null;

        if (!isValidVersion(context)) {
            LogUtil.e(TAG, "Invalid version");
        } else {
            try {
                if (InternetsChecker.isNetworkAvailable(context)) {
                    URL u = new URL(url);
                    urlConnection = (HttpURLConnection) u.openConnection();
                    urlConnection.setUseCaches(true);
                    urlConnection.setDefaultUseCaches(true);

                    // Compress with gzip encoding
                    urlConnection.setRequestProperty("Accept-encoding", "gzip");

                    // In milliseconds
                    urlConnection.setReadTimeout(10 * 1000);
                    // Example: a server that accepts the connection within 15 seconds but then
                    // stalls for more than 10 seconds on a read fails with a timeout, which the
                    // catch below turns into a null result.
                    urlConnection.setConnectTimeout(15 * 1000);

                    String userAgent = getUserAgent(context);
                    if (userAgent != null) {
                        urlConnection.setRequestProperty("User-Agent", userAgent);
                    }

                    urlConnection.connect();

                    // Only an exact, case-sensitive header value of gzip triggers decompression;
                    // any other encoding, or no header at all, reads the stream as is.
                    String encoding = urlConnection.getHeaderField("Content-Encoding");
                    boolean isGzip = encoding != null && encoding.equals("gzip");

                    if (isGzip) {
                        in = new GZIPInputStream(urlConnection.getInputStream());
                    } else {
                        in = urlConnection.getInputStream();
                    }

                    xml = IOUtils.toString(in, "UTF-8");
                } else {
                    // Thrown only to reach the shared catch, so a missing network is logged the
                    // same way as a failed request.
                    throw new IOException("Network not available");
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "Unable to fetch URL: " + url, e);
            } finally {
                // The stream is closed before the connection is disconnected, and errors from
                // either are ignored so cleanup does not replace the result.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (urlConnection != null) {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return xml;
    }

    /**
     * Builds a fixed product prefix, then the app's versionName, then the platform API level. For
     * example, version 1.2 on API 19 gives the prefix followed by v1.2 for Android v19. Returns
     * null on any failure, in which case no User-Agent header is set.
     */
    private static String getUserAgent(Context context) {
        String userAgent = null;

        try {
            StringBuffer sb = new StringBuffer();
            sb.append("CITC Eye In Sky v");

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            sb.append(version);

            sb.append(" for Android v");
            int currentApiVersion = Build.VERSION.SDK_INT;
            sb.append(currentApiVersion);

            userAgent = sb.toString();
        } catch (Exception e) {
            LogUtil.e(TAG, "Unable to get user agent string.", e);
        }

        return userAgent;
    }

    /**
     * A version is blocked only when saved version info exists and its bad-version list contains
     * the installed versionCode; missing saved info, or a failed package lookup, counts as valid.
     * VersionUtils.checkVersion is called first, before the saved info is read.
     */
    private static boolean isValidVersion(Context context) {
        boolean valid = false;

        VersionUtils.checkVersion(context, null);

        VersionInfo info = VersionUtils.getSavedVersionInfo(context);
        if (info != null) {
            // Get current app version
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                int currentVersion = packageInfo.versionCode;

                // Look for version in bad versions
                List<Integer> badVersions = info.getBadVersions();
                valid = !badVersions.contains(currentVersion);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.e(TAG, "Unable to show release notes", e);
                valid = true;
            }
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Pairs a parsed document with the timestamp of its XML text; getClientResult returns a zero
     * timestamp and a null document when nothing was obtained.
     */
    public static class ClientResult {
        private long timestamp;
        private Document document;

        public ClientResult(long timestamp, Document document) {
            this.timestamp = timestamp;
            this.document = document;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public Document getDocument() {
            return document;
        }

        public void setDocument(Document document) {
            this.document = document;
        }

    }
}
