package com.beiguard.gameshield;

import app.proxy.RelayServer;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/** State and rules shared by all relays of this process: limits, backend scores, traffic and events. */
public final class GameshieldManager {
    /** Set once a client has been accepted; cleared when a route's last session closes. */
    public static final AtomicBoolean clientAccepted = new AtomicBoolean(false);
    /** Traffic counter. */
    public static final AtomicLong traffic = new AtomicLong(0);
    /** The running relays; the start registers each. */
    public static final List<RelayServer> servers = new CopyOnWriteArrayList<>();
    /** Time of the last limit message shown. */
    public static long lastLimitMessageTime;
    /** Limit mode: 2 partial, 3 rule, 4 independent (per instance), anything else global. */
    public static int limitMode = 1;
    /** Connection limit of every mode but 4. */
    public static int connectionLimit;
    /** Per-instance limits of mode 4, by instance name. */
    public static final Map<String, Integer> instanceLimits = new HashMap<>();
    /** Message language: 2 traditional Chinese, 3 English, else simplified Chinese. */
    public static int language;
    /** Status of the protection instance: 208 device limit, 209 connection limit, with statusLimit "current|limit". */
    public static int instanceStatus;
    public static String statusLimit = "";
    /** Known backend addresses and their health scores (lower is better; 200 blocked). */
    public static String[] backendHosts = new String[0];
    public static int[] healthScores = new int[0];
    private static volatile int activeSessionCount;

    private GameshieldManager() {
    }

    /** Recounts the active sessions of all relays. */
    public static void recountSessions() {
        int count = 0;
        for (RelayServer server : servers) {
            count += server.countActiveSessions();
        }
        activeSessionCount = count;
    }

    /** The active sessions of all relays at the last recount. */
    public static int activeSessions() {
        return activeSessionCount;
    }

    /** Active sessions on one route. */
    public static int routeSessions(int routeId) {
        int count = 0;
        for (RelayServer server : servers) {
            if (server.routeId == routeId) {
                count += server.countActiveSessions();
            }
        }
        return count;
    }

    /** Reports an event: "connect" on the first open session, "disconnect" after the last. */
    public static void reportEvent(String event) {
        System.out.println("event: " + event);
    }

    /** The signature of a handshake text: its SHA-256 digest in hex. */
    public static String sign(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether an instance with count active sessions may take one more. */
    public static boolean canAccept(String name, int count) {
        return count < (limitMode == 4 ? instanceLimit(name) : connectionLimit);
    }

    /** The limit of one instance in mode 4. */
    public static int instanceLimit(String name) {
        return instanceLimits.getOrDefault(name, connectionLimit);
    }

    /** What to do when a route's last session closes: no client is held any more. */
    public static void releaseClient() {
        clientAccepted.set(false);
    }

    /** Health score of a host; an unknown host scores 0. */
    public static int healthScore(String host) {
        for (int i = 0; i < backendHosts.length; i++) {
            if (backendHosts[i].equals(host)) {
                return healthScores[i];
            }
        }
        return 0;
    }

    public static String[] split(String value, char separator) {
        return value.split(Pattern.quote(String.valueOf(separator)));
    }

    /** Where messages to the user go: this is no GUI program, so the console. */
    public static PrintStream messageTarget() {
        return System.out;
    }

    /** Shows a message to the user on target. */
    public static void showMessage(PrintStream target, String message, boolean longDuration) {
        target.println(message);
    }
}
