package com.ixdatec.hermes.network;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.incubator.codec.quic.QuicStreamType;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import net.minecraft.class_639;

import org.jetbrains.annotations.NotNull;

/**
 * A general interface for opening and closing connections with the server.
 *
 * This is necessary because the transition to QUIC means that there can now be multiple streams over the same channel.
 * Thus, we need a way to open and close multiple connections that can easily be exchanged out.
 */
public interface HermesConnection {

    /**
     * Attempts to connect with the given {@code serverAddress}.
     *
     * @param address The address of the server.
     * @param serverAddress The server address, whose host names the certificate record.
     *
     * @return A {@link ConnectionFuture}.
     *
     * @see #disconnect()
     */
    @NotNull
    static ConnectionFuture connect(@NotNull InetSocketAddress address, @NotNull class_639 serverAddress) {
        // Each call builds a new HermesConnectionImpl, so no connection state is shared between
        // calls.
        HermesConnectionImpl connection = new HermesConnectionImpl();

        // This blocks until the QUIC handshake is done. The host of serverAddress names the DNS
        // record that supplies the trusted certificate. A failure throws HermesConnectionException
        // rather than returning a failed future.
        return new ConnectionFuture(connection, connection.tryConnect(address, serverAddress.method_2952()));
    }

    /**
     * Opens a QUIC stream with the parent {@link io.netty.incubator.codec.quic.QuicChannel}.
     *
     * @param type The stream type.
     * @param apply A consumer to apply the stream channel handler context to
     *
     * @return A {@link ChannelFuture}
     *
     * @see #disconnect()
     */
    @NotNull
    ChannelFuture openStream(@NotNull QuicStreamType type, @NotNull Consumer<ChannelHandlerContext> apply) throws ExecutionException, InterruptedException;

    /**
     * Disconnects from the underlying streams and close the channels.
     *
     * @see #openStream(QuicStreamType, Consumer)
     */
    void disconnect();
}
