/*
 * Operations an owner uses to open, use and close a TCP link and attach its listener.
 */
package io.mpos.comlinks.tcp.socket;

public interface TcpTransport {
    void connect();
    void setListener(TcpConnectionListener listener);
    void send(byte[] data);
    void disconnect();
    void resetListener();
    String getAddress();
}
