/*
 * Downloads a page on a background thread, cuts out its encoded stream-map block, splits it into
 * per-stream entries and collects each signed http link into links. Inside doInBackground each
 * step calls the next: downloadUrl, readIt, urlBlockMatchAndDecode, findCodecAndQualityAndLinks,
 * linksComposer. onPostExecute then passes the first collected link, with the event, title, poster
 * and duration given to the constructor, to the listener set beforehand; the background result
 * string decides nothing.
 */
package com.lorbenex.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//ASYNC class that runs in the background of the UI, it downloads the youtube page and formats it, collecting a list of links to the video in different qualities
public class YoutubeLinkFormatterAsyncTask extends
        AsyncTask<String, Void, String> {

    YoutubeUrlListener youtubeUrlListener;
    /**
     * Filled on the background thread and read in onPostExecute; AsyncTask makes those writes
     * visible on the UI thread.
     */
    List<String> links = new ArrayList<String>();

    private static final String DEBUG_TAG = "YutbeLnkFrmtrATsk";

    public String event;
    public String url;
    public String title;
    public String poster;
    public String duration;

    public YoutubeLinkFormatterAsyncTask(String event, String url, String title, String poster, String duration) {
        this.event = event;
        this.url = url;
        this.title = title;
        this.poster = poster;
        this.duration = duration;
    }
    /**
     * Must be set before the task finishes; without a listener links are collected but not
     * delivered.
     */
    public void setYoutubeUrlListener(YoutubeUrlListener youtubeUrlListener) {
        this.youtubeUrlListener = youtubeUrlListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Log.d(DEBUG_TAG, "onPreExecute...");

    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            Log.d(DEBUG_TAG, "doInBackground...");
            return downloadUrl(urls[0]);
        } catch (IOException e) {
            // An I/O failure, including an HTTP error status for which getInputStream throws,
            // leaves links empty, so nothing is delivered.
            return "e";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        try {
            // If no link was collected, links.get(0) throws here and the catch skips the listener;
            // otherwise only the first link is delivered.
            Log.d(DEBUG_TAG, "onPostExecute...: " + " "+ links.get(0));
            if (youtubeUrlListener != null && links.size() > 0) {
                youtubeUrlListener.onUrlReceive(event, links.get(0), title, poster, duration);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private String downloadUrl(String myurl) throws IOException {
        InputStream is = null;
        String result = null;

        Log.d(DEBUG_TAG, "The link is: " + myurl);
        try {

            URL obj = new URL(myurl);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            con.setRequestProperty("User-Agent",
                    "<em>Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10 (.NET CLR 3.5.30729)</em>");

            con.setReadTimeout(20000 /* milliseconds */);
            con.setConnectTimeout(30000 /* milliseconds */);
            con.setInstanceFollowRedirects(true);
            con.setRequestMethod("GET");
            con.setDoInput(true);

            con.connect();
            int response = con.getResponseCode();
            Log.d(DEBUG_TAG, "The response is: " + response);
            is = con.getInputStream();


            // At most 2,000,000 characters are read; anything after that is ignored.
            int len = 2000000;

            result = readIt(is, len);

        } finally {
            if (is != null) {
                is.close();

            }
        }
        return result;
    }

    public String readIt(InputStream stream, int len) throws IOException,
            UnsupportedEncodingException {

        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        int count = 0;

        // A page arrives in several chunks: read until the buffer is full or the page ends.
        for (int read; count < len && (read = reader.read(buffer, count, len - count)) != -1; ) {
            count += read;
        }

        return urlBlockMatchAndDecode(new String(buffer, 0, count));
    }

    public String urlBlockMatchAndDecode(String youtubePage) {

        Pattern patStart = Pattern
                .compile("url_encoded_fmt_stream_map\\\": \\\"");
        Pattern patStop = Pattern.compile("\\\", \\\"");

        Matcher matStart = patStart.matcher(youtubePage);

        if (matStart.find()) {

            try {

                // toString gives each pattern's source, reused as split regexes: the text after
                // the first 'url_encoded_fmt_stream_map": "' up to the next '", "' is kept.
                youtubePage = youtubePage.split(patStart.toString())[1]
                        .split(patStop.toString())[0];

                youtubePage = URLDecoder.decode(youtubePage, "UTF-8");
                youtubePage = youtubePage.replaceAll(", ", "-")
                        .replaceAll("sig=", "signature=")
                        .replaceAll("x-flv", "flv")
                        .replaceAll("\\\\u0026", "&");

                findCodecAndQualityAndLinks(youtubePage);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

            }

            // Returned even when decoding failed; onPostExecute looks only at links, not at this
            // value.
            return "Match!";
        } else {
            return "No Match";
        }

    }

    private void findCodecAndQualityAndLinks(String youtubePage) {

        Pattern patStop = Pattern.compile(",");

        Matcher matStart = patStop.matcher(youtubePage);

        if (matStart.find()) {

            // Each comma-separated piece is one stream entry; every piece except the last is
            // examined, and a block without commas yields no links.
            String[] urls = youtubePage.split(patStop.toString());

            for (int i = 0; i + 1 < urls.length; i++) {

                linksComposer(urls[i], i);

            }
        }

    }

    private void linksComposer(String youtubePage, int ii) {

        final String link = "http://.*";
        Pattern patStart = Pattern.compile(link);
        Matcher matStart = patStart.matcher(youtubePage);

        if (matStart.find()) {

            // Only entries carrying two 40-character runs of digits or capital letters joined by a
            // dot are kept.
            final String signatureCode = "signature=[[0-9][A-Z]]{40}\\.[[0-9][A-Z]]{40}";
            Pattern patSignatureCode = Pattern.compile(signatureCode);
            Matcher matSignatureCode = patSignatureCode.matcher(youtubePage);
            if (matSignatureCode.find()) {

                String ytLink = matStart.group().replaceAll("&type=.*", "")
                        .replaceAll("&fallback_host=.*", "");
                Log.e("LOG", "url: " + ytLink);
                links.add(ytLink);
            }

        }

    }

}
