/*
 * Talks to a WebDAV server through one shared OkHttp client, sending Basic authentication on every
 * request. open turns a user-supplied address into an https root, probes candidate roots with a
 * Depth 0 PROPFIND and returns an instance bound to the first that answers 200 or 207. Instances
 * then list collections, read version strings, download and copy resources. Multistatus bodies are
 * parsed with a DOM parser into DavEntry objects, taking the etag or else the last-modified date
 * as version. URLs are compared only after normalizeUrl decodes and re-encodes each path segment,
 * and every failure surfaces as DavException with a numeric code and the HTTP status.
 */
package app.webdav;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.MediaType;

public final class BookArchive {
    /**
     * Shared by every instance; redirects are not followed, so a 3xx status reaches the callers'
     * status checks like any other failure.
     */
    public static final OkHttpClient HTTP_CLIENT;
    public static final MediaType XML_MEDIA_TYPE;
    /**
     * Root this instance works under; buildUrl appends to it and toRelativePath strips its
     * normalized path.
     */
    public final URL baseUrl;
    public final String userName;
    public final String authHeader;
    public volatile int state = 0;

    static {
        MediaType mediaType;
        try {
            mediaType = MediaType.get("application/xml; charset=utf-8");
        } catch (IllegalArgumentException ignored) {
            // If the type cannot be parsed it stays null and request bodies are sent without a
            // content type.
            mediaType = null;
        }
        XML_MEDIA_TYPE = mediaType;
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(60L, TimeUnit.SECONDS);
        httpClientBuilder.followRedirects(false);
        HTTP_CLIENT = new OkHttpClient(httpClientBuilder);
    }

    public BookArchive(URL url, String userName, String password) {
        this.baseUrl = url;
        this.userName = userName;
        // Built once from "user:password" in UTF-8, Base64-encoded, and attached to every request
        // by newRequest.
        this.authHeader = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Rebuilds an http or https URL from protocol, host, port and path only, so any query or
     * fragment is dropped; other strings, including null, come back unchanged, as does any URL
     * that fails to parse or encode.
     */
    public static String normalizeUrl(String urlString) {
        if (urlString != null && urlString.startsWith("http")) {
            try {
                URL url = new URL(urlString);
                // Limit -1 keeps empty segments, which preserves leading and trailing slashes.
                String[] segments = url.getPath().split("/", -1);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < segments.length; i++) {
                    if (i > 0) {
                        sb.append('/');
                    }
                    String segment = segments[i];
                    try {
                        // A literal '+' is protected as %2B so it survives decoding; a segment
                        // with a bad escape is left undecoded and then encoded, so "%zz" becomes
                        // "%25zz".
                        segment = URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
                    } catch (IllegalArgumentException ignored) {
                    }
                    // Example: path "/a%20b/c d/" splits into "", "a%20b", "c d", "" and comes out
                    // as "/a%20b/c%20d/".
                    sb.append(encodePathSegment(segment));
                }
                return new URL(url.getProtocol(), url.getHost(), url.getPort(), sb.toString()).toString();
            } catch (IOException ignored) {
                return urlString;
            }
        }
        return urlString;
    }

    public static BookArchive open(String serverUrl, String userName, String password) throws IOException {
        String trimmed;
        if (serverUrl == null) {
            trimmed = "";
        } else {
            trimmed = serverUrl.trim();
        }
        String root = "";
        if (!trimmed.isEmpty()) {
            if (!trimmed.contains("://")) {
                trimmed = "https://".concat(trimmed);
            }
            if (!trimmed.endsWith("/")) {
                trimmed = trimmed.concat("/");
            }
            root = trimmed;
        }
        if (root.isEmpty()) {
            // Null or blank input fails with code 1 and an empty detail.
            throw new DavException(1, 0, "", null);
        }
        if (!root.startsWith("https://")) {
            throw new DavException(2, 0, root, null);
        }
        // Try the common remote.php endpoints before the plain URL.
        ArrayList candidates = new ArrayList();
        if (!root.contains("remote.php")) {
            candidates.add(root + "remote.php/dav/files/" + encodePathSegment(userName) + "/");
            candidates.add(root.concat("remote.php/webdav/"));
        }
        candidates.add(root);
        DavException davException = null;
        Iterator it = candidates.iterator();
        while (it.hasNext()) {
            String candidate = (String) it.next();
            BookArchive bookArchive = new BookArchive(new URL(candidate), userName, password);
            try {
                Response response = bookArchive.propfind(candidate, 0);
                boolean ok;
                try {
                    int status = response.code();
                    ok = status == 207 || status == 200;
                    if (!ok) {
                        // An authentication refusal ends the probe at once with code 3; other
                        // statuses are recorded as code 4 and the next candidate is tried.
                        if (status == 401 || status == 403) {
                            throw new DavException(3, status, candidate, null);
                        }
                        davException = new DavException(4, status, candidate, null);
                    }
                } catch (Throwable th) {
                    // The response is closed on every path, and a failure to close is attached to
                    // the original error as suppressed.
                    try {
                        response.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                    throw th;
                }
                response.close();
                if (ok) {
                    return bookArchive;
                }
            } catch (DavException e) {
                throw e;
            } catch (IOException e) {
                // Network failures are recorded as code 5 and the loop moves on to the next
                // candidate.
                davException = new DavException(5, 0, e.getMessage(), e);
            }
        }
        // Every iteration that neither returns nor throws sets davException, and the candidate
        // list is never empty, so the last recorded error is thrown here.
        throw davException;
    }

    /**
     * URLEncoder form-encodes, turning space into '+' and a literal '+' into %2B, so the replace
     * touches only spaces: "a b+c" becomes "a%20b%2Bc"; a '/' is encoded too, keeping the segment
     * whole.
     */
    public static String encodePathSegment(String segment) throws UnsupportedEncodingException {
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
    }

    /**
     * Returns the trimmed text of the first element with this local name in the DAV: namespace
     * anywhere in the body, or an empty string when none exists or parsing fails.
     */
    public static String getElementText(byte[] bytes, String tagName) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            try {
                // Not every parser supports this feature, so a failure to set it is ignored and
                // parsing goes on.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
            }
            NodeList nodes = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getElementsByTagNameNS("DAV:", tagName);
            return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Turns a multistatus body into DavEntry objects, one per DAV:response that has an href,
     * except the entry for the requested collection itself; any failure in parsing, URL building
     * or decoding discards the partial list and throws code 8.
     */
    public static ArrayList parseMultistatus(byte[] bytes, String requestUrl) throws DavException {
        ArrayList entries = new ArrayList();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
            }
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
            URL url = new URL(requestUrl);
            // The request path is normalized and stripped of its trailing slash so it compares
            // like the entry paths below.
            String requestPath = stripTrailingSlash(new URL(normalizeUrl(requestUrl)).getPath());
            NodeList responses = document.getElementsByTagNameNS("DAV:", "response");
            for (int i = 0; i < responses.getLength(); i++) {
                Element response = (Element) responses.item(i);
                NodeList hrefs = response.getElementsByTagNameNS("DAV:", "href");
                if (hrefs.getLength() != 0) {
                    String href = hrefs.item(0).getTextContent().trim();
                    // Relative and absolute hrefs both resolve against the request URL; only the
                    // path is kept and rebuilt on the request's protocol, host and port.
                    String path = new URL(url, href).getPath();
                    String normalized = normalizeUrl(new URL(url.getProtocol(), url.getHost(), url.getPort(), path).toString());
                    // Skip the entry describing the requested collection itself.
                    if (!stripTrailingSlash(new URL(normalized).getPath()).equals(requestPath)) {
                        // Any DAV:collection element inside the response, at any depth, marks a
                        // directory.
                        boolean isDirectory = response.getElementsByTagNameNS("DAV:", "collection").getLength() > 0;
                        String trimmedPath = stripTrailingSlash(path);
                        // The name is the last decoded segment of the raw href path;
                        // a literal '+' stays a plus, as in normalizeUrl.
                        String name = URLDecoder.decode(trimmedPath.substring(trimmedPath.lastIndexOf('/') + 1).replace("+", "%2B"), "UTF-8");
                        // Directories always get a trailing slash; files keep the normalized href
                        // as it is.
                        String entryHref = (!isDirectory || normalized.endsWith("/")) ? normalized : normalized + "/";
                        NodeList etags = response.getElementsByTagNameNS("DAV:", "getetag");
                        String etag = etags.getLength() == 0 ? "" : etags.item(0).getTextContent().trim();
                        NodeList lastModifieds = response.getElementsByTagNameNS("DAV:", "getlastmodified");
                        String version = lastModifieds.getLength() == 0 ? "" : lastModifieds.item(0).getTextContent().trim();
                        if (!etag.isEmpty()) {
                            // A non-empty etag wins over the last-modified date; quotes and any W/
                            // are removed, so W/"abc" becomes abc.
                            version = etag.replace("\"", "").replace("W/", "").trim();
                        }
                        entries.add(new DavEntry(entryHref, name, version, isDirectory));
                    }
                }
            }
            return entries;
        } catch (Exception e) {
            throw new DavException(8, 0, e.getMessage(), e);
        }
    }

    /**
     * Removes one trailing slash only: "/a//" becomes "/a/" and "/" becomes "".
     */
    public static String stripTrailingSlash(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * Issues a server-side COPY with Overwrite T and the destination header sent unchanged; only
     * 201 or 204 succeed, 401 or 403 give code 3, other statuses code 7 and network failures code
     * 5.
     */
    public final void copy(String sourceUrl, String destination) throws DavException {
        Request.Builder builder = newRequest(sourceUrl);
        builder.method("COPY", null);
        builder.header("Destination", destination);
        builder.header("Overwrite", "T");
        Request request = builder.build();
        try {
            Response response = HTTP_CLIENT.newCall(request).execute();
            try {
                int status = response.code();
                if (status == 401 || status == 403) {
                    throw new DavException(3, status, sourceUrl, null);
                }
                if (status != 201 && status != 204) {
                    throw new DavException(7, status, sourceUrl, null);
                }
            } catch (Throwable th) {
                try {
                    response.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
            response.close();
        } catch (DavException e) {
            throw e;
        } catch (IOException e) {
            throw new DavException(5, 0, e.getMessage(), e);
        }
    }

    /**
     * Returns the body stream of a successful GET; the response stays open, so the caller owns the
     * stream and must close it to release the connection. Any non-200 status, including 401, 403
     * or a redirect, closes the response and throws code 7.
     */
    public final InputStream download(String url) throws DavException {
        Response response;
        try {
            Request.Builder builder = newRequest(url);
            builder.method("GET", null);
            Request request = builder.build();
            response = HTTP_CLIENT.newCall(request).execute();
        } catch (IOException e) {
            throw new DavException(5, 0, e.getMessage(), e);
        }
        int status = response.code();
        if (status != 200) {
            response.close();
            throw new DavException(7, status, url, null);
        }
        return response.body().byteStream();
    }

    /**
     * Depth 1 returns the collection and its direct children; any status other than 200 or 207,
     * including 401, gives code 6.
     */
    public final ArrayList listDirectory(String url) throws DavException {
        try {
            Response response = propfind(url, 1);
            ArrayList entries;
            try {
                int status = response.code();
                if (status != 207 && status != 200) {
                    throw new DavException(6, status, url, null);
                }
                // The whole body is read into memory before parsing; a parse failure arrives as
                // code 8 and passes through the DavException catch unchanged.
                entries = parseMultistatus(response.body().bytes(), url);
            } catch (Throwable th) {
                try {
                    response.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
            response.close();
            return entries;
        } catch (DavException e) {
            throw e;
        } catch (IOException e) {
            throw new DavException(5, 0, e.getMessage(), e);
        }
    }

    /**
     * Requests resource type, etag and last-modified, sending a negative depth as "infinity"; the
     * caller must close the returned response, and I/O errors propagate as plain IOException.
     */
    public final Response propfind(String url, int depth) throws IOException {
        Request.Builder builder = newRequest(url);
        builder.method("PROPFIND", RequestBody.create("<?xml version=\"1.0\"?><d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getetag/><d:getlastmodified/></d:prop></d:propfind>", XML_MEDIA_TYPE));
        builder.header("Depth", depth < 0 ? "infinity" : String.valueOf(depth));
        Request request = builder.build();
        return HTTP_CLIENT.newCall(request).execute();
    }

    /**
     * Both URLs are normalized, then the base path is removed only as a literal string prefix.
     * Empty segments are dropped and each segment is decoded. For example, base "/dav/" and path
     * "/dav/a/b%20c/" give "a/b c".
     */
    public final String toRelativePath(String url) throws UnsupportedEncodingException, MalformedURLException {
        String basePath = new URL(normalizeUrl(this.baseUrl.toString())).getPath();
        String path = new URL(normalizeUrl(url)).getPath();
        // A URL outside the base keeps its whole path. normalizeUrl leaves no raw '+' in the path,
        // so decoding here turns %2B back into a plus rather than a space.
        String relative = path.startsWith(basePath) ? path.substring(basePath.length()) : path;
        StringBuilder sb = new StringBuilder();
        for (String segment : relative.split("/")) {
            if (!segment.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(URLDecoder.decode(segment, "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * Every request carries the Basic authorization header and a fixed User-Agent; callers add the
     * method and any extra headers.
     */
    public final Request.Builder newRequest(String url) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.header("Authorization", this.authHeader);
        builder.header("User-Agent", "LV-Viewer/1.0");
        return builder;
    }

    public final String buildUrl(String relativePath) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder(this.baseUrl.toString());
        for (String segment : relativePath.split("/")) {
            if (!segment.isEmpty()) {
                sb.append(encodePathSegment(segment));
                sb.append('/');
            }
        }
        return sb.toString();
    }

    /**
     * Fetches one resource's version with a Depth 0 PROPFIND asking only for etag and
     * last-modified; 401 or 403 give code 3, statuses other than 200 and 207 code 7, network
     * failures code 5.
     */
    public final String getVersion(String url) throws DavException {
        Request.Builder builder = newRequest(url);
        builder.method("PROPFIND", RequestBody.create("<?xml version=\"1.0\"?><d:propfind xmlns:d=\"DAV:\"><d:prop><d:getetag/><d:getlastmodified/></d:prop></d:propfind>", XML_MEDIA_TYPE));
        builder.header("Depth", "0");
        Request request = builder.build();
        try {
            Response response = HTTP_CLIENT.newCall(request).execute();
            String version;
            try {
                int status = response.code();
                if (status == 401 || status == 403) {
                    throw new DavException(3, status, url, null);
                }
                if (status != 207 && status != 200) {
                    throw new DavException(7, status, url, null);
                }
                byte[] bytes = response.body().bytes();
                // The body is parsed once per property, and a missing property or unparsable body
                // yields an empty string, so the result is empty when neither property is present.
                String etag = getElementText(bytes, "getetag");
                version = getElementText(bytes, "getlastmodified");
                if (!etag.isEmpty()) {
                    version = etag.replace("\"", "").replace("W/", "").trim();
                }
            } catch (Throwable th) {
                try {
                    response.close();
                } catch (Throwable closeError) {
                    th.addSuppressed(closeError);
                }
                throw th;
            }
            response.close();
            return version;
        } catch (DavException e) {
            throw e;
        } catch (IOException e) {
            throw new DavException(5, 0, e.getMessage(), e);
        }
    }
}
