/*
 * Fetches a talk page in the background, cuts the embedded initial-data JSON out of it and turns
 * the first talk's download links into TedVideo entries. extract starts the task, doInBackground
 * runs getTedVideos, which reads the page through fetchUrl and parses it, and onPostExecute hands
 * the list to the subclass's onExtractionComplete on the UI thread. A fetch or parse failure
 * yields an empty or partly filled list, never null.
 */
package com.lorbenex.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TEDExtractor extends AsyncTask<String, Void, ArrayList<TEDExtractor.TedVideo>> {

    private static final String LOG_TAG = "TEDExtractor";

    @Override
    protected ArrayList<TedVideo> doInBackground(String... strings) {
        return getTedVideos(strings[0]);
    }

    public ArrayList<TedVideo> getTedVideos(String url) {
        ArrayList<TedVideo> resultList = new ArrayList<TedVideo>();
        String response = fetchUrl(url);
        if (response != null  && !response.trim().equals("")) {
            // Without DOTALL the dot stops at line breaks, so the greedy group runs from just
            // after the opening brace to the last closing brace on that same line.
            Pattern pattern = Pattern.compile("\"__INITIAL_DATA__\"\\s*:\\s*\\{(.+)\\}", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(response);
            if (matcher.find()) {

                // The pattern consumed the opening brace, so it is put back to form a whole JSON
                // object.
                String parsed = "{" + matcher.group(1);
                System.out.println(" parsed : " + parsed);
                try {
                    JSONObject root = new JSONObject(parsed);
                    JSONArray talksArray = root.getJSONArray("talks");
                    // Only the first talk is read; a missing or empty talks array throws into the
                    // catch below, leaving the list empty.
                    JSONObject talksJSON = talksArray.getJSONObject(0);

                    String title = talksJSON.getString("title");
                    JSONObject downloads = talksJSON.getJSONObject("downloads");

                    if (title == null) {
                        title = "TED-video" + downloads.get("id");
                    }

                    String thumbNail = null;

                    if (talksJSON.has("hero")) {
                        try {
                            thumbNail = talksJSON.getString("hero");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // org.json represents a JSON null as JSONObject.NULL, whose equals(null) is
                    // true, so this branch covers both an absent key and an explicit null.
                    if (!downloads.has("nativeDownloads") || downloads.get("nativeDownloads").equals(null)) { // nativeDownloads not available
                        JSONObject resourcesJSON = talksJSON.getJSONArray("player_talks")
                                .getJSONObject(0)
                                .getJSONObject("resources");

                        Object h264 = resourcesJSON.get("h264");
                        // Each h264 entry becomes one video labelled by its bitrate, e.g. a
                        // bitrate of 320 gives quality "bitrate320"; an exception partway keeps
                        // the entries added before it.
                        if (h264 != null && h264 instanceof JSONArray) {
                            for (int i = 0; i < ((JSONArray)h264).length(); i++) {
                                JSONObject mpVid = ((JSONArray)h264).getJSONObject(i);
                                resultList.add(new TedVideo(title, mpVid.getString("file"), "bitrate"+mpVid.get("bitrate"), thumbNail));
                            }
                        }
                    } else {//Normal
                        JSONObject nativeDownloadsJSON = downloads.getJSONObject("nativeDownloads");
                        // Qualities are added in the order high, medium, low, and only those
                        // present appear.
                        if (nativeDownloadsJSON.has("high")) {
                            resultList.add(new TedVideo(title, nativeDownloadsJSON.getString("high"), "high", thumbNail));
                        }
                        if (nativeDownloadsJSON.has("medium")) {
                            resultList.add(new TedVideo(title, nativeDownloadsJSON.getString("medium"), "medium", thumbNail));
                        }
                        if (nativeDownloadsJSON.has("low")) {
                            resultList.add(new TedVideo(title, nativeDownloadsJSON.getString("low"), "low", thumbNail));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
System.out.println(" empty reponse ");
        }
        return resultList;
    }

    private String fetchUrl(String url) {
        // Starts empty, so a failed connection returns an empty string that getTedVideos treats as
        // no response; a failure mid-read returns the lines read so far.
        String response = ""; BufferedReader reader = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url1 = new URL(url);
            urlConnection = (HttpURLConnection)
                    url1.openConnection(); InputStream inputStream = urlConnection.getInputStream();

            reader = new BufferedReader(new InputStreamReader(inputStream));
            String output;
            // readLine strips line ends, so a newline is added back to keep the page's lines apart
            // for the regex in getTedVideos.
            while ((output = reader.readLine()) != null) { response += output + "\n"; }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {

                try { reader.close(); } catch (IOException e) { e.printStackTrace();}

            } if (urlConnection != null) { urlConnection.disconnect(); } }
        return response; }


    @Override protected void onPostExecute(ArrayList<TedVideo> tedVideos) {
        onExtractionComplete(tedVideos); }

    /**
     * AsyncTask lets each instance execute only once, so a second call on the same extractor
     * throws IllegalStateException; create a new one per URL.
     */
    public void extract(String url) {
        execute(url); }

    protected abstract void onExtractionComplete(ArrayList<TedVideo> result);

    /**
     * Non-static inner class, so each instance belongs to an enclosing extractor; holds one
     * rendition with its talk title and the hero image, which is null when absent or unreadable.
     */
    public class TedVideo {
        String title;
        String url;
        String quality;
        String thumbNail;

        public TedVideo(String title, String url, String quality, String thumbNail) {
            this.title = title;
            this.url = url;
            this.quality = quality;
            this.thumbNail = thumbNail;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getQuality() {
            return quality;
        }

        public String getThumbNail() {
            return thumbNail;
        }
    }
}
