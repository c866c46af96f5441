package app.proxy;

import com.beiguard.gameshield.GameshieldManager;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import java9.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;

import tlschannel.ClientTlsChannel;
import tlschannel.NeedsReadException;
import tlschannel.NeedsWriteException;
import tlschannel.TlsChannel;

public class RelayServer {
    public String host;
    public int port;
    public String primaryHost;
    public int primaryPort;
    public String backupHost = "";
    public int backupPort;
    public String spareHost = "";
    public int sparePort;
    public Selector selector;
    public ServerSocketChannel serverChannel;
    public final Map<SocketChannel, ChannelSession> connections = new ConcurrentHashMap<>();
    public final AtomicInteger lastErrorCode = new AtomicInteger(0);
    public final AtomicLong lastActivityTime = new AtomicLong(0);
    public final AtomicInteger acceptCount = new AtomicInteger(0);
    public final AtomicLong startTime = new AtomicLong(0);
    public final AtomicInteger pendingCount = new AtomicInteger(0);
    public final Map<SocketChannel, ByteBuffer> pendingWrites = new ConcurrentHashMap<>();
    public boolean keepOpen = true;
    public int routeId = -1;
    public boolean tlsEnabled = false;
    public int instanceId = 0;
    public String instanceName = "";
    public int rotation = 0;

    // RC4 stream cipher: returns a copy of data encrypted/decrypted with key
    public static byte[] rc4Crypt(byte[] key, byte[] data) {
        int length = key.length;
        byte[] state = new byte[256];
        for (int i = 0; i < 256; i++) {
            state[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (((state[i] + j) & 255) + key[i % length]) & 255;
            byte swap = state[i];
            state[i] = state[j];
            state[j] = swap;
        }
        byte[] result = data.clone();
        int x = 0;
        int y = 0;
        for (int i = 0; i < result.length; i++) {
            x = (x + 1) & 255;
            y = (state[x] + y) & 255;
            byte swap = state[x];
            state[x] = state[y];
            state[y] = swap;
            result[i] = (byte) (result[i] ^ state[(state[x] + state[y]) & 255]);
        }
        return result;
    }

    public void dispatch(SelectionKey selectionKey) {
        try {
            if (selectionKey.isValid()) {
                if (selectionKey.isAcceptable()) {
                    GameshieldManager.clientAccepted.set(true);
                    acceptClient((ServerSocketChannel) selectionKey.channel());
                } else if (selectionKey.isConnectable()) {
                    onConnected((ChannelSession) selectionKey.attachment());
                } else if (selectionKey.isReadable()) {
                    // TLS hands back one record per read; what it has already taken off the socket raises no new read event
                    while (handleRead(selectionKey)) {
                    }
                } else if (selectionKey.isWritable()) {
                    flushPending(selectionKey, (SocketChannel) selectionKey.channel());
                }
            }
        } catch (Exception e) {
            recordError(100);
        }
    }

    // Opens a second backend connection for the session; it takes over once its handshake completes
    public final void redirectConnection(ChannelSession channelSession, String targetHost, int targetPort) {
        if (channelSession != null && !isNullOrEmpty(targetHost) && (isNullOrEmpty(channelSession.token) || !channelSession.remoteChannel.isConnected())) {
            SocketChannel newChannel = null;
            try {
                newChannel = SocketChannel.open();
                newChannel.configureBlocking(false);
                ChannelSession redirectSession = new ChannelSession(null, newChannel, this);
                redirectSession.redirectFrom = channelSession.localChannel;
                if (newChannel.connect(new InetSocketAddress(targetHost, targetPort))) {
                    onConnected(redirectSession);
                } else {
                    addInterest(newChannel, SelectionKey.OP_CONNECT, redirectSession);
                }
            } catch (Exception e) {
                recordError(101);
                closeChannel(newChannel);
            }
        }
    }

    public final void onConnected(ChannelSession channelSession) {
        recordError(0);
        SocketChannel localChannel = channelSession.localChannel;
        SocketChannel remoteChannel = channelSession.remoteChannel;
        try {
            if (remoteChannel.finishConnect()) {
                channelSession.tlsChannel = null;
                channelSession.token = "";
                if (this.tlsEnabled) {
                    SSLContext context = SslContextProvider.getContext();
                    if (context != null) {
                        channelSession.tlsChannel = ClientTlsChannel.newBuilder(remoteChannel, context).build();
                    }
                }
                addInterest(remoteChannel, SelectionKey.OP_READ | SelectionKey.OP_WRITE, channelSession);
                GameshieldManager.traffic.addAndGet(120L);
                GameshieldManager.recountSessions();
                if (GameshieldManager.activeSessions() == 1) {
                    GameshieldManager.reportEvent("connect");
                }
                return;
            }
            markBlocked(remoteChannel.socket().getInetAddress().getHostAddress());
            closeChannel(localChannel);
            closeChannel(remoteChannel);
            closeTlsChannel(channelSession.tlsChannel);
        } catch (Exception e) {
            recordError(101);
            markBlocked(remoteChannel.socket().getInetAddress().getHostAddress());
            closeChannel(localChannel);
            closeChannel(remoteChannel);
            closeTlsChannel(channelSession.tlsChannel);
        }
    }

    // Returns whether a TLS data read may have left more records to read
    public final boolean handleRead(SelectionKey selectionKey) {
        boolean readAgain = false;
        SocketChannel source;
        SocketChannel target;
        SocketChannel channel = (SocketChannel) selectionKey.channel();
        ChannelSession channelSession = (ChannelSession) selectionKey.attachment();
        boolean fromLocal = Objects.equals(channel, channelSession.localChannel);
        if (fromLocal) {
            source = channelSession.localChannel;
        } else {
            source = channelSession.remoteChannel;
        }
        if (fromLocal) {
            target = channelSession.remoteChannel;
        } else {
            target = channelSession.localChannel;
        }
        TlsChannel tlsChannel = channelSession.tlsChannel;
        recordError(0);
        ByteBuffer buffer = ByteBuffer.allocate(16384);
        try {
            int read = (!fromLocal && tlsChannel != null && !channelSession.token.isEmpty()) ? tlsChannel.read(buffer) : source.read(buffer);
            if (read > 0) {
                buffer.flip();
                if (!fromLocal && channelSession.token.isEmpty()) {
                    // First packet from the backend carries the encrypted session token; answer with the signed instance id
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data);
                    Codec.init();
                    channelSession.token = new String(rc4Crypt("RC4_KEY_PLACEHOLDER".getBytes(Codec.charset), data), Codec.charset).replace("\u0000", "");
                    ByteBuffer reply = ByteBuffer.wrap((instanceId + "|" + GameshieldManager.sign(instanceId + channelSession.token + "HANDSHAKE_SALT_PLACEHOLDER")).getBytes(Codec.charset));
                    recordError(0);
                    while (reply.hasRemaining() && source != null) {
                        if (source.write(reply) == 0) {
                            queueWrite(source, reply, channelSession);
                            break;
                        }
                    }
                    if (tlsChannel != null) {
                        Thread.sleep(3L);
                        long deadline = System.currentTimeMillis() + 2000;
                        boolean handshakeDone = false;
                        while (!handshakeDone) {
                            if (System.currentTimeMillis() < deadline) {
                                try {
                                    tlsChannel.handshake();
                                    handshakeDone = true;
                                } catch (NeedsReadException e) {
                                    recordError(102);
                                    addInterest(source, SelectionKey.OP_READ, channelSession);
                                } catch (NeedsWriteException e) {
                                    recordError(103);
                                    addInterest(source, SelectionKey.OP_WRITE, channelSession);
                                }
                            } else {
                                throw new SocketTimeoutException("TLS Handshake Timed Out");
                            }
                        }
                    }
                    Thread.sleep(3L);
                    if (channelSession.redirectFrom != null) {
                        // A redirected connection finished: swap its backend into the original session
                        ChannelSession sessionForMainChannel;
                        if (connections.containsKey(channelSession.redirectFrom)) {
                            sessionForMainChannel = this.connections.get(channelSession.redirectFrom);
                        } else {
                            sessionForMainChannel = null;
                        }
                        if (sessionForMainChannel != null && sessionForMainChannel.retryTask != null) {
                            sessionForMainChannel.retryTask.cancel(true);
                            sessionForMainChannel.retryTask = null;
                            SocketChannel oldRemote = sessionForMainChannel.remoteChannel;
                            TlsChannel oldTls = sessionForMainChannel.tlsChannel;
                            String oldToken = sessionForMainChannel.token;
                            sessionForMainChannel.remoteChannel = channelSession.remoteChannel;
                            sessionForMainChannel.tlsChannel = channelSession.tlsChannel;
                            sessionForMainChannel.token = channelSession.token;
                            channelSession.localChannel = null;
                            channelSession.remoteChannel = oldRemote;
                            channelSession.tlsChannel = oldTls;
                            channelSession.token = oldToken;
                            sessionForMainChannel.remoteChannel.register(this.selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, sessionForMainChannel);
                            sessionForMainChannel.localChannel.register(this.selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, sessionForMainChannel);
                            closeChannel(oldRemote);
                            closeTlsChannel(oldTls);
                        } else {
                            closeChannel(channelSession.remoteChannel);
                            closeTlsChannel(channelSession.tlsChannel);
                        }
                    } else {
                        if (channelSession.retryTask != null) {
                            channelSession.retryTask.cancel(true);
                            channelSession.retryTask = null;
                        }
                        target.register(this.selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, channelSession);
                    }
                } else {
                    recordError(0);
                    if (!fromLocal || tlsChannel == null) {
                        while (buffer.hasRemaining() && target != null) {
                            if (this.pendingWrites.containsKey(target) || target.write(buffer) == 0) {
                                queueWrite(target, buffer, channelSession);
                                break;
                            }
                        }
                    } else {
                        while (buffer.hasRemaining()) {
                            if (this.pendingWrites.containsKey(target) || tlsChannel.write(buffer) == 0) {
                                queueWrite(target, buffer, channelSession);
                                break;
                            }
                        }
                    }
                    GameshieldManager.traffic.addAndGet(read + 40);
                    readAgain = !fromLocal && tlsChannel != null;
                }
                buffer.compact();
            } else if (read == -1) {
                closeSession(selectionKey, source);
            }
        } catch (Exception e) {
            recordError(104);
            if (e instanceof NeedsReadException) {
                addInterest(source, SelectionKey.OP_READ, channelSession);
            } else if (e instanceof NeedsWriteException) {
                if (fromLocal) {
                    // TLS took only part of what was read: the rest waits for flushPending
                    queueWrite(target, buffer, channelSession);
                } else {
                    addInterest(target, SelectionKey.OP_WRITE, channelSession);
                }
            } else {
                closeSession(selectionKey, source);
            }
        }
        return readAgain;
    }

    public final synchronized void acceptClient(ServerSocketChannel serverSocketChannel) throws Exception {
        String message;
        ChannelSession sessionForMainChannel;
        recordError(0);
        SocketChannel client = serverSocketChannel.accept();
        boolean limitReached = true;
        if (client == null) {
            return;
        }
        if (!GameshieldManager.canAccept(this.instanceName, countActiveSessions())) {
            closeChannel(client);
            String name = this.instanceName;
            int localPort = this.port;
            if (System.currentTimeMillis() - GameshieldManager.lastLimitMessageTime > 10000) {
                GameshieldManager.lastLimitMessageTime = System.currentTimeMillis();
                int instanceLimit = GameshieldManager.limitMode == 4 ? GameshieldManager.instanceLimit(name) : GameshieldManager.connectionLimit;
                int mode = GameshieldManager.limitMode;
                if (mode == 2) {
                    String localized = "当前实例连接限制为【局部模式-" + instanceLimit + "】，您当前【" + name + "】连接数已达上限，请稍后重试。";
                    int language = GameshieldManager.language;
                    if (language == 2) {
                        localized = "當前實例連接限製為【局部模式-" + instanceLimit + "】，您當前【" + name + "】連接數已達上限，請稍後重試。";
                    } else if (language == 3) {
                        localized = "The current instance connection limit is [Partial Mode-" + instanceLimit + "]. Your current number of [" + name + "] connections has reached the upper limit. Please try again later.";
                    }
                    message = localized;
                } else if (mode == 3) {
                    String localized = "当前实例连接限制为【规则模式-" + instanceLimit + "】，您当前【" + name + ":" + localPort + "】连接数已达上限，请稍后重试。";
                    int language = GameshieldManager.language;
                    if (language == 2) {
                        localized = "當前實例連接限製為【規則模式-" + instanceLimit + "】，您當前【" + name + ":" + localPort + "】連接數已達上限，請稍後重試。";
                    } else if (language == 3) {
                        localized = "The current instance connection limit is [Rule Mode-" + instanceLimit + "]. Your current number of [" + name + ":" + localPort + "] connections has reached the upper limit. Please try again later.";
                    }
                    message = localized;
                } else if (mode == 4) {
                    String localized = "当前实例连接限制为【独立模式-" + instanceLimit + "】，您当前【" + name + "】连接数已达上限，请稍后重试。";
                    int language = GameshieldManager.language;
                    if (language == 2) {
                        localized = "當前實例連接限製為【獨立模式-" + instanceLimit + "】，您當前【" + name + "】連接數已達上限，請稍後重試。";
                    } else if (language == 3) {
                        localized = "The current instance connection limit is [Independent Mode-" + instanceLimit + "]. Your current number of [" + name + "] connections has reached the upper limit. Please try again later.";
                    }
                    message = localized;
                } else {
                    String localized = "当前实例连接限制为【全局模式-" + instanceLimit + "】，您当前连接数已达上限，请稍后重试。";
                    int language = GameshieldManager.language;
                    if (language == 2) {
                        localized = "當前實例連接限製為【全局模式-" + instanceLimit + "】，您當前連接數已達上限，請稍後重試。";
                    } else if (language == 3) {
                        localized = "The current instance connection limit is [Global Mode-" + instanceLimit + "]. Your current number of connections has reached the upper limit. Please try again later.";
                    }
                    message = localized;
                }
                GameshieldManager.showMessage(GameshieldManager.messageTarget(), message, false);
                return;
            }
            return;
        }
        if (GameshieldManager.instanceStatus != 208 && GameshieldManager.instanceStatus != 209) {
            limitReached = false;
        } else if (isNullOrEmpty(GameshieldManager.statusLimit)) {
            limitReached = false;
        } else {
            String[] splitLimit = GameshieldManager.split(GameshieldManager.statusLimit, '|');
            limitReached = splitLimit.length >= 2 && Integer.parseInt(splitLimit[0]) > Integer.parseInt(splitLimit[1]);
        }
        if (limitReached) {
            closeChannel(client);
            if ((GameshieldManager.instanceStatus == 208 || GameshieldManager.instanceStatus == 209) && !isNullOrEmpty(GameshieldManager.statusLimit)) {
                String[] splitLimit = GameshieldManager.split(GameshieldManager.statusLimit, '|');
                if (splitLimit.length >= 2) {
                    int currentValue = Integer.parseInt(splitLimit[0]);
                    int limitValue = Integer.parseInt(splitLimit[1]);
                    if (System.currentTimeMillis() - GameshieldManager.lastLimitMessageTime > 10000) {
                        GameshieldManager.lastLimitMessageTime = System.currentTimeMillis();
                        if (GameshieldManager.instanceStatus == 208) {
                            String deviceMessage = "当前防护实例设备数已达上限[" + currentValue + "/" + limitValue + "]，请联系管理员，错误码 1007";
                            int language = GameshieldManager.language;
                            if (language == 2) {
                                deviceMessage = "當前防護實例設備數已達上限[" + currentValue + "/" + limitValue + "]，請聯系管理員，錯誤碼 1007";
                            } else if (language == 3) {
                                deviceMessage = "The current number of protection instance devices has reached the upper limit [" + currentValue + "/" + limitValue + "]. Please contact the administrator. Error code 1007";
                            }
                            GameshieldManager.showMessage(GameshieldManager.messageTarget(), deviceMessage, false);
                            return;
                        } else if (GameshieldManager.instanceStatus == 209) {
                            String connectionMessage = "当前防护实例连接数已达上限[" + currentValue + "/" + limitValue + "]，请联系管理员，错误码 1006";
                            int language = GameshieldManager.language;
                            if (language == 2) {
                                connectionMessage = "當前防護實例連接數已達上限[" + currentValue + "/" + limitValue + "]，請聯系管理員，錯誤碼 1006";
                            } else if (language == 3) {
                                connectionMessage = "The current number of protection instance connections has reached the upper limit [" + currentValue + "/" + limitValue + "]. Please contact the administrator. Error code 1006";
                            }
                            GameshieldManager.showMessage(GameshieldManager.messageTarget(), connectionMessage, false);
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            return;
        }
        client.configureBlocking(false);
        SocketChannel socketChannel = null;
        if (this.connections.containsKey(client)) {
            sessionForMainChannel = this.connections.get(client);
        } else {
            sessionForMainChannel = null;
        }
        if (sessionForMainChannel == null) {
            socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(false);
            sessionForMainChannel = new ChannelSession(client, socketChannel, this);
            this.connections.put(client, sessionForMainChannel);
        } else {
            socketChannel = sessionForMainChannel.remoteChannel;
        }
        sessionForMainChannel.redirectFrom = null;
        int chosenRoute = selectRoute();
        if (chosenRoute >= 2 && new Random().nextInt(5) < 3) {
            chosenRoute = selectRoute();
        }
        if (socketChannel.connect(new InetSocketAddress(hostAt(chosenRoute), portAt(chosenRoute)))) {
            onConnected(sessionForMainChannel);
        } else {
            addInterest(socketChannel, SelectionKey.OP_CONNECT, sessionForMainChannel);
        }
        if (!isNullOrEmpty(this.backupHost) || !isNullOrEmpty(this.spareHost)) {
            CompletableFuture<Void> retryTask = sessionForMainChannel.retryTask;
            if (retryTask != null) {
                retryTask.cancel(true);
            }
            int route = chosenRoute;
            ChannelSession session = sessionForMainChannel;
            // Try the other backends in turn in case the chosen one does not answer
            sessionForMainChannel.retryTask = CompletableFuture.supplyAsync(() -> retryConnect(route, session)).thenRun(() -> {
                try {
                    TimeUnit.MILLISECONDS.sleep(500L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }).thenRun(() -> {
                fallbackConnect(route, session);
            });
        }
    }

    private Object retryConnect(int route, ChannelSession channelSession) {
        try {
            TimeUnit.MILLISECONDS.sleep(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int next = (route + 1) % 3;
        redirectConnection(channelSession, hostAt(next), portAt(next));
        return null;
    }

    private void fallbackConnect(int route, ChannelSession channelSession) {
        int next = (route + 2) % 3;
        redirectConnection(channelSession, hostAt(next), portAt(next));
    }

    public final void closeSession(SelectionKey selectionKey, SocketChannel socketChannel) {
        selectionKey.cancel();
        ChannelSession channelSession = (ChannelSession) selectionKey.attachment();
        if (channelSession == null) {
            closeChannel(socketChannel);
            return;
        }
        SocketChannel localChannel = channelSession.localChannel;
        SocketChannel remoteChannel = channelSession.remoteChannel;
        TlsChannel tlsChannel = channelSession.tlsChannel;
        if (localChannel != null && remoteChannel != null) {
            closeChannel(localChannel);
            closeChannel(remoteChannel);
            closeTlsChannel(tlsChannel);
            if (this.connections.containsKey(localChannel)) {
                GameshieldManager.traffic.addAndGet(160L);
            }
            this.connections.remove(localChannel);
            GameshieldManager.recountSessions();
            if (countActiveSessions() == 0) {
                if (GameshieldManager.routeSessions(this.routeId) == 0) {
                    GameshieldManager.releaseClient();
                }
                if (GameshieldManager.activeSessions() == 0) {
                    GameshieldManager.reportEvent("disconnect");
                }
                if (!this.keepOpen) {
                    shutdown();
                    return;
                }
                return;
            }
            return;
        }
        closeChannel(socketChannel);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public void start(Selector selector) throws Exception {
        recordError(0);
        this.acceptCount.set(0);
        this.pendingCount.set(0);
        this.startTime.set(System.currentTimeMillis());
        this.selector = selector;
        this.serverChannel = ServerSocketChannel.open();
        this.serverChannel.socket().bind(new InetSocketAddress(this.host, this.port));
        this.serverChannel.configureBlocking(false);
        this.serverChannel.register(this.selector, SelectionKey.OP_ACCEPT, this);
        this.rotation = new Random().nextInt(10);
    }

    public void configure(String primaryHost, int primaryPort, int routeId, int instanceId, boolean tlsEnabled, String instanceName, String backupHost, int backupPort, String spareHost, int sparePort) {
        this.primaryHost = primaryHost;
        this.primaryPort = primaryPort;
        this.backupHost = backupHost;
        this.backupPort = backupPort;
        this.spareHost = spareHost;
        this.sparePort = sparePort;
        this.routeId = routeId;
        this.instanceId = instanceId;
        this.tlsEnabled = tlsEnabled;
        this.instanceName = instanceName;
    }

    public int countActiveSessions() {
        int i = 0;
        for (ChannelSession channelSession : this.connections.values()) {
            SocketChannel localChannel = channelSession.localChannel;
            SocketChannel remoteChannel = channelSession.remoteChannel;
            if (localChannel != null && localChannel.isConnected() && remoteChannel != null && remoteChannel.isConnected()) {
                i++;
            }
        }
        return i;
    }

    public final String hostAt(int route) {
        return route == 1 ? this.backupHost : route == 2 ? this.spareHost : this.primaryHost;
    }

    public final void addInterest(SocketChannel socketChannel, int ops, ChannelSession channelSession) {
        if (socketChannel != null) {
            try {
                SelectionKey key = socketChannel.keyFor(this.selector);
                if (key != null) {
                    key.interestOps(key.interestOps() | ops);
                } else {
                    socketChannel.register(this.selector, ops, channelSession);
                }
            } catch (Exception e) {
            }
        }
    }

    public final int portAt(int route) {
        return route == 1 ? this.backupPort : route == 2 ? this.sparePort : this.primaryPort;
    }

    public final void queueWrite(SocketChannel socketChannel, ByteBuffer byteBuffer, ChannelSession channelSession) {
        ByteBuffer queued = this.pendingWrites.get(socketChannel);
        if (queued == null || queued.capacity() - queued.limit() < byteBuffer.remaining()) {
            // Bytes queued earlier stay ahead of these; the room doubles so that appending stays cheap
            ByteBuffer pending = queued;
            queued = ByteBuffer.allocate(2 * ((pending == null ? 0 : pending.remaining()) + byteBuffer.remaining()));
            if (pending != null) {
                queued.put(pending);
            }
            queued.flip();
        }
        int position = queued.position();
        queued.position(queued.limit()).limit(queued.capacity());
        queued.put(byteBuffer).flip().position(position);
        this.pendingWrites.put(socketChannel, queued);
        addInterest(socketChannel, SelectionKey.OP_WRITE, channelSession);
    }

    public final void markBlocked(String address) {
        for (int i = 0; i < GameshieldManager.backendHosts.length; i++) {
            if (address.equals(GameshieldManager.backendHosts[i])) {
                GameshieldManager.healthScores[i] = 200;
                return;
            }
        }
    }

    public final void closeChannel(SocketChannel socketChannel) {
        if (socketChannel != null) {
            synchronized (this) {
                try {
                    for (SelectionKey selectionKey : this.selector.keys()) {
                        if (selectionKey.channel().equals(socketChannel)) {
                            selectionKey.cancel();
                        }
                    }
                    socketChannel.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public final void closeTlsChannel(TlsChannel tlsChannel) {
        if (tlsChannel != null) {
            synchronized (this) {
                try {
                    tlsChannel.close();
                } catch (Exception e) {
                }
            }
        }
    }

    // Chooses a backend (0 primary, 1 backup, 2 spare): rotates among those scoring below 50, else picks by score
    public final int selectRoute() {
        if (!isNullOrEmpty(this.spareHost)) {
            int primaryScore = GameshieldManager.healthScore(this.primaryHost);
            int backupScore = GameshieldManager.healthScore(this.backupHost);
            int spareScore = GameshieldManager.healthScore(this.spareHost);
            if (primaryScore >= 50 || backupScore >= 50 || spareScore >= 50) {
                if (primaryScore >= 50 || backupScore >= 50) {
                    if (primaryScore >= 50 || spareScore >= 50) {
                        if (backupScore >= 50 || spareScore >= 50) {
                            return primaryScore > backupScore ? backupScore > spareScore ? 2 : 1 : primaryScore > spareScore ? 2 : 0;
                        }
                        return ((++this.rotation) % 2) + 1;
                    }
                    return ((++this.rotation) % 2 != 1) ? 0 : 2;
                }
                return ((++this.rotation) % 2 != 1) ? 0 : 1;
            }
            int i = (++this.rotation) % 3;
            if (i == 1) {
                return 1;
            }
            return i == 2 ? 2 : 0;
        } else if (isNullOrEmpty(this.backupHost)) {
            return 0;
        } else {
            int primaryScore = GameshieldManager.healthScore(this.primaryHost);
            int backupScore = GameshieldManager.healthScore(this.backupHost);
            if (primaryScore >= 50 || backupScore >= 50) {
                return primaryScore > backupScore ? 1 : 0;
            }
            return ((++this.rotation) % 2 != 1) ? 0 : 1;
        }
    }

    public final void flushPending(SelectionKey selectionKey, SocketChannel socketChannel) {
        try {
            ByteBuffer byteBuffer = this.pendingWrites.get(socketChannel);
            if (byteBuffer != null) {
                ChannelSession channelSession = (ChannelSession) selectionKey.attachment();
                TlsChannel tlsChannel = channelSession.tlsChannel;
                boolean isLocal = socketChannel.equals(channelSession.localChannel);
                recordError(0);
                if (!isLocal && tlsChannel != null) {
                    while (byteBuffer.hasRemaining() && tlsChannel.write(byteBuffer) != 0) {
                    }
                } else {
                    while (byteBuffer.hasRemaining() && socketChannel.write(byteBuffer) != 0) {
                    }
                }
                if (!byteBuffer.hasRemaining()) {
                    this.pendingWrites.remove(socketChannel);
                }
            }
            if (byteBuffer == null || !byteBuffer.hasRemaining()) {
                selectionKey.interestOps(selectionKey.interestOps() & ~SelectionKey.OP_WRITE);
            }
        } catch (NeedsWriteException e) {
            // TLS could not send all yet: the rest stays queued for the next write event
        } catch (Exception e) {
            recordError(105);
            closeSession(selectionKey, socketChannel);
        }
    }

    public void shutdown() {
        try {
            recordError(0);
            if (this.serverChannel != null) {
                this.serverChannel.close();
                this.serverChannel = null;
            }
            for (ChannelSession channelSession : this.connections.values()) {
                if (channelSession != null) {
                    closeChannel(channelSession.localChannel);
                    closeChannel(channelSession.remoteChannel);
                    closeTlsChannel(channelSession.tlsChannel);
                }
            }
            this.connections.clear();
            this.rotation = 0;
        } catch (Exception e) {
            recordError(106);
        }
    }

    public void recordError(int code) {
        this.lastErrorCode.set(code);
        this.lastActivityTime.set(System.currentTimeMillis());
    }
}
