/*
 * Static helpers that send web API calls through the application's shared OkHttp client and turn
 * each reply body into a typed object with Gson. get builds its URL from a base plus path
 * segments, and post sends the request object serialized as a JSON body. Both add Basic
 * authentication when a username is given, run the call synchronously and pass the body text to
 * getResponse. getMappedErrorMessage turns connection failures into a localized message for result
 * classes.
 */
package it.selbera.milanointaxi.client.api;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;
import it.selbera.milanointaxi.client.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpWebApiClient {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * call.execute blocks until the reply arrives, so on Android this must run off the main
     * thread.
     */
    public static <T> T get(String url, String username, String password, int connectTimeout, int readTimeout, List<WebApiParameter> parameters, Gson gson, Class<T> responseType, boolean debugMode) throws IOException, URISyntaxException {
        URL authorizedUrl = buildRouteUrl(url, parameters);
        Log.i("OkHttpWebApiClient.get", authorizedUrl.toString());

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(authorizedUrl);
        if (username != null)
        {
            // Credentials are joined as username:password and Base64-encoded without line breaks,
            // the form the Basic scheme expects.
            String credential = username + ":" + password;
            String encoded = Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP);
            requestBuilder.header("Authorization", "Basic " + encoded);
        }

        Request request = requestBuilder.build();
        Call call = ApplicationMilanoInTaxi.getHttpClient().newCall(request);

        okhttp3.Response response = call.execute();
        // The body is read to a string whatever the HTTP status, so error bodies also reach
        // getResponse.
        return getResponse(response.body().string(), gson, responseType, debugMode);
    }

    public static <T> T post(String url, String username, String password, int connectTimeout, int readTimeout, Object request, Gson gson, Class<T> responseType, boolean debugMode) throws IOException, JsonSyntaxException, HttpStatusException, HttpContentEncodingException {
        // Serializing first means Gson fails before any network work is done.
        String json = gson.toJson(request);

        URL authorizedUrl = new URL(url);
        Log.i("OkHttpWebApiClient.post", authorizedUrl.toString());

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(authorizedUrl);
        requestBuilder.post(RequestBody.create(json, JSON));
        if (username != null)
        {
            String credential = username + ":" + password;
            String encoded = Base64.encodeToString(credential.getBytes(), Base64.NO_WRAP);
            requestBuilder.header("Authorization", "Basic " + encoded);
        }

        Request req = requestBuilder.build();
        Call call = ApplicationMilanoInTaxi.getHttpClient().newCall(req);

        okhttp3.Response response = call.execute();
        return getResponse(response.body().string(), gson, responseType, debugMode);
    }

    public static String getMappedErrorMessage(Exception exception) {
        // Compares exact classes, so subclasses of these exceptions are not matched and the method
        // returns null for them.
        if ((exception.getClass() == UnknownHostException.class) || (exception.getClass() == ConnectException.class))
            return ApplicationMilanoInTaxi.getContext().getString(R.string.exception_NoConnection);

        return null;
    }

    private static URL buildRouteUrl(String url, List<WebApiParameter> parameters) throws UnsupportedEncodingException, MalformedURLException, URISyntaxException {
        URL authorizedUrl = new URL(url);
        // The multi-argument URI constructor quotes illegal characters in path and query, and
        // passing null drops any fragment.
        URI uri = new URI(authorizedUrl.getProtocol(), authorizedUrl.getAuthority(), authorizedUrl.getPath(), authorizedUrl.getQuery(), null);

        if (parameters != null) {
            StringBuilder urlBuilder = new StringBuilder(uri.toString());

            // Parameter values are appended as path segments, encoded once, after the URI step
            for (AbstractMap.SimpleEntry<String, String> parameter : parameters) {
                urlBuilder.append('/');
                // Only parameter values are used; keys play no part in the URL. URLEncoder turns
                // spaces into '+', so "Via Roma 1" becomes "Via%20Roma%201", while a literal plus
                // is already %2B and stays untouched.
                urlBuilder.append(URLEncoder.encode(parameter.getValue(), "UTF-8").replace("+", "%20"));
            }

            return new URL(urlBuilder.toString());
        }

        // Without parameters, the quoted base URI is returned as is.
        return uri.toURL();
    }

    private static <T> T getResponse(String json, Gson gson, Class<T> responseType, boolean debugMode) throws JsonSyntaxException {
        // The full body is logged only in debug mode; otherwise just "Read" marks its arrival.
        Log.i("OkHttpWebApiClient.getResponse", (debugMode) ? json : "Read");

        // The unchecked cast holds because responseType is String.class on this branch, so the raw
        // body is returned unparsed.
        if (responseType == String.class)
            return (T)json;

        T obj = gson.fromJson(json, responseType);
        Log.i("OkHttpWebApiClient.getResponse", "Deserialized");

        return obj;
    }
}
