/*
 * Every createSocket variant forwards to the captured delegate and passes the new socket through
 * noSSLv3 before returning it. The cipher suite lists come from the delegate unchanged.
 */
package eu.inmite.android.fw.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that wraps the default HTTPS factory (taken when constructed) and disables SSLv3
 * on every socket it creates, leaving the TLS versions on.
 */
public class NoSSLv3Factory extends SSLSocketFactory {

    private final SSLSocketFactory mDelegate;

    public NoSSLv3Factory() {
        // Capturing the default once means that if this factory is later installed as the default,
        // it still delegates to the previous factory and not to itself.
        mDelegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    private static Socket noSSLv3(Socket socket) {
        // Sockets that are not an SSLSocket pass through unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            // Example: enabled {"SSLv3", "TLSv1", "TLSv1.2"} becomes {"TLSv1", "TLSv1.2"}. When
            // SSLv3 is not enabled, the protocols are left as they were.
            if (protocols.remove("SSLv3")) {
                sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
            }
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This variant layers TLS over an already connected socket s; autoClose decides whether
        // closing the TLS socket also closes s.
        return noSSLv3(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return noSSLv3(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return noSSLv3(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return noSSLv3(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return noSSLv3(mDelegate.createSocket(address, port, localAddress, localPort));
    }
}
