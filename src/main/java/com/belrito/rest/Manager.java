package com.belrito.rest;

import java.util.Map;

public class Manager {

    /**
     * Throws rather than leaving an object whose native setup reported failure.
     */
    public Manager(Settings settings) throws Exception {

        if (initInstance(settings) == false) {
            throw new Exception("Can't initilize the Manager");
        }

    }
    private native boolean initInstance(Settings settings);
    public native void release();
    public native boolean isMessageLoggingEnabled();
    public native void enableMessageLogging(boolean enable);
    public native void networkUnavailable();
    public native void networkAvailable();
    /**
     * queryType is one of the request constants, OPTIONS 0 to CONNECT 7. The body is sent as
     * non-binary.
     */
    public boolean sendRequest(String relativeUrl, Map<String, String> headers, String body, String bodyContentType, int queryType, IResultCallback callback) {
        return sendRequest(relativeUrl, headers, body, bodyContentType, queryType, false, callback);
    }
    public boolean sendRequest(String relativeUrl, Map<String, String> headers, String body, String bodyContentType, int queryType, boolean isBinaryBody, IResultCallback callback) {
        // A null or empty map passes null arrays, not empty ones, to the native call.
        int headersNumber = headers == null ? 0 : headers.size();

        String[] headerParams = null;
        String[] headerValues = null;

        if(headersNumber > 0) {
            headerParams = new String[headersNumber];
            headerValues = new String[headersNumber];

            // Both arrays are filled in one pass over the entries, so headerParams[i] and
            // headerValues[i] always belong together.
            int i = 0;
            for(Map.Entry<String, String> header : headers.entrySet()) {
                headerParams[i] = header.getKey();
                headerValues[i] = header.getValue();
                i++;
            }
        }

        // isBinaryBody is passed as the native streamingMode flag.
        return sendRequest(relativeUrl, headerParams, headerValues, body, bodyContentType, queryType, isBinaryBody, callback);
    }
    public static void debugHelper() {
	
    }

    /**
     * Not read or assigned by any Java code in this class.
     */
    private long m_handle;
    /**
     * A method to send a request to a server.
     *
     * @param relativeUrl relative url of the request.
     * @param headerParams an array of header parameters, or null.
     * @param headerValues an array of header values, or null.
     * @param data data of the http message.
     * @param contentType content type of the data.
     * @param method type of a query. Use one of the following: {OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE, CONNECT}.
     * @param streamingMode transfer mode flag for the data of the http message.
     * @param callback call back to be called when the request is done.
     * @return true if the request was sent.
     */
    private native boolean sendRequest(String relativeUrl, String[] headerParams, String[] headerValues, String data, String contentType, int method, boolean streamingMode, IResultCallback callback);
    
    /** Send an OPTIONS request.
     */
    public static final int OPTIONS = 0;

    /** Send a GET request.
     */
    public static final int GET = 1;

    /** Send a HEAD request.
     */
    public static final int HEAD = 2;

    /** Send a POST request.
     */
    public static final int POST = 3;

    /** Send a PUT request.
     */
    public static final int PUT = 4;

    /** Send a DELETE request.
     */
    public static final int DELETE = 5;

    /** Send a TRACE request.
     */
    public static final int TRACE = 6;

    /** Send a CONNECT request.
     */
    public static final int CONNECT = 7;
    static {
        // The two UC libraries load before REST. A failure here is not caught.
        System.loadLibrary("UCLoggerCore");
        System.loadLibrary("UCUtilsCore");
        System.loadLibrary("REST");
    }
}
