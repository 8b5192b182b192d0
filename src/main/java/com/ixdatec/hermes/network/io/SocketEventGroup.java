/*
 * Picks the datagram transport and event loop kind for the UDP socket under QUIC. bestGroup
 * returns one of four prebuilt holders, chosen from system properties and native availability.
 * Callers then call create for a new EventLoopGroup and channelFactory for the matching datagram
 * channel, so both come from the same holder.
 */
package com.ixdatec.hermes.network.io;

import com.ixdatec.hermes.util.concurrent.HermesNettyThreadFactory;

import io.netty.channel.ChannelFactory;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollDatagramChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.kqueue.KQueue;
import io.netty.channel.kqueue.KQueueDatagramChannel;
import io.netty.channel.kqueue.KQueueEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.incubator.channel.uring.IOUring;
import io.netty.incubator.channel.uring.IOUringDatagramChannel;
import io.netty.incubator.channel.uring.IOUringEventLoopGroup;

@FunctionalInterface
public interface SocketEventGroup {
    /**
     * Passing 0 threads makes Netty use its default thread count, and the same holds for each
     * group below.
     */
    SocketEventGroup NIO_EVENT_GROUP = new SocketEventGroupImpl(
            NioDatagramChannel::new,
            () -> new NioEventLoopGroup(0, new HermesNettyThreadFactory("Hermes NIO Thread #%d"))
    );

    SocketEventGroup EPOLL_EVENT_GROUP = new SocketEventGroupImpl(
            EpollDatagramChannel::new,
            () -> new EpollEventLoopGroup(0, new HermesNettyThreadFactory("Hermes Epoll Thread #%d"))
    );

    SocketEventGroup KQUEUE_EVENT_GROUP = new SocketEventGroupImpl(
            KQueueDatagramChannel::new,
            () -> new KQueueEventLoopGroup(0, new HermesNettyThreadFactory("Hermes KQueue Thread #%d"))
    );

    SocketEventGroup IO_URING_EVENT_GROUP = new SocketEventGroupImpl(
            IOUringDatagramChannel::new,
            () -> new IOUringEventLoopGroup(0, new HermesNettyThreadFactory("Hermes io_uring Thread #%d"))
    );

    /**
     * The order is as follows. The disable flag forces NIO; io_uring is used only when its opt-in
     * property is true and it is available; then come epoll, kqueue, and last NIO. For example, on
     * Linux with epoll available and no properties set, this returns EPOLL_EVENT_GROUP.
     */
    static SocketEventGroup bestGroup() {
        if (Boolean.getBoolean("hermes.disable-native-transport")) {
            return NIO_EVENT_GROUP;
        }

        if (Boolean.getBoolean("hermes.enable-experimental-iouring") && IOUring.isAvailable()) {
            return IO_URING_EVENT_GROUP;
        }

        if (Epoll.isAvailable()) {
            return EPOLL_EVENT_GROUP;
        }

        if (KQueue.isAvailable()) {
            return KQUEUE_EVENT_GROUP;
        }

        return NIO_EVENT_GROUP;
    }

    EventLoopGroup create();

    /**
     * Groups written as lambdas have no datagram channel and throw here; SocketEventGroupImpl
     * overrides this.
     */
    default ChannelFactory<? extends DatagramChannel> channelFactory() {
        throw new UnsupportedOperationException("No datagram channel for this socket event group!");
    }
}
