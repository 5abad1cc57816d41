/*
 * Wraps the platform's default TLS socket factory so that every socket it creates passes through
 * restrict. restrict keeps only the protocols that PlatformDelegate.getAllowedSslProtocols allows
 * and that the socket also supports. The delegate is built once, in the constructor, from a TLS
 * SSLContext. The cipher-suite queries pass straight through to the delegate without change.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's TLS socket factory, with the sockets limited to the protocols that
 * PlatformDelegate.getAllowedSslProtocols allows.
 */
public class SecureSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public SecureSocketFactory(Context context) throws IOException {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make the context use the platform's default key managers, trust
            // managers and SecureRandom.
            sslContext.init(null, null, null);
            delegate = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // A missing TLS provider or a failed init surfaces as an IOException that carries the
            // original cause.
            throw new IOException("TLS is not available", e);
        }
    }

    private Socket restrict(Socket socket) {
        // Sockets that are not SSLSockets are returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            List<String> enabled = new ArrayList<String>();
            // The order of the allowed list is kept. For example, with TLSv1.2 and TLSv1.3 allowed
            // on a socket that supports only TLSv1.2, just TLSv1.2 is enabled.
            for (String protocol : PlatformDelegate.getAllowedSslProtocols()) {
                if (supported.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            // The enabled set is replaced outright, so any protocol that is not allowed is
            // switched off even if the platform enables it by default.
            sslSocket.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over an already connected socket, and the result is restricted
        // the same way as a freshly opened one.
        return restrict(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return restrict(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return restrict(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return restrict(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return restrict(delegate.createSocket(address, port, localAddress, localPort));
    }
}
