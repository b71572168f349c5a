// Stand-in for the host application: receives the messages that the server side broadcasts.
package com.spss.psapi.extensions.common.spi;

public interface MessageListener {

    void messageReceived(String message);
}
