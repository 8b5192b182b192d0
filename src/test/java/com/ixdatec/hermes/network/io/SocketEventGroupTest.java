/*
 * Checks how SocketEventGroup.bestGroup picks a transport from two system properties, and that a
 * group written as a lambda has no channel factory. Both properties are cleared after each test,
 * so no setting leaks into the next one.
 */
package com.ixdatec.hermes.network.io;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.incubator.channel.uring.IOUring;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SocketEventGroupTest {
    @AfterEach
    void clearProperties() {
        System.clearProperty("hermes.disable-native-transport");
        System.clearProperty("hermes.enable-experimental-iouring");
    }

    @Test
    void bestGroupFollowsTheProperties() {
        // Upper-case TRUE still counts, and disabling native transport wins over the io_uring
        // request, giving NIO.
        System.setProperty("hermes.disable-native-transport", "TRUE");
        System.setProperty("hermes.enable-experimental-iouring", "true");
        assertSame(SocketEventGroup.NIO_EVENT_GROUP, SocketEventGroup.bestGroup());
        System.setProperty("hermes.disable-native-transport", "false");
        // With native transport allowed, io_uring is chosen when the platform supports it and
        // epoll otherwise; without the io_uring flag, epoll is expected whatever IOUring reports.
        assertSame(IOUring.isAvailable() ? SocketEventGroup.IO_URING_EVENT_GROUP : SocketEventGroup.EPOLL_EVENT_GROUP, SocketEventGroup.bestGroup());
        System.clearProperty("hermes.enable-experimental-iouring");
        assertSame(SocketEventGroup.EPOLL_EVENT_GROUP, SocketEventGroup.bestGroup());
    }

    @Test
    void lambdaGroupHasNoChannelFactory() {
        // A lambda supplies only the single abstract method, so channelFactory falls back to its
        // default, which throws.
        SocketEventGroup group = NioEventLoopGroup::new;
        assertThrows(UnsupportedOperationException.class, group::channelFactory);
    }
}
