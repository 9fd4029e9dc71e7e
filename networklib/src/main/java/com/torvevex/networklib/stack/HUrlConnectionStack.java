/*
 * Runs one HTTP request described by a WebRequestBuilder over HttpURLConnection and turns the
 * outcome into a NetworkStackResponse. doInBackground does all the work: it builds the URL, sets
 * headers, writes a JSON, form, raw or multipart body according to the method, then stores the
 * status, body and headers in fields, and stores any thrown exception instead of rethrowing it.
 * getAsync runs that work through AsyncTask and hands the result to the builder's listener in
 * onPostExecute. getSync runs it on the calling thread and returns the response directly. Because
 * results live in instance fields, each instance carries the outcome of a single request.
 */
package com.torvevex.networklib.stack;

import android.os.AsyncTask;
import android.util.Log;

import com.torvevex.networklib.exception.NetworkError;
import com.torvevex.networklib.handler.WebRequestBuilder;
import com.torvevex.networklib.listener.IWebResponseListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class HUrlConnectionStack extends AsyncTask<Void, Void, String> implements INetworkStack {

    private static final String TAG = HUrlConnectionStack.class.getSimpleName();
    private static final String LINE_FEED = "\r\n";

    private WebRequestBuilder mWebRequestBuilder;
    /**
     * Stays 0 when the request fails before a status is read, and both result builders treat 0 as
     * non-2xx.
     */
    private int mStatusCode;
    private String mResponse;
    /**
     * Set for any exception thrown during the request; when non-null it decides the error type
     * instead of the status code.
     */
    private Exception mError;

    /**
     * Still null after any exception, because it is read only after the body has been read.
     */
    private Map<String, List<String>> mHeaders;

    public HUrlConnectionStack(WebRequestBuilder requestBuilder) {
        mWebRequestBuilder = requestBuilder;
    }

    @Override
    public void getAsync() {
        // AsyncTask allows execute only once per instance, so a second getAsync call throws
        // IllegalStateException.
        execute();
    }

    @Override
    public NetworkStackResponse getSync() {
        // Blocks the calling thread until the response is read, and the response listener is never
        // called on this path.
        doInBackground();
        NetworkStackResponse response = new NetworkStackResponse();
        response.setHeaders(mHeaders);
        response.setResult(mResponse);
        response.setStatus(mStatusCode);

        // After an exception the success flag is left unset and only the error type is filled in.
        if (null != mError) {
            if (mError instanceof ConnectException || mError instanceof SocketException) {
                // Network not connected
                response.setError(NetworkError.CONNECTION_ERROR);
            } else {
                // If any unknown error occurs
                response.setError(NetworkError.UNKNOWN_ERROR);
            }
        } else {
            // Any 2xx status is a success. Unlike onPostExecute, another status only clears
            // success here and sets no HTTP_ERROR.
            response.setSuccess(mStatusCode / 100 == 2);
        }

        return response;

    }

    @Override
    protected String doInBackground(Void... params) {

        try {

            WebRequestBuilder.RequestMethod requestMethod = mWebRequestBuilder.getRequestMethod();
            String url = getURL();

            showLog("HTTP URL is " + url);

            URL obj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) obj.openConnection();

            // Caller headers are applied first, so the Content-Type and Connection values set in
            // the multipart branch replace any caller headers with the same name.
            setRequestHeaders(connection);

            switch (requestMethod) {
                case POST:
                case PUT:
                case DELETE:
                    // The method must be set before writePostBody opens the output stream, because
                    // changing it after connecting throws.
                    connection.setRequestMethod(requestMethod.name());
                    connection.setDoOutput(true);
                    writePostBody(connection);
                    break;
                case GET:
                    connection.setRequestMethod(requestMethod.name());
                    break;
                case MULTI_PART:
                    // Multipart always goes out as POST, and the boundary in this header must
                    // match the one written into the body.
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true); //Allows Inputs
                    connection.setDoOutput(true); //Allows Outputs
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    writeMultipartBody(connection);
                    break;
                default:
                    // This is caught below like any other failure, so the caller sees
                    // UNKNOWN_ERROR.
                    throw new RuntimeException("Request Method not supported");
            }

            // The body has already been written, so this call waits for the status line of the
            // finished request.
            mStatusCode = connection.getResponseCode();

            // Below 400 the body is on the normal stream; only an error code has an error stream.
            if (mStatusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                mResponse = getResponseBody(connection.getInputStream());
            } else {
                mResponse = getResponseBody(connection.getErrorStream());
            }

            mHeaders = connection.getHeaderFields();

        } catch (Exception e) {
            e.printStackTrace();
            mError = e;

        }

        // The returned value only feeds onPostExecute, and both result builders read the fields
        // instead.
        return mResponse;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // With no listener, the result is dropped.
        if (mWebRequestBuilder.getResponseListener() != null) {

            NetworkStackResponse networkStackResponse = new NetworkStackResponse();
            networkStackResponse.setStatus(mStatusCode);
            networkStackResponse.setHeaders(mHeaders);
            networkStackResponse.setResult(mResponse);

            if (null != mError) {
                if (mError instanceof ConnectException || mError instanceof SocketException) {
                    // Network not connected
                    networkStackResponse.setError(NetworkError.CONNECTION_ERROR);
                } else {
                    // If any unknown error occurs
                    networkStackResponse.setError(NetworkError.UNKNOWN_ERROR);
                }
            } else {

                // Handling HTTP Status code check
                networkStackResponse.setSuccess(mStatusCode / 100 == 2);
                if (mStatusCode / 100 != 2) {
                    networkStackResponse.setError(NetworkError.HTTP_ERROR);
                }


            }

            // The listener status depends only on the status code. A thrown error leaves it at 0,
            // and 0 / 100 = 0, so a failed connection arrives as HTTP_ERROR with CONNECTION_ERROR
            // set on the response.
            mWebRequestBuilder.getResponseListener().onResponse(mStatusCode / 100 == 2 ?
                    IWebResponseListener.ResponseStatus.SUCCESS
                    : IWebResponseListener.ResponseStatus.HTTP_ERROR, networkStackResponse);
        }

    }

    private String getURL() {

        // Only GET puts params in the URL. For example, params a=1 and b="x y" give url +
        // "?a=1&b=x+y", and a non-null empty map still appends a lone "?".
        if (mWebRequestBuilder.getRequestMethod() == WebRequestBuilder.RequestMethod.GET) {

            if (mWebRequestBuilder.getRequestParams() == null) {
                return mWebRequestBuilder.getUrl();
            } else {
                return mWebRequestBuilder.getUrl() + "?" + getBodyParams();
            }

        } else {
            return mWebRequestBuilder.getUrl();
        }
    }

    private void setRequestHeaders(HttpURLConnection connection) {
        if (mWebRequestBuilder.getHeader() != null) {
            for (Map.Entry<String, Object> entry : mWebRequestBuilder.getHeader().entrySet()) {
                // Entries with a null key or value are skipped, and values are sent as their
                // toString text.
                if (entry.getKey() != null && entry.getValue() != null) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue().toString());
                }
            }
        }
    }

    private void writePostBody(HttpURLConnection connection) throws IOException {
        OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());

        // Only one body source is written, in this order of preference: JSON, then non-empty
        // params, then the raw body string. If none is set, the body is empty.
        if (mWebRequestBuilder.getRequestJSON() != null) {
            String jsonData = mWebRequestBuilder.getRequestJSON().toString();
            showLog("HTTP Post Body is " + jsonData);
            os.write(jsonData);
        } else if (mWebRequestBuilder.getRequestParams() != null && !mWebRequestBuilder.getRequestParams().isEmpty()) {
            String postData = getBodyParams();
            showLog("HTTP Post Body is " + postData);
            os.write(postData);
        } else if (mWebRequestBuilder.getRequestBody() != null) {
            showLog("HTTP Post Body is " + mWebRequestBuilder.getRequestBody());
            os.write(mWebRequestBuilder.getRequestBody());
        }

        os.flush();
        os.close();

    }

    private void writeMultipartBody(HttpURLConnection connection) throws IOException {
        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

        // Text fields are written before file parts. Either may be absent, and with both absent
        // only the closing delimiter is sent.
        if (mWebRequestBuilder.getRequestParams() != null) {
            addMultipartFormField(outputStream);
        }
        if (mWebRequestBuilder.getMultipartFile() != null) {
            addMultipartFormFile(outputStream);
        }

        // Each part already ends with the line feed that begins the next delimiter, so the
        // closing delimiter follows at once.
        outputStream.writeBytes("--" + BOUNDARY + "--");
        outputStream.writeBytes(LINE_FEED);
        outputStream.flush();
        outputStream.close();
    }


    private String getResponseBody(InputStream inputStream) throws IOException {

        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String inputLine;
        StringBuilder response = new StringBuilder();

        // readLine strips line terminators, so the lines are joined with nothing between them.
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        return response.toString();
    }

    /**
     * UTF-8 is a required charset, so the raw-value fallback is not reached in practice.
     * URLEncoder turns a space into "+".
     */
    public static String encodeToUTF8(String value) {

        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }

    }

    private String getBodyParams() {

        StringBuilder sb = new StringBuilder();

        // Pairs are joined with "&" in the map's iteration order.
        for (Map.Entry<String, Object> entry : mWebRequestBuilder.getRequestParams().entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            // Keys and values are URL encoded; a null value throws here and becomes UNKNOWN_ERROR.
            sb.append(String.format("%s=%s", encodeToUTF8(entry.getKey()), encodeToUTF8(entry.getValue().toString())));
        }

        return sb.toString();
    }

    /**
     * The Content-Type header and every part delimiter use this value, so changing it changes both
     * together.
     */
    private final String BOUNDARY = "*****";

    /**
     * Keys and values are written as UTF-8, as each part declares.
     */
    public void addMultipartFormField(DataOutputStream outputStream) throws IOException {

        // Each field becomes one part: the delimiter, the disposition and a text content type, a
        // blank line, then the value followed by a line feed.
        for (Map.Entry<String, Object> entry : mWebRequestBuilder.getRequestParams().entrySet()) {
            outputStream.writeBytes("--" + BOUNDARY);
            outputStream.writeBytes(LINE_FEED);
            outputStream.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"").getBytes("UTF-8"));
            outputStream.writeBytes(LINE_FEED);
            outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8");
            outputStream.writeBytes(LINE_FEED);
            outputStream.writeBytes(LINE_FEED);
            outputStream.write(entry.getValue().toString().getBytes("UTF-8"));
            outputStream.writeBytes(LINE_FEED);
            outputStream.flush();
        }


    }

    public void addMultipartFormFile(DataOutputStream outputStream) throws IOException {

        // Each file becomes one part that is named by its map key and carries the file's own name
        // as its filename.
        for (Map.Entry<String, File> entry : mWebRequestBuilder.getMultipartFile().entrySet()) {

            File uploadFile = entry.getValue();

            String fileName = uploadFile.getName();
            outputStream.writeBytes("--" + BOUNDARY);
            outputStream.writeBytes(LINE_FEED);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"; filename=\"" + fileName + "\"");
            outputStream.writeBytes(LINE_FEED);
            // The type is guessed from the file extension and is null when unknown, in which case
            // the header falls back to application/octet-stream.
            String contentType = URLConnection.guessContentTypeFromName(fileName);
            outputStream.writeBytes("Content-Type: "
                    + (contentType != null ? contentType : "application/octet-stream"));
            outputStream.writeBytes(LINE_FEED);
            outputStream.writeBytes("Content-Transfer-Encoding: binary");
            outputStream.writeBytes(LINE_FEED);
            outputStream.writeBytes(LINE_FEED);
            outputStream.flush();

            // The file is copied in 8192-byte chunks, and the finally block closes it even if a
            // write to the connection fails.
            FileInputStream inputStream = new FileInputStream(uploadFile);
            byte[] buffer = new byte[8192];
            int bytesRead = -1;
            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } finally {
                inputStream.close();
            }

            // This line feed ends the file data so that the next delimiter starts on its own line.
            outputStream.writeBytes(LINE_FEED);
            outputStream.flush();

        }

    }

    private void showLog(String message) {
        // URLs and bodies are logged only when the builder's debug flag is set.
        if (mWebRequestBuilder.isDebug()) {
            Log.i(TAG, message);
        }
    }
}
