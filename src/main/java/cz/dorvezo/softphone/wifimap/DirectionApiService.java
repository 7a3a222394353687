/*
 * Requests a route between two places from the Directions web service and hands the parsed result
 * back on the main thread. getDirections starts a fresh HttpCommunicatorTask. Its doInBackground
 * URL-encodes the four inputs into a query string, sends the request, reads the whole body and
 * passes it to DirectionApiResult.parseFromString. onPostExecute then forwards the outcome to the
 * ResponseCallback. The callback gets null when the server answers with any status but HTTP 200 or
 * when an IOException occurs.
 */
package cz.dorvezo.softphone.wifimap;

import android.os.AsyncTask;
import android.support.annotation.MainThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class DirectionApiService {
    public static String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

    @MainThread
    void getDirections(String origin, String destination, String mode, String apiKey, ResponseCallback cb) {
        // A new task is created for every request, because an AsyncTask instance can run only
        // once.
        HttpCommunicatorTask task = new HttpCommunicatorTask(origin, destination, mode, apiKey, cb);
        task.execute();
    }

    interface ResponseCallback {
        /**
         * Runs on the main thread; results is null when the request failed or the status was not
         * 200.
         */
        void onResponse(DirectionApiResult results);
    }

    private static class HttpCommunicatorTask extends AsyncTask<Void, Void, DirectionApiResult> {
        final String origin;
        final String destination;
        final String mode;
        final String apiKey;

        final ResponseCallback responseCallback;

        public HttpCommunicatorTask(String origin, String destination, String mode, String apiKey,
                                    ResponseCallback responseCallback) {
            this.origin = origin;
            this.destination = destination;
            this.mode = mode;
            this.apiKey = apiKey;
            this.responseCallback = responseCallback;
        }

        @Override
        protected DirectionApiResult doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            String urlString = null;
            try
            {
                // Each value is form-encoded as UTF-8 so that spaces, '&' and '=' cannot break the
                // query; for example, origin "Main St & 5th" becomes "Main+St+%26+5th".
                final String encodedOrigin = URLEncoder.encode(origin, "UTF-8");
                final String encodedDest = URLEncoder.encode(destination, "UTF-8");
                final String encodedMode = URLEncoder.encode(mode, "UTF-8");
                final String encodedKey = URLEncoder.encode(apiKey, "UTF-8");

                urlString = DIRECTIONS_URL;

                String query = "?" + "origin=" + encodedOrigin;
                query += "&destination=" + encodedDest;
                query += "&mode=" + encodedMode;
                query += "&key=" + encodedKey;
                urlString += query;

                urlConnection = (HttpURLConnection)new URL(urlString).openConnection();

                // getResponseCode sends the GET request and waits for the status line; any other
                // status skips the body and ends at the null return below.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    // readLine drops the line breaks, so the lines of the JSON body are joined
                    // into one string.
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    bufferedReader.close();
                    urlString = stringBuilder.toString();
                    return DirectionApiResult.parseFromString(urlString);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early return of the parsed result, so an
                // opened connection is released before the method leaves.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @MainThread
        @Override
        protected void onPostExecute(DirectionApiResult directionApiResult) {
            super.onPostExecute(directionApiResult);
            responseCallback.onResponse(directionApiResult);
        }
    }
}
