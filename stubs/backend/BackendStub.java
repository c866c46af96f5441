/*
 * Stand-in for the protected backend server behind the relay, which can't be had here.
 * Per connection it sends an RC4-encrypted session token (the relay's key), reads the
 * "instanceId|signature" reply and checks the signature, then, with TLS when a keystore is
 * given (made at run time with the JDK's keytool), echoes what it receives.
 * Start: java -cp "target/classes:target/test-classes:target/lib/*" backend.BackendStub HOST PORT [KEYSTORE.p12]
 */
package backend;

import app.proxy.RelayServer;

import com.beiguard.gameshield.GameshieldManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class BackendStub {
    public static final String PASSWORD = "changeit";
    private static final byte[] KEY = "RC4_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
    private static final String SALT = "HANDSHAKE_SALT_PLACEHOLDER";
    private static final int SIGNATURE_LENGTH = 64;

    private final ServerSocket serverSocket;
    private final SSLSocketFactory tls;
    /** Milliseconds to wait before sending the token, as a backend that is slow to answer. */
    public volatile long delayMillis;
    /** Bytes received after the handshake, over all connections. */
    public final AtomicLong received = new AtomicLong();

    /** Listens on host:port; with a keystore path, talks TLS after the token handshake. */
    public BackendStub(String host, int port, String keystore) throws Exception {
        tls = keystore == null ? null : tlsContext(new File(keystore)).getSocketFactory();
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread acceptor = new Thread(this::acceptLoop, "backend-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        new BackendStub(args[0], Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("backend stub on " + args[0] + ":" + args[1] + (args.length > 2 ? " with TLS, keystore " + args[2] : ""));
        Thread.currentThread().join();
    }

    /** A self-signed key pair made with keytool when the file is missing; the relay can take the same file as its trust store. */
    public static SSLContext tlsContext(File keystore) throws Exception {
        if (!keystore.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "backend",
                    "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "30", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket), "backend-stub-connection").start();
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            String token = UUID.randomUUID().toString();
            Thread.sleep(delayMillis);
            plain.getOutputStream().write(RelayServer.rc4Crypt(KEY, token.getBytes(StandardCharsets.UTF_8)));
            InputStream in = plain.getInputStream();
            StringBuilder instanceId = new StringBuilder();
            for (int c = in.read(); c != '|'; c = in.read()) {
                if (c < 0) {
                    return;
                }
                instanceId.append((char) c);
            }
            String signature = new String(in.readNBytes(SIGNATURE_LENGTH), StandardCharsets.UTF_8);
            if (!signature.equals(GameshieldManager.sign(instanceId + token + SALT))) {
                System.out.println("backend stub: bad signature from instance " + instanceId);
                return;
            }
            Socket channel = tls == null ? plain : tls.createSocket(plain, null, true);
            try (Socket echo = channel) {
                byte[] chunk = new byte[16384];
                for (int n = echo.getInputStream().read(chunk); n > 0; n = echo.getInputStream().read(chunk)) {
                    received.addAndGet(n);
                    echo.getOutputStream().write(chunk, 0, n);
                }
            }
        } catch (IOException | InterruptedException e) {
        }
    }
}
