// Stand-in for the host application: the server side failed a call.
package com.spss.psapi.session;

public class SessionException extends Exception {

    public SessionException(String message) {
        super(message);
    }

    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
