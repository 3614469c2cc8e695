package cn.belbelor.spyx.server.network.http;

/** A request that the server answered with a status other than 2xx, or that could not be made. */
public class HttpException extends Exception {

    private final int statusCode;

    public HttpException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public HttpException(Throwable cause) {
        super(cause);
        this.statusCode = 0;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
