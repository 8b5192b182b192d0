/*
 * Sets up a client QUIC connection over a UDP socket and opens streams on it. tryConnect gets an
 * event loop group from SocketEventGroup, binds a datagram channel, adds the QUIC codec from
 * QuicClientBuilder, and then blocks until the QUIC handshake is done. openStream needs that
 * handshake to have succeeded, and it blocks until each stream is created. close0 tears down the
 * shared group, UDP channel and QUIC channel. It runs from disconnect, from a failed connect or
 * stream, and when a stream's input is fully shut down.
 */
package com.ixdatec.hermes.network;

import com.ixdatec.hermes.network.io.SocketEventGroup;
import com.ixdatec.hermes.network.quic.QuicClientBuilder;
import com.ixdatec.hermes.util.exception.HermesConnectionException;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.ChannelInputShutdownReadComplete;
import io.netty.incubator.codec.quic.QuicChannel;
import io.netty.incubator.codec.quic.QuicStreamType;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HermesConnectionImpl implements HermesConnection {
    private static final Logger LOGGER = LogManager.getLogger(HermesConnection.class);

    /**
     * A new group is made on each tryConnect, and close0 shuts it down last.
     */
    @Nullable
    private EventLoopGroup group;
    @Nullable
    private Channel nativeChannel;
    /**
     * This is non-null only after a successful handshake, which openStream checks for.
     */
    @Nullable
    private QuicChannel transportChannel;

    /**
     * HermesConnection.connect calls this; serverAddress is the host used to fetch the trusted
     * certificate. On any failure it closes what was opened and rethrows as
     * HermesConnectionException.
     */
    @NotNull
    ChannelFuture tryConnect(@NotNull InetSocketAddress address, @NotNull String serverAddress) {
        final SocketEventGroup groupHolder = SocketEventGroup.bestGroup();
        this.group = groupHolder.create();

        try {
            // Binding to port 0 lets the OS pick a free local port, and the send and receive
            // buffers are 64 KiB each.
            this.nativeChannel = new Bootstrap()
                    .group(this.group)
                    .channelFactory(groupHolder.channelFactory())
                    .option(ChannelOption.SO_RCVBUF, 65536)
                    .option(ChannelOption.SO_SNDBUF, 65536)
                    .option(ChannelOption.IP_TOS, 46)
                    .handler(new ChannelInboundHandlerAdapter())
                    .bind(0)
                    .syncUninterruptibly().channel(); // Since QUIC requires UDP be used as a transport protocol, we need a UDP channel.

            // Building the codec does the DNS certificate lookup for serverAddress, so a lookup
            // failure shows up here and goes to the catch below.
            this.nativeChannel.pipeline().addLast(QuicClientBuilder.CODEC_BUILDER.apply(serverAddress).build()); // Add the QUIC client codec.

            // This is set only after a successful handshake, and openStream depends on that. It is
            // set here rather than in the listener, which may run after the sync has returned.
            this.transportChannel = QuicChannel.newBootstrap(this.nativeChannel)
                    .streamHandler(new ChannelInboundHandlerAdapter())
                    .remoteAddress(address)
                    .connect()
                    .addListener(future -> {
                        // On failure this logs and frees resources; the sync below then rethrows
                        // the cause, which the catch wraps.
                        if (!future.isSuccess()) {
                            LOGGER.error("Failed to establish QUIC connection", future.cause());
                            this.close0();
                        }
                    })
                    .syncUninterruptibly()
                    .get();
            // The future is already complete, so callers need not wait on it.
            return this.transportChannel.newSucceededFuture();
        } catch (@NotNull final Exception exception) {
            this.close0();
            throw new HermesConnectionException("An error occurred when attempting to open channel!", exception);
        }
    }

    @Override
    public @NotNull ChannelFuture openStream(@NotNull QuicStreamType type, @NotNull Consumer<ChannelHandlerContext> apply) throws ExecutionException, InterruptedException {
        // This rejects calls made before connect, after disconnect, or once the connection is no
        // longer active.
        if (this.transportChannel == null || !this.transportChannel.isActive()) {
            throw new HermesConnectionException("Unable to open stream with no open transport channel!");
        }

        // This blocks until the stream channel exists, then returns an already completed future
        // for that stream.
        return this.transportChannel.createStream(type, new ChannelInboundHandlerAdapter() {
            @Override
            public void channelActive(ChannelHandlerContext ctx) {
                // apply gets the stream context before the active event goes on to later handlers.
                apply.accept(ctx);

                ctx.fireChannelActive();
            }

            @Override
            public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
                // Close the whole connection once the stream's input has been fully shut down
                if (evt == ChannelInputShutdownReadComplete.INSTANCE) {
                    // When one stream's input ends, this closes the transport, every stream on it,
                    // and the event loop group.
                    HermesConnectionImpl.this.close0();
                }
            }
        }).addListener(future -> {
            if (!future.isSuccess()) {
                LOGGER.error("Failed to open QUIC stream", future.cause());
                this.close0();
            }
        }).syncUninterruptibly()
                .get()
                .newSucceededFuture();
    }

    @Override
    public void disconnect() {
        this.close0();
    }

    /**
     * Closes in this order: the QUIC channel, the UDP channel, then the group. The finally still
     * shuts the group down if a close throws, and the open checks skip channels never made or
     * already closed.
     */
    private void close0() {
        try {
            if (this.transportChannel != null && this.transportChannel.isOpen()) {
                // Close immediately as an application close with error code 0 and no reason,
                // without waiting for any open stream channels to finish.
                this.transportChannel.close(true, 0, Unpooled.EMPTY_BUFFER);
            }

            if (this.nativeChannel != null && this.nativeChannel.isOpen()) {
                this.nativeChannel.close();
            }
        } finally {
            if (this.group != null) {
                this.group.shutdownGracefully();
            }
        }
    }
}
