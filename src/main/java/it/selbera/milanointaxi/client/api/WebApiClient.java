/*
 * Performs blocking JSON calls over HttpURLConnection: get appends parameter values to the route
 * as path segments, and post sends a Gson-serialized body. Both then hand the open connection to
 * the typed getResponse. That method reads the body through the String getResponse, which checks
 * the status, unwraps gzip or deflate through getInputStream, decodes the text as UTF-8, then
 * drains both streams and disconnects. The typed result is either the raw text or Gson output.
 * Each call opens a new connection with caching off, and one SSLException per call is retried
 * before it propagates.
 */
package it.selbera.milanointaxi.client.api;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import it.selbera.milanointaxi.client.ApplicationMilanoInTaxi;
import it.selbera.milanointaxi.client.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.AbstractMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLException;

/**
 * Holds only static methods and no fields, so calls share nothing except the process-wide
 * keep-alive property set before each request.
 */
public class WebApiClient{

    /********************************************/
    /** GET AND POST WEB METHODS */
    /********************************************/

    public static <T> T get(
            String routeFormatString,
            String userName,
            String password,
            int connectionTimeout,
            int readTimeout,
            List<WebApiParameter> parameters,
            Gson deserializer,
            Class<T> responseClass,
            boolean logResponse) throws IOException, URISyntaxException, JsonSyntaxException, HttpStatusException, HttpContentEncodingException {

        // Counts attempts so the loop runs at most twice: the first SSLException falls through to
        // a second try, and one on the second attempt is rethrown. Any other exception leaves at
        // once.
        int triedCount = 0;
        while(true){
            triedCount++;
            try{
                // Rebuilt on every attempt from the route and parameters; buildRouteUrl turns each
                // value into a path segment.
                URL routeUrl = buildRouteUrl(routeFormatString,parameters);
                Log.i("WebApiClient.get", routeUrl.toString());

                // This is a JVM-wide system property, not a per-connection setting. Together with
                // the close header it keeps each request on its own connection, which getResponse
                // disconnects afterwards.
                System.setProperty("http.keepAlive", "false");
                final HttpURLConnection connection = (HttpURLConnection)routeUrl.openConnection();
                connection.setUseCaches(false);
                connection.setDoOutput(false);
                connection.setDoInput(true);
                connection.setConnectTimeout(connectionTimeout);
                connection.setReadTimeout(readTimeout);
                connection.setAllowUserInteraction(false);
                connection.setRequestProperty("connection","close");
                connection.setRequestProperty("Accept", "application/json");
                // Advertises exactly the two encodings getInputStream can unwrap; any other
                // Content-Encoding in the reply raises HttpContentEncodingException.
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

                if(userName!=null){
                    // The header carries the Base64 of "user:password" with NO_WRAP, since a line
                    // break inside a header value would split it.
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP));
                }

                connection.setRequestMethod("GET");
                // getResponse connects, checks the status, reads the body and disconnects in every
                // case, including when it throws.
                return getResponse(connection, deserializer, responseClass, logResponse);
            }
            catch(SSLException e){
                if(triedCount>1)
                    throw e;
            }
        }
    }

    public static <T> T post(
            String postFormatString,
            String userName,
            String password,
            int connectionTimeout,
            int readTimeout,
            Object dataToSend,
            Gson serializer,
            Class<T> responseClass,
            boolean logResponse) throws IOException, JsonSyntaxException , HttpStatusException, HttpContentEncodingException{

        int triedCount = 0;
        while(true){
            triedCount++;
            try{
                // The same Gson instance serializes the request here and deserializes the reply in
                // getResponse; serialization is repeated on each attempt.
                String s = serializer.toJson(dataToSend);
                byte[] postData = s.getBytes();

                // Unlike get, the URL string is used as given, with no parameters appended and no
                // URI re-encoding.
                URL postUrl = new URL(postFormatString);
                Log.i("WebApiClient.post", postUrl.toString());
                Log.i("WebApiClient.post", s);

                System.setProperty("http.keepAlive", "false");
                final HttpURLConnection connection = (HttpURLConnection)postUrl.openConnection();
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setConnectTimeout(connectionTimeout);
                connection.setReadTimeout(readTimeout);
                connection.setAllowUserInteraction(false);
                // Fixed-length streaming uses the byte count of the encoded body, so exactly
                // postData.length bytes must be written below.
                connection.setFixedLengthStreamingMode(postData.length);
                connection.setRequestProperty("connection","close");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                connection.setRequestProperty("Content-type", "application/json");
                connection.setRequestProperty("Content-Length", String.valueOf(postData.length));

                if(userName!=null){
                    connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP));
                }

                connection.setRequestMethod("POST");

                // The body is written and the stream closed before getResponse calls connect and
                // reads the status, so the request is complete when the response code is read.
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(postData);
                outputStream.close();
                return getResponse(connection, serializer, responseClass, logResponse);
            }
            catch(SSLException e){
                if(triedCount>1)
                    throw e;
            }
        }
    }

    /********************************************/
    /** ERROR MAPPING */
    /*******************************************/

    public static String getMappedErrorMessage(Exception e){
        // Compares exact classes, so subclasses of these two exceptions are not matched. Any other
        // exception yields null, which callers must treat as "no mapped message".
        if(e.getClass() == UnknownHostException.class || e.getClass() == ConnectException.class){
            return ApplicationMilanoInTaxi.getContext().getString(R.string.exception_NoConnection);
        }
        else{
            return null;
        }
    }

    /********************************************/
    /** BUILD URL METHODS */
    /********************************************/

    private static URL buildRouteUrl(String routeFormatString, List<WebApiParameter> parameters) throws UnsupportedEncodingException, MalformedURLException, URISyntaxException
    {
        URL processedUrl = new URL(routeFormatString);
        //We use URI as an helper to encode exotic characters such as
        //whitespaces within the URL.
        //We then use this URI to produce a valid URL.
        URI uri = new URI(processedUrl.getProtocol(), processedUrl.getAuthority(), processedUrl.getPath(), processedUrl.getQuery(), null);
        StringBuilder routeUrlBuilder = new StringBuilder(uri.toString());
        if(parameters!=null){
            // Only each value is appended, encoded once, as one path segment in list order, and
            // keys are ignored; values "12" and "34" on ".../route" give ".../route/12/34". A null
            // or empty list leaves the route unchanged.
            for(AbstractMap.SimpleEntry<String,String> parameter : parameters){
                routeUrlBuilder.append('/');
                // URLEncoder turns a space into "+", which is then rewritten to "%20" because "+"
                // is literal in a path; "San Siro" becomes "San%20Siro".
                routeUrlBuilder.append(URLEncoder.encode(parameter.getValue(), "UTF-8").replace("+", "%20"));
            }
        }
        return new URL(routeUrlBuilder.toString());
    }

    /**
     * Public counterpart of buildRouteUrl that puts the parameters in a query string instead of
     * path segments.
     */
    public static URL buildQueryStringUrl(String routeFormatString, List<WebApiParameter> parameters) throws UnsupportedEncodingException, MalformedURLException, URISyntaxException
    {
        URL processedUrl = new URL(routeFormatString);
        //We use URI as an helper to encode exotic characters such as
        //whitespaces within the URL.
        //We then use this URI to produce a valid URL.
        URI uri = new URI(processedUrl.getProtocol(), processedUrl.getAuthority(), processedUrl.getPath(), processedUrl.getQuery(), null);
        StringBuilder routeUrlBuilder = new StringBuilder(uri.toString());
        if(parameters!=null){
            for(int i=0; i<parameters.size(); i++){
                WebApiParameter parameter = parameters.get(i);
                // The first parameter opens the query with '?', so the base must not already carry
                // one; [("a","1"),("b","2")] yields "?a=1&b=2". Keys and values are encoded once,
                // after the URI step.
                routeUrlBuilder.append(i==0?'?':'&');
                // Form encoding is kept here, so spaces stay "+": key "q" with value "a b" gives
                // "q=a+b", unlike the "%20" used for path segments.
                routeUrlBuilder.append(URLEncoder.encode(parameter.getKey(), "UTF-8"));
                routeUrlBuilder.append('=');
                routeUrlBuilder.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }
        }
        return new URL(routeUrlBuilder.toString());
    }

    /********************************************/
    /** GETRESPONSE */
    /********************************************/

    private static InputStream getInputStream(String contentEncoding, InputStream originalInputStream) throws IOException, HttpContentEncodingException{
        InputStream returnedInputStream;
        // A missing header or "identity" means the body is plain. Matching ignores case, so "GZIP"
        // also selects the gzip branch.
        if(contentEncoding == null || "identity".equalsIgnoreCase(contentEncoding)){
            returnedInputStream = originalInputStream;
        }
        else if("gzip".equalsIgnoreCase(contentEncoding)){
            returnedInputStream = new GZIPInputStream(originalInputStream);
        }
        else if("deflate".equalsIgnoreCase(contentEncoding)){
            // Inflater(false) expects zlib-wrapped deflate data, not raw deflate; 512 is the input
            // buffer size.
            returnedInputStream= new InflaterInputStream(originalInputStream, new Inflater(false), 512);
        }
        else{
            throw new HttpContentEncodingException(contentEncoding);
        }
        return returnedInputStream;
    }

    private static <T> T getResponse(HttpURLConnection connection, Gson deserializer, Class<T> responseClass, boolean logResponse) throws IOException, JsonSyntaxException , HttpStatusException, HttpContentEncodingException{
        String response = getResponse(connection, logResponse);
        // The full body is logged only when logResponse is true; otherwise just "Read" is logged.
        Log.i("WebApiClient.getResponse", logResponse ? response : "Read");
        // String responses skip Gson, so a non-JSON body is returned unchanged; the unchecked cast
        // holds because responseClass is String here.
        if(responseClass==String.class){
            return (T)response;
        }
        else{
            T tResponse = deserializer.fromJson(response, responseClass);
            Log.i("WebApiClient.getResponse", "Deserialized");
            return tResponse;
        }
    }

    private static String getResponse(HttpURLConnection connection, boolean logResponse) throws IOException, HttpContentEncodingException, HttpStatusException{
        connection.connect();
        try{
            int responseCode = connection.getResponseCode();
            // Only 200 and 201 count as success. Any other code, including other 2xx codes such as
            // 204, throws HttpStatusException with that code before the body is read.
            if(responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                Log.i("WebApiClient.getResponse", Integer.toString(responseCode));
                throw new HttpStatusException(responseCode);
            }
            // The Content-Encoding header picks the decoder, and the decoded text is read fully
            // before the finally block drains and disconnects.
            return getResponse(getInputStream(connection.getContentEncoding(), connection.getInputStream()));
        }
        catch(IOException e){
            throw e;
        }
        finally {
            //drain both streams before disconnecting
            consumeInputAndErrorStreams(connection);
            connection.disconnect();
        }
    }

    /**
     * Reads each stream to its end and discards the data. Errors are swallowed so that the
     * caller's disconnect still runs. For status 400 or above, getInputStream throws, and only the
     * error stream is drained.
     */
    private static void consumeInputAndErrorStreams(HttpURLConnection connection){

        InputStream temp;
        byte[] buffer = new byte[4096];

        try
        {
            temp = connection.getInputStream();
            if (temp != null)
                while (temp.read(buffer) > 0) ;
        }
        catch (Exception e)
        {
        }

        try
        {
            temp = connection.getErrorStream();
            if(temp != null)
                while (temp.read(buffer) > 0) ;
        }
        catch (Exception e)
        {
        }
    }

    private static String getResponse(InputStream inputStream) throws IOException{
        // Decodes as UTF-8 whatever charset the Content-Type header may name.
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
        StringBuilder responseBuilder = new StringBuilder();
        final int chunk = 8192;
        char[] buffer = new char[chunk];

        int read;
        // Each pass appends only the count actually read, so a short final chunk adds no stale
        // buffer contents.
        while((read = in.read(buffer,0,chunk)) != -1){
            responseBuilder.append(buffer,0,read);
        }
        // Closing the reader also closes the decoder and connection streams it wraps.
        in.close();

        return responseBuilder.toString();
    }
}
