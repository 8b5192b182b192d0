/*
 * Pairs a datagram channel factory with a supplier of event loop groups, and backs the four
 * constants in SocketEventGroup.
 */
package com.ixdatec.hermes.network.io;

import io.netty.channel.ChannelFactory;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.DatagramChannel;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

final class SocketEventGroupImpl implements SocketEventGroup {
    private final ChannelFactory<? extends DatagramChannel> channelFactory;
    private final Supplier<? extends EventLoopGroup> groupSupplier;

    SocketEventGroupImpl(@NotNull ChannelFactory<? extends DatagramChannel> channelFactory, @NotNull Supplier<? extends EventLoopGroup> groupSupplier) {
        this.channelFactory = channelFactory;
        this.groupSupplier = groupSupplier;
    }

    /**
     * This calls the supplier each time, so every call gives a new group that the caller owns.
     */
    @Override
    public EventLoopGroup create() {
        return this.groupSupplier.get();
    }

    @Override
    public ChannelFactory<? extends DatagramChannel> channelFactory() {
        return this.channelFactory;
    }
}
