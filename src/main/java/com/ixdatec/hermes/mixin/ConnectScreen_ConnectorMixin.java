/*
 * Redirects the connect call made by the connect screen's background runnable, so that addresses
 * tagged UDP connect over QUIC instead of TCP. The protocol tag comes from ServerAddressMixin and
 * is set by the SRV lookup in RedirectResolverMixin. On the UDP path, the mixin opens a
 * HermesConnection and attaches it to the client connection for later disconnect. It then opens
 * one bidirectional stream, whose initializer builds the usual client pipeline and hands it to the
 * connection. The stream's future is returned in place of the TCP one.
 */
package com.ixdatec.hermes.mixin;

import com.ixdatec.hermes.network.ConnectionFuture;
import com.ixdatec.hermes.network.HermesConnection;
import com.ixdatec.hermes.network.client.IConnectable;
import com.ixdatec.hermes.network.client.IPacketLogger;
import com.ixdatec.hermes.network.client.IProtocolAware;
import com.ixdatec.hermes.network.client.ProtocolType;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.incubator.codec.quic.QuicStreamType;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;

import net.minecraft.class_2535;
import net.minecraft.class_2598;
import net.minecraft.class_639;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.client.gui.screen.multiplayer.ConnectScreen$1")
public abstract class ConnectScreen_ConnectorMixin {

    @Shadow
    @Final
    class_639 field_33737;

    @SuppressWarnings("deprecation")
    @WrapOperation(
            method = "run",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/network/ClientConnection;connect(Ljava/net/InetSocketAddress;ZLnet/minecraft/network/ClientConnection;)Lio/netty/channel/ChannelFuture;"
            )
    )
    private ChannelFuture hermes$connect(InetSocketAddress address, boolean useEpoll, class_2535 connection, Operation<ChannelFuture> original) throws ExecutionException, InterruptedException {
        // The cast works because ServerAddressMixin makes every class_639 implement
        // IProtocolAware; anything not tagged UDP takes the unchanged original call.
        IProtocolAware protocolAware = (IProtocolAware) this.field_33737;
        if (protocolAware == null || protocolAware.hermes$getProtocol() != ProtocolType.UDP) {
            return original.call(address, useEpoll, connection);
        }

        // Get where to connect to and setup to use that
        if (useEpoll) {
            // Allow native transport when the caller uses epoll
            System.setProperty("hermes.disable-native-transport", Boolean.FALSE.toString());
        }
        // When useEpoll is false the property is left untouched, so a true value set earlier by
        // the server list pinger mixin still applies here.
        @NotNull ConnectionFuture connectionFuture = HermesConnection.connect(address, this.field_33737);
        @NotNull HermesConnection hermesConnection = connectionFuture.connection();

        // Set the NCQ connection so that we can shut it down when we disconnect
        ((IConnectable) connection).hermes$connection(hermesConnection);

        // Connect and return like normal
        return hermesConnection.openStream(
                QuicStreamType.BIDIRECTIONAL,
                ctx -> {
                    Channel channel = ctx.channel();
                    // ReadTimeoutHandler counts in seconds, so a stream idle for 30 seconds is
                    // closed; it sits ahead of the handlers added next.
                    ChannelPipeline channelPipeline = channel.pipeline().addLast("timeout", new ReadTimeoutHandler(30));
                    // Uses the connection's own packet size logger from ClientConnectionMixin,
                    // then gives the finished pipeline to the connection.
                    class_2535.method_48311(channelPipeline, class_2598.field_11942, false, ((IPacketLogger) connection).hermes$packetSizeLogger());
                    connection.method_53859(channelPipeline);
                }
        );
    }
}
