package app.proxy;

import java.nio.channels.SocketChannel;

import java9.util.concurrent.CompletableFuture;

import tlschannel.TlsChannel;

/**
 * One client and its backend connection, as the relay pairs them; a redirect session has no
 * client of its own and names the client it works for in redirectFrom.
 */
public class ChannelSession {
    public SocketChannel localChannel;
    public SocketChannel remoteChannel;
    public final RelayServer server;
    public TlsChannel tlsChannel;
    public String token = "";
    public SocketChannel redirectFrom;
    public CompletableFuture<Void> retryTask;

    public ChannelSession(SocketChannel localChannel, SocketChannel remoteChannel, RelayServer server) {
        this.localChannel = localChannel;
        this.remoteChannel = remoteChannel;
        this.server = server;
    }
}
