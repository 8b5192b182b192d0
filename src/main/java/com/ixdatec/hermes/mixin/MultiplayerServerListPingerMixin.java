/*
 * Redirects server list pinging for addresses tagged UDP over QUIC. One wrapper replaces the
 * factory call that creates a client connection. It builds the connection object directly,
 * attaches a HermesConnection, and wires a bidirectional stream into it. A separate hook at the
 * head of the ping method opens its own QUIC stream, and a status handler there writes the reply
 * into the server info. It then cancels the TCP ping. TCP addresses pass through both hooks
 * unchanged.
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
import com.llamalad7.mixinextras.sugar.Local;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.incubator.codec.quic.QuicStreamType;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2598;
import net.minecraft.class_2926;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_644;
import net.minecraft.class_8676;
import net.minecraft.class_9191;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_644.class)
public abstract class MultiplayerServerListPingerMixin {

    @WrapOperation(
            method = "add",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/network/ClientConnection;connect(Ljava/net/InetSocketAddress;ZLnet/minecraft/util/profiler/MultiValueDebugSampleLogImpl;)Lnet/minecraft/network/ClientConnection;"
            )
    )
    private class_2535 hermes$addServer(
            InetSocketAddress address,
            boolean useEpoll,
            class_9191 packetSizeLog,
            Operation<class_2535> original,
            @Local class_639 serverAddress
    ) throws ExecutionException, InterruptedException {
        IProtocolAware protocolAware = (IProtocolAware) serverAddress;
        if (protocolAware == null || protocolAware.hermes$getProtocol() != ProtocolType.UDP) {
            // The non-UDP path calls the original with false and null rather than the incoming
            // useEpoll and packetSizeLog values.
            return original.call(address, false, null);
        }
        // Sets the property to true for pings; the connect screen mixin only resets it to false
        // when epoll is requested.
        System.setProperty("hermes.disable-native-transport", Boolean.TRUE.toString());

        // Create the client connection directly and attach a QUIC stream to it afterwards
        class_2535 connection = new class_2535(class_2598.field_11942);

        ConnectionFuture connectionFuture = HermesConnection.connect(address, serverAddress);
        HermesConnection hermesConnection = connectionFuture.connection();

        // Set the NCQ connection so that we can shut it down when we disconnect
        ((IConnectable) connection).hermes$connection(hermesConnection);

        // Connect and return like normal
        hermesConnection.openStream(
                QuicStreamType.BIDIRECTIONAL,
                ctx -> {
                    Channel channel = ctx.channel();
                    ChannelPipeline channelPipeline = channel.pipeline().addLast("timeout", new ReadTimeoutHandler(30));
                    class_2535.method_48311(channelPipeline, class_2598.field_11942, false, ((IPacketLogger) connection).hermes$packetSizeLogger());
                    connection.method_53859(channelPipeline);
                }
        );
        return connection;
    }

    @Inject(method = "ping", at = @At("HEAD"), cancellable = true)
    private void hermes$ping(InetSocketAddress socketAddress, class_639 address, class_642 serverInfo, CallbackInfo ci) throws ExecutionException, InterruptedException {
        // Returning without cancelling lets the original ping method run for any address not
        // tagged UDP.
        IProtocolAware protocolAware = (IProtocolAware) address;
        if (protocolAware == null || protocolAware.hermes$getProtocol() != ProtocolType.UDP) {
            return;
        }

        // Unlike the add wrapper, this connection is not attached to any class_2535 through
        // IConnectable.
        ConnectionFuture connectionFuture = HermesConnection.connect(socketAddress, address);
        HermesConnection hermesConnection = connectionFuture.connection();
        hermesConnection.openStream(
                QuicStreamType.BIDIRECTIONAL,
                ctx -> {
                    Channel channel = ctx.channel();
                    // The callback copies the reply into serverInfo: version and label become
                    // text, and player counts feed both the status text and the player list.
                    final class_8676 pinger = new class_8676(address, (protocolVersion, version, label, currentPlayers, maxPlayers) -> {
                        serverInfo.method_55824(class_642.class_9083.field_47883);
                        serverInfo.field_3760 = class_2561.method_43470(version);
                        serverInfo.field_3757 = class_2561.method_43470(label);
                        serverInfo.field_3753 = class_644.method_27647(currentPlayers, maxPlayers);
                        // The player list takes maxPlayers first, then currentPlayers, with an
                        // empty player sample.
                        serverInfo.field_41861 = new class_2926.class_2927(maxPlayers, currentPlayers, List.of());
                    });
                    channel.pipeline().addLast(pinger);
                }
        );
        // Cancelling here stops the original method from starting its TCP ping as well.
        ci.cancel();
    }
}
