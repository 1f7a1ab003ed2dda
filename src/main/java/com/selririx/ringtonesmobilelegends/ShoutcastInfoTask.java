/*
 * doInBackground fetches 7.html from the stream's own server and parses its comma-separated fields
 * into a ResultItem. On any failure it stores an error code and returns null. onPostExecute then
 * calls onError with the url and that code and still calls onResult with the empty item, so the
 * listener gets onResult in both cases.
 */
package com.selririx.ringtonesmobilelegends;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast 7.html page, from the stream's host and port. Its body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class ShoutcastInfoTask extends InfoLoadTask<String, ResultItem> {
    private final DownloadCallbacks.ItemListener listener;
    private String url;
    /**
     * -1 when the page can't be fetched, -3 when its body can't be parsed. It is only read when
     * the result is null.
     */
    private int error;

    public ShoutcastInfoTask(DownloadCallbacks.ItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected ResultItem doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast serves 7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            // Strips tags, then splits into at most 7 parts so commas in the song title stay in
            // it. For example, "12,1,40,100,9,128,A, B" gives the title "A, B". A body with fewer
            // fields or a non-number throws, and error becomes -3.
            String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            ResultItem result = new ResultItem();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.title = fields[6].trim();
            return result;
        } catch (IOException e) {
            error = -1;
        } catch (RuntimeException e) {
            error = -3;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ResultItem result) {
        if (result == null) {
            listener.onError(url, error);
            result = ResultItem.empty();
        }
        listener.onResult(result);
    }
}
