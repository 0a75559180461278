/*
 * Builds SSLSocketFactory instances for backend connections. Both public methods go through
 * createContext, which initializes a fresh SSLContext with the default trust managers on every
 * call. The TLS 1.2 method wraps the resulting factory in the nested class. That class forwards
 * each createSocket overload to the wrapped factory and passes the new socket through enableTls12.
 * No state is kept between calls except the protocol constant.
 */
package io.mpos.net.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the socket factories for the backend connections. Server certificates are checked against
 * the platform's trusted certificate store; the TLS 1.2 variant also switches TLS 1.2 on for every
 * socket, which older platforms leave off by default.
 */
public class TlsSocketFactoryProvider {

    /**
     * Used both as the SSLContext protocol name and as the single entry of each wrapped socket's
     * enabled protocols.
     */
    private static final String TLS_1_2 = "TLSv1.2";

    /**
     * A plain TLS context leaves each socket with the platform's default enabled protocols; any
     * exception from building the context propagates to the caller.
     */
    public SSLSocketFactory createSocketFactory() throws KeyStoreException, CertificateException, IOException, KeyManagementException, NoSuchAlgorithmException {
        return createContext("TLS").getSocketFactory();
    }

    public SSLSocketFactory createTls12SocketFactory() throws KeyStoreException, CertificateException, IOException, KeyManagementException, NoSuchAlgorithmException {
        // Asking for a TLSv1.2 context alone does not change the protocols a socket enables, so
        // the factory is wrapped to set them per socket.
        return new Tls12SocketFactory(createContext(TLS_1_2).getSocketFactory());
    }

    /**
     * No key managers are passed, so no client certificate is offered, and a null random source
     * lets the context pick its default.
     */
    private SSLContext createContext(String protocol) throws KeyStoreException, CertificateException, IOException, KeyManagementException, NoSuchAlgorithmException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // a null key store selects the platform's trusted certificates
        trustManagerFactory.init((KeyStore) null);
        SSLContext context = SSLContext.getInstance(protocol);
        context.init(null, trustManagerFactory.getTrustManagers(), null);
        return context;
    }

    /**
     * Delegates socket creation and enables TLS 1.2 on each socket it hands out.
     */
    static class Tls12SocketFactory extends SSLSocketFactory {

        /**
         * Every socket and cipher suite query is answered by this factory; the wrapper only
         * changes enabled protocols.
         */
        private final SSLSocketFactory delegate;

        Tls12SocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        /**
         * Sockets that are not SSLSocket are returned untouched; for the others the enabled list
         * is replaced, so only TLS 1.2 can be negotiated and a server without it fails the
         * handshake.
         */
        private Socket enableTls12(Socket socket) {
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledProtocols(new String[]{TLS_1_2});
            }
            return socket;
        }

        /**
         * Cipher suites are reported exactly as the wrapped factory reports them.
         */
        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        /**
         * Layers TLS over the existing socket s; autoClose decides whether closing the returned
         * socket also closes s.
         */
        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableTls12(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTls12(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTls12(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls12(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
        }
    }
}
