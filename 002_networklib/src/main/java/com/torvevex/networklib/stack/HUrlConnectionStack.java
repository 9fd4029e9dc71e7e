package com.torvevex.networklib.stack;

import android.os.AsyncTask;
import android.util.Log;

import com.torvevex.networklib.constants.NetworkError;
import com.torvevex.networklib.constants.ResponseStatus;
import com.torvevex.networklib.handler.WebRequestBuilder;
import com.torvevex.networklib.listener.IWebResponseListener;
import com.torvevex.networklib.model.NetworkStackResponse;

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

/**
 * Received the input request parameters (GET,POST,PUT,DELETE and MULTI_PART) and
 * perform all the request through HttpURLConnection. Return the response
 * to caller via Callbacks(for Asynchronous) and NetworkStackResponse(Synchronous)
 */
public class HUrlConnectionStack extends AsyncTask<Void, Void, String>
        implements INetworkStack {

    /**
     * An AsyncTask instance can be executed only once, so getAsync works once per stack instance.
     */
    private static final String TAG = HUrlConnectionStack.class.getSimpleName();

    private WebRequestBuilder mWebRequestBuilder;
    private IWebResponseListener mResponseListener;

    /**
     * These fields are filled by doInBackground and read by getSync and onPostExecute. After an
     * exception they may hold partial results, for example a status without headers.
     */
    private int mStatusCode;
    private String mResponse;
    private Map<String, List<String>> mHeaders;
    private Exception mError;

    public HUrlConnectionStack(WebRequestBuilder httpServiceRequest) {
        mWebRequestBuilder = httpServiceRequest;
    }

    @Override
    public void setResponseListener(IWebResponseListener responseListener) {
        mResponseListener = responseListener;
    }

    @Override
    public void getAsync() {
        // Start Async Task
        this.execute();
    }

    @Override
    public NetworkStackResponse<String> getSync() {
        // getSync runs the request on the calling thread, so it must not be called from the
        // Android main thread.
        doInBackground();
        NetworkStackResponse<String> response = new NetworkStackResponse<>();
        response.setHeaders(mHeaders);
        response.setResult(mResponse);
        response.setStatus(mStatusCode);
        if (mError != null) {
            if (mError instanceof ConnectException || mError instanceof SocketException) {
                response.setError(NetworkError.CONNECTION_ERROR);
            } else {
                response.setError(NetworkError.UNKNOWN_ERROR);
            }
        } else {
            // Any 2xx status is a success. Unlike the async path, no error kind is set here for
            // another status.
            response.setSuccess(mStatusCode / 100 == 2);
        }
        return response;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // Http Methods (GET,POST,PUT,DELETE and MULTI_PART)
            WebRequestBuilder.RequestMethod requestMethod = mWebRequestBuilder.getRequestMethod();
            String url = getURL();
            showLog("HTTP URL is " + url);
            URL obj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) obj.openConnection();
            // Set Header
            setRequestHeaders(connection);
            switch (requestMethod) {
                case POST:
                case PUT:
                case DELETE:
                    connection.setRequestMethod(requestMethod.name());
                    // doOutput must be true before getOutputStream is called in writePostBody.
                    connection.setDoOutput(true);
                    writePostBody(connection);
                    break;
                case GET:
                    connection.setRequestMethod(requestMethod.name());
                    break;
                case MULTI_PART:
                    // Multipart is sent as POST. Its Content-Type is set after setRequestHeaders,
                    // so it replaces any Content-Type from the caller's headers.
                    connection.setRequestMethod(WebRequestBuilder.RequestMethod.POST.name());
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    // Write Multipart Body
                    writeMultipartBody(connection);
                    break;
                default:
                    // This is caught below, stored in mError and reported as UNKNOWN_ERROR.
                    throw new RuntimeException("Request Method not supported");
            }

            // The body has been fully written and closed before this point. This call sends the
            // request and waits for the status line.
            mStatusCode = connection.getResponseCode();
            //  Parse Body
            // Below 400 the body is on the normal stream; only an error code has an error stream.
            if (mStatusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                // success
                mResponse = getResponseBody(connection.getInputStream());
            } else {
                // failed
                mResponse = getResponseBody(connection.getErrorStream());
            }
            // Headers are captured only after the body is read. If anything above throws, they
            // stay null.
            mHeaders = connection.getHeaderFields();
        } catch (Exception e) {
            e.printStackTrace();
            mError = e;
        }
        return mResponse;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (mResponseListener != null) {
            NetworkStackResponse<String> response = new NetworkStackResponse<>();
            response.setStatus(mStatusCode);
            response.setHeaders(mHeaders);
            response.setResult(mResponse);
            if (mError != null) {
                if (mError instanceof ConnectException || mError instanceof SocketException) {
                    response.setError(NetworkError.CONNECTION_ERROR);
                } else {
                    response.setError(NetworkError.UNKNOWN_ERROR);
                }
            } else {
                response.setSuccess(mStatusCode / 100 == 2);
                if (mStatusCode / 100 != 2) {
                    response.setError(NetworkError.HTTP_ERROR);
                }
            }
            // The listener gets SUCCESS only for 2xx. Exceptions, where the status is usually 0,
            // are reported as HTTP_ERROR.
            mResponseListener.onResponse(mStatusCode / 100 == 2 ? ResponseStatus.SUCCESS : ResponseStatus.HTTP_ERROR,
                    response);
        }
    }

    /**
     * Add Query parameter if Request Method is GET.For other Request methods
     * return the same Url
     *
     * @return Updated Url
     */
    private String getURL() {
        if (mWebRequestBuilder.getRequestMethod() == WebRequestBuilder.RequestMethod.GET) {
            if (mWebRequestBuilder.getRequestParams() == null) {
                return mWebRequestBuilder.getUrl();
            } else {
                // The url must not already contain a query. An empty params map leaves a trailing
                // "?".
                return mWebRequestBuilder.getUrl() + "?" + getBodyParams();
            }
        } else {
            return mWebRequestBuilder.getUrl();
        }
    }

    /**
     * Add the Request Headers to connection
     *
     * @param connection request connection
     */
    private void setRequestHeaders(HttpURLConnection connection) {
        if (mWebRequestBuilder.getHeader() != null) {
            for (Map.Entry<String, Object> entry : mWebRequestBuilder.getHeader().entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue().toString());
                }
            }
        }
    }

    /**
     * Write down the Post Body
     *
     * @param connection request connection
     * @throws IOException
     */
    private void writePostBody(HttpURLConnection connection) throws IOException {
        OutputStreamWriter os = new OutputStreamWriter(connection
                .getOutputStream());
        // Add JSON
        if (mWebRequestBuilder.getRequestJSON() != null) {
            String json = mWebRequestBuilder.getRequestJSON().toString();
            showLog("HTTP Post Body is " + json);
            os.write(json);
        }
        // Write parameter if JSON is null
        else if (mWebRequestBuilder.getRequestParams() != null && !mWebRequestBuilder.getRequestParams().isEmpty()) {
            String body = getBodyParams();
            showLog("HTTP Post Body is " + body);
            os.write(body);
        }
        // Write Body if JSON and parameter is null
        else if (mWebRequestBuilder.getRequestBody() != null) {
            // Add custom Body
            showLog("HTTP Post Body is " + mWebRequestBuilder.getRequestBody());
            os.write(mWebRequestBuilder.getRequestBody());

        }
        // Closing the writer closes the connection's output stream, which ends the request body.
        os.flush();
        os.close();
    }

    /**
     * Write down the Post Body for Multipart Request
     *
     * @param connection request connection
     * @throws IOException
     */
    private void writeMultipartBody(HttpURLConnection connection) throws IOException {
        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
        if (mWebRequestBuilder.getRequestParams() != null) {
            addMultipartFormField(outputStream);
        }
        if (mWebRequestBuilder.getMultipartFile() != null) {
            addMultipartFormFile(outputStream);
        }
        // Body end: each part already ends with the line feed that begins this delimiter.
        outputStream.writeBytes("--" + BOUNDARY + "--");
        outputStream.writeBytes(LINE_FEED);
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Read the Response to string format and close the stream
     *
     * @param inputStream response stream
     * @return
     * @throws IOException
     */
    private String getResponseBody(InputStream inputStream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String inputLine;
        StringBuilder response = new StringBuilder();
        // readLine strips line terminators, so a multi-line body comes back joined into one line.
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        return response.toString();
    }

    /**
     * Convert input to URL encoding type
     *
     * @param text un-encoded text
     * @return encoded text
     */
    public static String encodeToUTF8(String text) {
        try {
            // Spaces become '+' and reserved characters are percent-encoded, for example "a b&c"
            // becomes "a+b%26c".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The text is returned unchanged if the charset is unavailable.
            return text;
        }
    }

    /**
     * Convert the Request Params in URL query type
     *
     * @return Query Params
     */
    private String getBodyParams() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : mWebRequestBuilder.getRequestParams().entrySet()) {
            // "&" goes only between pairs. For {"page": 2, "q": "x"} the result is "page=2&q=x",
            // in map iteration order. Keys and values are URL encoded, and each value must be
            // non-null.
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s", encodeToUTF8(entry.getKey()), encodeToUTF8(entry.getValue().toString())));
        }
        return sb.toString();
    }

    /**
     * The start and end of the boundary uses two hyphens in front of the boundary value.
     */
    private final String BOUNDARY = "*****";
    private static final String LINE_FEED = "\r\n";

    /**
     * Add a upload form field to the request
     *
     * @param outputStream request OutputStream
     * @throws IOException
     */
    public void addMultipartFormField(DataOutputStream outputStream) throws IOException {
        for (Map.Entry<String, Object> entry : mWebRequestBuilder.getRequestParams().entrySet()) {
            // Each field is its own part: boundary line, headers, a blank line, then the value and
            // CRLF.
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

    /**
     * Add a upload file form to the request
     *
     * @param outputStream DataOutputStream
     * @throws IOException
     */
    public void addMultipartFormFile(DataOutputStream outputStream) throws IOException {
        for (Map.Entry<String, File> entry : mWebRequestBuilder.getMultipartFile().entrySet()) {
            File file = entry.getValue();
            String fileName = file.getName();
            outputStream.writeBytes("--" + BOUNDARY);
            outputStream.writeBytes(LINE_FEED);
            // The map key is the form field name, and the file's own name is sent as filename.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() +
                    "\"; filename=\"" + fileName + "\"");
            outputStream.writeBytes(LINE_FEED);
            String contentType = URLConnection.guessContentTypeFromName(fileName);
            outputStream.writeBytes("Content-Type: " +
                    (contentType != null ? contentType : "application/octet-stream"));
            outputStream.writeBytes(LINE_FEED);
            outputStream.writeBytes("Content-Transfer-Encoding: binary");
            outputStream.writeBytes(LINE_FEED);
            outputStream.writeBytes(LINE_FEED);
            outputStream.flush();

            FileInputStream inputStream = new FileInputStream(file);
            // The file is copied in 8 KB chunks, so it is never held in memory whole.
            byte[] buffer = new byte[8192];
            int bytesRead = -1;
            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } finally {
                inputStream.close();
            }
            // The CRLF after the file bytes separates the content from the next boundary.
            outputStream.writeBytes(LINE_FEED);
            outputStream.flush();
        }
    }

    /**
     * Show when log enable
     *
     * @param message log message
     */
    private void showLog(String message) {
        // URLs and bodies are logged in full, only when debug is enabled.
        if (mWebRequestBuilder.isDebug()) {
            Log.i(TAG, message);
        }
    }
}
