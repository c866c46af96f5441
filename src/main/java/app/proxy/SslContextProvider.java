package app.proxy;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * The TLS context for backend connections: the JDK's default, so the standard
 * javax.net.ssl.trustStore properties decide which backend certificates are trusted.
 */
public final class SslContextProvider {
    private SslContextProvider() {
    }

    public static SSLContext getContext() {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
