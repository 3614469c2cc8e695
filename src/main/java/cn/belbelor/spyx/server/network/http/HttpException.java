package cn.belbelor.spyx.server.network.http;

/** A request that the server answered with a status other than 2xx, or that could not be made. */
public class HttpException extends Exception {

    public HttpException(int statusCode, String message) {
        // The message joins status and text; e.g. 404 and "x" give "404 x".
        super(statusCode + " " + message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
