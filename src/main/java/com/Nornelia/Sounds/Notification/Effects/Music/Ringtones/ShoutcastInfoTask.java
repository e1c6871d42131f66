package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's status from the 7.html page of its Shoutcast-style server. Executed with the
 * stream's url; an unreadable page reports that url through onError.
 */
public class ShoutcastInfoTask extends MetadataTask<String> {

    public ShoutcastInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        String streamUrl = params[0];
        try {
            URL url = new URL(streamUrl);
            // The status page sits at the server's root, whatever the stream's own path.
            URL statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection)statusUrl.openConnection();
            try {
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                // These servers give 7.html only to browsers and send the stream itself to anyone else.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return streamUrl;
                }

                StringBuilder page = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    for(String line = reader.readLine(); line != null; line = reader.readLine()) {
                        page.append(line);
                    }
                }
                TrackInfo info = parse(page.toString());
                return info != null ? info : streamUrl;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The page body is one line: current listeners, status, peak, max, unique listeners, bitrate
     * and the song title, which may itself hold commas. Returns null for anything else.
     */
    static TrackInfo parse(String page) {
        String line = page.replaceAll("(?is).*<body[^>]*>|</body>.*", "").trim();
        String[] fields = line.split(",", 7);
        if(fields.length < 7) {
            return null;
        }

        int[] numbers = new int[6];
        try {
            for(int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
    }
}
