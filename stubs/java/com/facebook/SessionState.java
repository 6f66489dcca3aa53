// Stand-in for the Facebook Android SDK 3.x SessionState.
package com.facebook;

public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, CLOSED_LOGIN_FAILED, CLOSED;

    public boolean isOpened() {
        return false;
    }

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
