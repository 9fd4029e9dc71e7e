package com.torvevex.networklib.handler;

import android.content.Context;
import android.view.View;

import com.torvevex.networklib.entity.BaseEntity;
import com.torvevex.networklib.listener.IErrorDialogClickListener;
import com.torvevex.networklib.listener.IWebResponseListener;
import com.torvevex.networklib.stack.INetworkStack;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;

/**
 * Holds everything about one request: what to send, how to parse the response and how to show
 * progress and errors. Filled by the caller before a WebRequestExecutor is created for it.
 */
public class WebRequestBuilder {

    /**
     * HTTP methods; MULTI_PART is sent as a multipart POST
     */
    public enum RequestMethod {
        GET,
        POST,
        PUT,
        DELETE,
        MULTI_PART
    }

    private Context mContext; //context of the request; an Activity where dialogs are shown
    private String mUrl; //request url
    private RequestMethod mRequestMethod = RequestMethod.GET; //HTTP method, GET by default
    private Map<String, Object> mHeader; //request headers
    private Map<String, Object> mRequestParams; //query parameters for GET, form fields otherwise
    private JSONObject mRequestJSON; //JSON body; sent instead of the params and the string body
    private String mRequestBody; //raw string body
    private Map<String, File> mMultipartFile; //files of a MULTI_PART request
    private Class<? extends BaseEntity> mEntityClass; //entity class the response body parses into
    private Class<? extends INetworkStack> mNetworkStack; //network stack; null keeps the executor's default
    private IWebResponseListener mResponseListener; //listener of the request's result
    private boolean mDebug; //logs the request and response
    private boolean mHandleError; //lets the registered response handler decide on errors
    private boolean mShowProgressDialog; //shows progress while an asynchronous request runs
    private boolean mShowErrorDialog; //shows the error dialog
    private View mProgressView; //view shown instead of the progress dialog
    private String mProgressMessage; //message of the progress dialog
    private IErrorDialogClickListener mErrorDialogClickListener; //called when the error dialog's button is clicked

    public Context getContext() {
        return mContext;
    }

    public WebRequestBuilder setContext(Context context) {
        mContext = context;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    public WebRequestBuilder setUrl(String url) {
        mUrl = url;
        return this;
    }

    public RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public WebRequestBuilder setRequestMethod(RequestMethod requestMethod) {
        mRequestMethod = requestMethod;
        return this;
    }

    public Map<String, Object> getHeader() {
        return mHeader;
    }

    public WebRequestBuilder setHeader(Map<String, Object> header) {
        mHeader = header;
        return this;
    }

    public Map<String, Object> getRequestParams() {
        return mRequestParams;
    }

    public WebRequestBuilder setRequestParams(Map<String, Object> requestParams) {
        mRequestParams = requestParams;
        return this;
    }

    public JSONObject getRequestJSON() {
        return mRequestJSON;
    }

    public WebRequestBuilder setRequestJSON(JSONObject requestJSON) {
        mRequestJSON = requestJSON;
        return this;
    }

    public String getRequestBody() {
        return mRequestBody;
    }

    public WebRequestBuilder setRequestBody(String requestBody) {
        mRequestBody = requestBody;
        return this;
    }

    public Map<String, File> getMultipartFile() {
        return mMultipartFile;
    }

    public WebRequestBuilder setMultipartFile(Map<String, File> multipartFile) {
        mMultipartFile = multipartFile;
        return this;
    }

    public Class<? extends BaseEntity> getEntityClass() {
        return mEntityClass;
    }

    public WebRequestBuilder setEntityClass(Class<? extends BaseEntity> entityClass) {
        mEntityClass = entityClass;
        return this;
    }

    public Class<? extends INetworkStack> getNetworkStack() {
        return mNetworkStack;
    }

    public WebRequestBuilder setNetworkStack(Class<? extends INetworkStack> networkStack) {
        mNetworkStack = networkStack;
        return this;
    }

    public IWebResponseListener getResponseListener() {
        return mResponseListener;
    }

    public WebRequestBuilder setResponseListener(IWebResponseListener responseListener) {
        mResponseListener = responseListener;
        return this;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public WebRequestBuilder setDebug(boolean debug) {
        mDebug = debug;
        return this;
    }

    public boolean isHandleError() {
        return mHandleError;
    }

    public WebRequestBuilder setHandleError(boolean handleError) {
        mHandleError = handleError;
        return this;
    }

    public boolean isShowProgressDialog() {
        return mShowProgressDialog;
    }

    public WebRequestBuilder setShowProgressDialog(boolean showProgressDialog) {
        mShowProgressDialog = showProgressDialog;
        return this;
    }

    public boolean isShowErrorDialog() {
        return mShowErrorDialog;
    }

    public WebRequestBuilder setShowErrorDialog(boolean showErrorDialog) {
        mShowErrorDialog = showErrorDialog;
        return this;
    }

    public View getProgressView() {
        return mProgressView;
    }

    public WebRequestBuilder setProgressView(View progressView) {
        mProgressView = progressView;
        return this;
    }

    public String getProgressMessage() {
        return mProgressMessage;
    }

    public WebRequestBuilder setProgressMessage(String progressMessage) {
        mProgressMessage = progressMessage;
        return this;
    }

    public IErrorDialogClickListener getErrorDialogClickListener() {
        return mErrorDialogClickListener;
    }

    public WebRequestBuilder setErrorDialogClickListener(IErrorDialogClickListener errorDialogClickListener) {
        mErrorDialogClickListener = errorDialogClickListener;
        return this;
    }

    @Override
    public String toString() {
        return "WebRequestBuilder{" +
                "url='" + mUrl + '\'' +
                ", requestMethod=" + mRequestMethod +
                ", header=" + mHeader +
                ", requestParams=" + mRequestParams +
                ", requestJSON=" + mRequestJSON +
                ", requestBody='" + mRequestBody + '\'' +
                ", multipartFile=" + mMultipartFile +
                ", entityClass=" + mEntityClass +
                ", networkStack=" + mNetworkStack +
                ", handleError=" + mHandleError +
                ", showProgressDialog=" + mShowProgressDialog +
                ", showErrorDialog=" + mShowErrorDialog +
                '}';
    }
}
