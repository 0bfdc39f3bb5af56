package com.E.L.I.lab.dev3939.andapps070;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream, executed with the stream's URI: fetches its server's status page
 * (scheme://host:port/7.html, whose body is "current listeners,status,peak listeners,max
 * listeners,unique listeners,bitrate,song title") and hands the {@link LookupResult} to the
 * listener on the main thread. When that fails the listener first gets
 * {@link LookupListener#onLookupError} with the stream URI and {@link #ERROR_FETCH} or
 * {@link #ERROR_NOT_STATUS_PAGE}, then {@link LookupResult#empty()} as the result, so the screen
 * still shows the track's own info.
 */
final class HtmlTrackInfoTask extends TrackInfoTask<LookupResult> {

    interface LookupListener {
        void onLookupResult(LookupResult result);

        void onLookupError(String streamUri, int errorCode);
    }

    /** The status page could not be fetched. */
    static final int ERROR_FETCH = -1;
    /** The page fetched is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * DOTALL lets the body span lines, and the lazy group stops at the first closing tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // the charset that a Content-Type names
    private static final Pattern CHARSET = Pattern.compile(";\\s*charset=\"?([^\\s;\"]+)",
            Pattern.CASE_INSENSITIVE);

    private final LookupListener listener;
    private String streamUri;
    private int errorCode;

    HtmlTrackInfoTask(LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected LookupResult doInBackground(Object... params) {
        // Kept so that onPostExecute can name the stream when it reports an error.
        streamUri = (String) params[0];
        String page;
        try {
            URL url = new URL(streamUri);
            page = fetch(new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_FETCH;
            // A null result marks failure, and errorCode says which kind.
            return null;
        }
        LookupResult result = parse(page);
        if (result == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        if (result == null) {
            listener.onLookupError(streamUri, errorCode);
            // After the error the listener still gets a result, the shared empty one.
            result = LookupResult.empty();
        }
        listener.onLookupResult(result);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // SHOUTcast servers send the status page to browsers only; other clients get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // the body in the charset that the response names, UTF-8 when it names none
            String type = connection.getContentType();
            // A missing Content-Type is matched as "", so find fails and UTF-8 is used. For
            // example, "text/html; charset=ISO-8859-1" gives ISO-8859-1. A charset name the
            // platform does not know makes toString throw UnsupportedEncodingException, an
            // IOException, which is reported as ERROR_FETCH.
            Matcher charset = CHARSET.matcher(type != null ? type : "");
            return out.toString(charset.find() ? charset.group(1) : "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The statistics in the page's body (or the whole page when it has no body tag); null when
     * they are not seven comma-separated fields of which the first six are numbers. The song
     * title may hold commas and HTML entities.
     */
    static LookupResult parse(String page) {
        Matcher body = BODY.matcher(page);
        // The limit of 7 leaves any commas of the title in the last field. For example,
        // "5,1,10,100,4,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] counts = new int[6];
        try {
            for (int i = 0; i < counts.length; i++) {
                counts[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Page order differs from constructor order. "5,1,10,100,4,128,T" gives current 5, status
        // 1, peak 10, max 100, unique 4, bitrate 128. fromHtml decodes entities, so "&amp;"
        // becomes "&".
        return new LookupResult(counts[1], counts[0], counts[4], counts[2], counts[3], counts[5],
                Html.fromHtml(fields[6]).toString().trim());
    }
}
