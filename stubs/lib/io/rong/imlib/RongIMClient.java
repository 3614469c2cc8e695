// Stand-in for RongCloud IMLib's RongIMClient: the callback, error and connection status types.
package io.rong.imlib;

public class RongIMClient {
    /**
     * Only two codes here; the library's ErrorCode defines many more.
     */
    public enum ErrorCode { RC_NET_UNAVAILABLE, UNKNOWN }

    public enum ConnectionStatus { CONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T result);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }
}
