/*
 * Stand-in for Fast Android Networking (not served by any registry here): a request built by the
 * builders below and run over HTTP by the OkHttpClient given to AndroidNetworking.initialize.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseAndStringRequestListener;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {

    private final Request mRequest;

    ANRequest(Request request) {
        mRequest = request;
    }

    /**
     * Runs the call on OkHttp's threads and reports to the listener on the main thread, with the
     * body already read.
     */
    public void getAsOkHttpResponseAndString(final OkHttpResponseAndStringRequestListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        AndroidNetworking.getClient().newCall(mRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> listener.onError(new ANError()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (response.isSuccessful()) {
                    mainHandler.post(() -> listener.onResponse(response, body));
                } else {
                    mainHandler.post(() -> listener.onError(new ANError(response, body)));
                }
            }
        });
    }

    /**
     * Runs the call on the calling thread. A successful reply keeps its body unread.
     */
    public ANResponse executeForOkHttpResponse() {
        try {
            Response response = AndroidNetworking.getClient().newCall(mRequest).execute();
            if (response.isSuccessful()) {
                return new ANResponse(response);
            }
            return new ANResponse(new ANError(response, response.body().string()));
        } catch (IOException e) {
            return new ANResponse(new ANError());
        }
    }

    private static String text(Object value) {
        return AndroidNetworking.getParserFactory().toText(value);
    }

    /**
     * What every request has: method, URL, headers, tag and an optional content type.
     */
    public static class Builder<T extends Builder<T>> {

        private final String mMethod;
        private final Request.Builder mRequest = new Request.Builder();
        protected final HttpUrl.Builder mUrl;
        protected String mContentType;

        Builder(String method, String url) {
            mMethod = method;
            mUrl = HttpUrl.get(url).newBuilder();
        }

        public T addHeaders(Map<String, Object> headers) {
            if (headers != null) {
                for (Map.Entry<String, Object> entry : headers.entrySet()) {
                    mRequest.addHeader(entry.getKey(), text(entry.getValue()));
                }
            }
            return self();
        }

        public T setContentType(String contentType) {
            mContentType = contentType;
            return self();
        }

        public T setTag(Object tag) {
            mRequest.tag(tag);
            return self();
        }

        public ANRequest build() {
            return new ANRequest(mRequest.url(mUrl.build()).method(mMethod, body()).build());
        }

        /**
         * GET sends no body.
         */
        RequestBody body() {
            return null;
        }

        MediaType type(String fallback) {
            return MediaType.get(mContentType != null ? mContentType : fallback);
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }
    }

    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {

        public GetRequestBuilder(String url) {
            super("GET", url);
        }

        public GetRequestBuilder addQueryParameter(Map<String, Object> params) {
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    mUrl.addQueryParameter(entry.getKey(), text(entry.getValue()));
                }
            }
            return this;
        }
    }

    /**
     * POST, PUT and DELETE: the body is the JSON object, else the form parameters, else the string.
     */
    public static class PostRequestBuilder extends Builder<PostRequestBuilder> {

        private JSONObject mJSONObject;
        private FormBody.Builder mForm;
        private String mStringBody;

        public PostRequestBuilder(String method, String url) {
            super(method, url);
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            mJSONObject = jsonObject;
            return this;
        }

        public PostRequestBuilder addBodyParameter(Map<String, Object> params) {
            if (params != null) {
                mForm = new FormBody.Builder();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    mForm.add(entry.getKey(), text(entry.getValue()));
                }
            }
            return this;
        }

        public PostRequestBuilder addStringBody(String body) {
            mStringBody = body;
            return this;
        }

        /**
         * Unlike the library, which tries the JSON object, then the string body, then a file or
         * bytes, and builds a form only when none of those is set, this stub puts the form
         * parameters ahead of the string body.
         */
        @Override
        RequestBody body() {
            if (mJSONObject != null) {
                return RequestBody.create(type("application/json; charset=utf-8"), mJSONObject.toString());
            } else if (mForm != null) {
                return mForm.build();
            }
            // With neither a form nor a string set, this stub sends an empty text/plain body where
            // the library sends an empty form. A string body defaults to text/plain here, not to
            // the library's text/x-markdown type.
            return RequestBody.create(type("text/plain; charset=utf-8"), mStringBody != null ? mStringBody : "");
        }
    }

    /**
     * A multipart form: a part for each parameter and each file.
     */
    public static class MultiPartBuilder extends Builder<MultiPartBuilder> {

        private final MultipartBody.Builder mParts = new MultipartBody.Builder();

        public MultiPartBuilder(String url) {
            super("POST", url);
        }

        public MultiPartBuilder addMultipartParameter(Map<String, Object> params) {
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    mParts.addFormDataPart(entry.getKey(), text(entry.getValue()));
                }
            }
            return this;
        }

        public MultiPartBuilder addMultipartFile(Map<String, File> files) {
            if (files != null) {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    File file = entry.getValue();
                    String fileType = URLConnection.guessContentTypeFromName(file.getName());
                    mParts.addFormDataPart(entry.getKey(), file.getName(),
                            RequestBody.create(MediaType.get(fileType != null ? fileType : "application/octet-stream"), file));
                }
            }
            return this;
        }

        @Override
        RequestBody body() {
            return mParts.setType(type("multipart/form-data")).build();
        }
    }
}
