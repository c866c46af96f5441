package app.proxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.BackendStub;

import com.beiguard.gameshield.GameshieldManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each relay job, run as RelayMain runs it, against the stand-in backend. */
class RelayServerTest {
    /**
     * Closed in insertion order after each test: relays, backends and sockets alike.
     */
    private final List<AutoCloseable> open = new ArrayList<>();
    /**
     * The loop thread of the most recently created relay, which the shutdown test joins.
     */
    private Thread loop;

    @AfterEach
    void closeAll() throws Exception {
        for (AutoCloseable closeable : open) {
            closeable.close();
        }
    }

    @Test
    void relaysBothWaysAndClosesTheBackendWithTheClient() throws Exception {
        BackendStub backend = backend("127.0.0.1");
        RelayServer server = relay(settings("primaryPort", port(backend)));
        Socket client = client(server);
        assertEquals("ping", echo(client, "ping"));
        assertBulkEcho(client, backend, 8_000_000);
        // Taken before the client closes, because the session then leaves connections.
        ChannelSession session = server.connections.values().iterator().next();
        client.close();
        await(() -> server.connections.isEmpty() && !session.remoteChannel.isOpen());
    }

    @Test
    void talksTlsToTheBackendWhenTlsIsOn(@TempDir Path dir) throws Exception {
        String keystore = dir.resolve("backend.p12").toString();
        BackendStub backend = new BackendStub("127.0.0.1", 0, keystore);
        open.add(backend::close);
        // Set before the relay is created, so the default context trusts the backend's self-signed
        // key.
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", BackendStub.PASSWORD);
        RelayServer server = relay(settings("primaryPort", port(backend), "tls", "true"));
        Socket client = client(server);
        // "over tls" is 8 bytes, which is the 8 in the count asserted below.
        assertEquals("over tls", echo(client, "over tls"));
        assertBulkEcho(client, backend, 8_000_000);
        // what the relay queued for the client went to the client, not back through the backend
        assertEquals(8 + 8_000_000, backend.received.get());
        assertNotNull(server.connections.values().iterator().next().tlsChannel);
    }

    @Test
    void choosesTheLowestScoredBackend() throws Exception {
        BackendStub primary = backend("127.0.0.1");
        RelayServer server = relay(settings("primaryPort", port(primary),
                "backupHost", "127.0.0.2", "backupPort", port(backend("127.0.0.2")),
                "spareHost", "127.0.0.3", "sparePort", port(backend("127.0.0.3"))));
        // Index 0 (primary) has the lowest score, 10, against 70 and 60, so the first client must
        // be routed to the primary.
        GameshieldManager.healthScores = new int[] {10, 70, 60};
        assertEquals("ping", echo(client(server), "ping"));
        assertEquals(primary.port(), backendPort(server));
    }

    @Test
    void marksARefusingBackendBlockedAndRoutesAroundIt() throws Exception {
        // Closing the socket frees its port, so a connect to it is refused.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        closed.close();
        BackendStub backup = backend("127.0.0.2");
        RelayServer server = relay(settings("primaryPort", String.valueOf(closed.getLocalPort()),
                "backupHost", "127.0.0.2", "backupPort", port(backup)));
        GameshieldManager.healthScores = new int[] {0, 100, 0};
        // Only this client's connect attempt matters: it makes the relay try the primary, which
        // refuses.
        client(server);
        // 200 is the blocked score.
        await(() -> GameshieldManager.healthScores[0] == 200);
        assertEquals("ping", echo(client(server), "ping"));
        // Waits until the session on the backup is the only active one, so backendPort reads that
        // session.
        await(() -> server.countActiveSessions() == 1);
        assertEquals(backup.port(), backendPort(server));
    }

    @Test
    void redirectsToBackupThenSpareWhenTheChosenBackendDoesNotAnswer() throws Exception {
        BackendStub spare = backend("127.0.0.3");
        // These sockets never accept, yet the OS completes TCP connects into the backlog of 50, so
        // the relay reaches a backend that never sends its token.
        RelayServer server = relay(settings("primaryPort", String.valueOf(silent("127.0.0.1").getLocalPort()),
                "backupHost", "127.0.0.2", "backupPort", String.valueOf(silent("127.0.0.2").getLocalPort()),
                "spareHost", "127.0.0.3", "sparePort", port(spare)));
        // Primary scores 0 and the other two score 100, so the primary is tried first.
        GameshieldManager.healthScores = new int[] {0, 100, 100};
        assertEquals("ping", echo(client(server), "ping"));
        assertEquals(spare.port(), backendPort(server));
    }

    @Test
    void keepsAMainBackendThatAnswersLateAndRedirectsOnlyToConfiguredHosts() throws Exception {
        BackendStub primary = backend("127.0.0.1");
        BackendStub backup = backend("127.0.0.2");
        // The primary answers at 1500 ms; the redirect opened at 500 ms reaches the backup, which
        // answers at 500 + 1300 = 1800 ms, after the primary.
        primary.delayMillis = 1500;
        backup.delayMillis = 1300;
        RelayServer server = relay(settings("primaryPort", port(primary), "backupHost", "127.0.0.2", "backupPort", port(backup)));
        GameshieldManager.healthScores = new int[] {0, 100, 0};
        Socket client = client(server);
        assertEquals("ping", echo(client, "ping"));
        // the backup answers the redirect opened at 500 ms only after the primary has: the session keeps the primary
        Thread.sleep(1000);
        assertEquals(primary.port(), backendPort(server));
        // no redirect went to the empty spare, whose address would have marked the primary blocked
        assertEquals(0, GameshieldManager.healthScores[0]);
        // A second round trip proves the primary connection still relays after the backup's late
        // answer.
        assertEquals("pong", echo(client, "pong"));
    }

    @Test
    void refusesClientsOverTheLimitWithOneMessagePerTenSeconds() throws Exception {
        // Status 209 with statusLimit "5|3" is why the message shows [5/3].
        RelayServer server = relay(settings("primaryPort", port(backend("127.0.0.1")), "limitMode", "4", "limit.demo", "1",
                "status", "209", "statusLimit", "5|3"));
        PrintStream console = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // GameshieldManager.messageTarget returns System.out at each call, so swapping it here
        // captures the limit messages; the finally block restores the console.
        System.setOut(new PrintStream(shown, true, UTF_8));
        try {
            // Zeroing the time of the last message keeps a message from an earlier test from
            // suppressing this one.
            GameshieldManager.lastLimitMessageTime = 0;
            // read returns -1 because the relay closes a refused client without sending anything.
            assertEquals(-1, client(server).getInputStream().read());
            await(() -> shown.toString(UTF_8).contains("connections has reached the upper limit [5/3]"));

            GameshieldManager.instanceStatus = 0;
            GameshieldManager.lastLimitMessageTime = 0;
            assertEquals("ping", echo(client(server), "ping"));
            // the third refusal is accepted after the second has shown (or not) its message
            for (int i = 0; i < 3; i++) {
                assertEquals(-1, client(server).getInputStream().read());
            }
            // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is
            // the number of occurrences: exactly one message for three refusals.
            assertEquals(1, shown.toString(UTF_8).split("\\[Independent Mode-1]", -1).length - 1);
        } finally {
            System.setOut(console);
        }
    }

    @Test
    void shutsDownWhenItsLastSessionClosesUnlessKeptOpen() throws Exception {
        RelayServer server = relay(settings("primaryPort", port(backend("127.0.0.1")), "keepOpen", "false"));
        Socket client = client(server);
        assertEquals("ping", echo(client, "ping"));
        client.close();
        // serve returns only once serverChannel is null, so a finished loop thread means the relay
        // shut itself down.
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNull(server.serverChannel);
    }

    private static Properties settings(String... pairs) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = RelayMain.class.getResourceAsStream("/relay.properties")) {
            settings.load(in);
        }
        // Port 0 lets the OS pick a free port.
        settings.setProperty("port", "0");
        // Pairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            settings.setProperty(pairs[i], pairs[i + 1]);
        }
        return settings;
    }

    private RelayServer relay(Properties settings) throws Exception {
        RelayServer server = RelayMain.create(settings);
        // serve can't throw a checked exception through Runnable, so an IOException is rethrown
        // unchecked; the thread is a daemon so a loop left running doesn't keep the JVM alive.
        loop = new Thread(() -> {
            try {
                RelayMain.serve(server);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        loop.setDaemon(true);
        loop.start();
        // Shutdown happens in closeAll, so every test stops its relay even when it fails.
        open.add(server::shutdown);
        return server;
    }

    private BackendStub backend(String host) throws Exception {
        BackendStub backend = new BackendStub(host, 0, null);
        open.add(backend::close);
        return backend;
    }

    private ServerSocket silent(String host) throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName(host));
        open.add(socket);
        return socket;
    }

    private Socket client(RelayServer server) throws IOException {
        Socket socket = new Socket();
        // a small window, so that the relay has to queue what the client is slow to read
        socket.setReceiveBufferSize(1 << 16);
        // Uses the actually bound port, because the configured port is 0.
        socket.connect(new InetSocketAddress(server.host, server.serverChannel.socket().getLocalPort()));
        // A read that never gets data fails after five seconds instead of hanging the test.
        socket.setSoTimeout(5000);
        open.add(socket);
        return socket;
    }

    private static String port(BackendStub backend) {
        return String.valueOf(backend.port());
    }

    private static int backendPort(RelayServer server) {
        // Picks the first session whose client side is still open; orElseThrow fails the test when
        // none is open. The remote socket's port is the backend's listening port.
        return server.connections.values().stream().filter(session -> session.localChannel.isOpen())
                .findFirst().orElseThrow().remoteChannel.socket().getPort();
    }

    private static String echo(Socket socket, String text) throws IOException {
        socket.getOutputStream().write(text.getBytes(UTF_8));
        // text.length() equals the byte count only for ASCII text, which is all these tests send.
        return new String(socket.getInputStream().readNBytes(text.length()), UTF_8);
    }

    /** Reads back only once the backend has all, so the relay has to queue what the client does not read yet. */
    private static void assertBulkEcho(Socket socket, BackendStub backend, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the data the same on each run.
        new Random(size).nextBytes(data);
        // The counter accumulates over all connections, so the expected total is taken before
        // writing.
        long received = backend.received.get() + size;
        socket.getOutputStream().write(data);
        await(() -> backend.received.get() == received);
        assertArrayEquals(data, socket.getInputStream().readNBytes(size));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to five seconds, then fails with "timed out".
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(20);
        }
    }
}
