/*
 * Reads relay settings from the file named by the first argument, or from relay.properties on the
 * classpath, then builds one RelayServer and runs its selector loop on the calling thread. create
 * copies the listen address, backend routes, TLS flag and instance name into the server. It then
 * fills GameshieldManager's shared static limits, language, status and backend table, registers
 * the server in GameshieldManager.servers, and only then starts it on a new selector. serve is
 * kept separate from create so a caller can run the loop on a thread of its own.
 */
package app.proxy;

import com.beiguard.gameshield.GameshieldManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Properties;

/** Starts a relay from a properties file (default: relay.properties on the classpath) and runs its selector loop. */
public final class RelayMain {
    private RelayMain() {
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // When the resource is absent, getResourceAsStream yields null and settings.load fails
        // with a NullPointerException, so a relay never starts without settings.
        try (InputStream in = args.length > 0 ? new FileInputStream(args[0]) : RelayMain.class.getResourceAsStream("/relay.properties")) {
            settings.load(in);
        }
        RelayServer server = create(settings);
        System.out.println("relay listening on " + server.host + ":" + server.port);
        serve(server);
    }

    public static RelayServer create(Properties settings) throws Exception {
        RelayServer server = new RelayServer();
        server.host = settings.getProperty("host");
        // port, primaryPort, routeId, instanceId and limit have no defaults: a missing key reaches
        // Integer.parseInt as null and throws NumberFormatException.
        server.port = Integer.parseInt(settings.getProperty("port"));
        server.keepOpen = Boolean.parseBoolean(settings.getProperty("keepOpen", "true"));
        // Backup and spare default to an empty host and port 0.
        server.configure(settings.getProperty("primaryHost"), Integer.parseInt(settings.getProperty("primaryPort")),
                Integer.parseInt(settings.getProperty("routeId")), Integer.parseInt(settings.getProperty("instanceId")),
                Boolean.parseBoolean(settings.getProperty("tls")), settings.getProperty("instanceName"),
                settings.getProperty("backupHost", ""), Integer.parseInt(settings.getProperty("backupPort", "0")),
                settings.getProperty("spareHost", ""), Integer.parseInt(settings.getProperty("sparePort", "0")));
        GameshieldManager.limitMode = Integer.parseInt(settings.getProperty("limitMode", "1"));
        GameshieldManager.connectionLimit = Integer.parseInt(settings.getProperty("limit"));
        // Keyed by the configured instance name, so instance demo with limit.demo=1 gets a mode-4
        // limit of 1; other names fall back to connectionLimit through instanceLimit.
        String instanceLimit = settings.getProperty("limit." + server.instanceName);
        if (instanceLimit != null) {
            GameshieldManager.instanceLimits.put(server.instanceName, Integer.parseInt(instanceLimit));
        }
        GameshieldManager.language = Integer.parseInt(settings.getProperty("language", "1"));
        GameshieldManager.instanceStatus = Integer.parseInt(settings.getProperty("status", "0"));
        GameshieldManager.statusLimit = settings.getProperty("statusLimit", "");
        // The order primary, backup, spare fixes the index of each host's score in healthScores,
        // so index 0 is always the primary.
        GameshieldManager.backendHosts = new String[] {server.primaryHost, server.backupHost, server.spareHost};
        // Every call replaces the scores with zeros, so scores set before create are lost.
        GameshieldManager.healthScores = new int[3];
        // Registered before start, so recountSessions and routeSessions already include this
        // relay.
        GameshieldManager.servers.add(server);
        server.start(Selector.open());
        return server;
    }

    /** Selects and dispatches until the relay shuts down; the timeout lets registrations made by retry tasks take effect. */
    public static void serve(RelayServer server) throws IOException {
        // Exits only once serverChannel becomes null.
        while (server.serverChannel != null) {
            server.selector.select(100);
            Iterator<SelectionKey> keys = server.selector.selectedKeys().iterator();
            while (keys.hasNext()) {
                SelectionKey key = keys.next();
                // The selector never empties its selected-key set by itself, so a key left in it
                // would be dispatched again after the next select.
                keys.remove();
                server.dispatch(key);
            }
        }
    }
}
