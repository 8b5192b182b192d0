/*
 * Lets the client connection class run over a QUIC stream as well as a TCP channel. It skips
 * cipher setup when the channel is QUIC. It takes the remote address from the parent QUIC
 * connection. On disconnect, it shuts down the attached HermesConnection instead of closing the
 * channel. The connector and pinger mixins attach that HermesConnection through the IConnectable
 * setter, and read the packet size logger through IPacketLogger when they build the stream
 * pipeline.
 */
package com.ixdatec.hermes.mixin;

import com.ixdatec.hermes.network.HermesConnection;
import com.ixdatec.hermes.network.client.IConnectable;
import com.ixdatec.hermes.network.client.IPacketLogger;

import io.netty.channel.Channel;
import io.netty.incubator.codec.quic.QuicChannel;
import io.netty.incubator.codec.quic.QuicStreamChannel;

import java.net.SocketAddress;

import javax.crypto.Cipher;

import net.minecraft.class_2535;
import net.minecraft.class_8762;
import net.minecraft.class_9812;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2535.class)
public abstract class ClientConnectionMixin implements IConnectable, IPacketLogger {
    /**
     * Stays null for ordinary TCP connections, so the disconnect hook below falls through to the
     * normal channel close.
     */
    @Unique
    private @Nullable HermesConnection hermes$connection = null;

    @Inject(method = "setupEncryption", at = @At("HEAD"), cancellable = true)
    private void hermes$setupEncryption(Cipher decryptionCipher, Cipher encryptionCipher, CallbackInfo ci) {
        // Checks both a stream channel and a bare connection channel, because the shadowed channel
        // can be either one; cancelling at HEAD means the given ciphers are never installed on a
        // QUIC channel.
        if (this.field_11651 instanceof QuicStreamChannel || this.field_11651 instanceof QuicChannel) {
            this.field_11647 = true;
            ci.cancel();
        }
    }

    @Redirect(
            method = "channelActive",
            at = @At(
                    value = "INVOKE",
                    target = "Lio/netty/channel/Channel;remoteAddress()Ljava/net/SocketAddress;"
            )
    )
    private SocketAddress hermes$remoteAddress(Channel instance) {
        // Replaces only the remoteAddress call inside channelActive, so a QUIC stream reports the
        // real UDP peer.
        Channel channel = instance;
        if (channel instanceof QuicStreamChannel) {
            // Use the parent QUIC connection for the remote address
            channel = instance.parent();
        }
        // QuicChannel.remoteSocketAddress gives the UDP peer socket address; any other channel
        // keeps the plain remoteAddress result.
        if (channel instanceof QuicChannel quicChannel) {
            return quicChannel.remoteSocketAddress();
        } else {
            return channel.remoteAddress();
        }
    }

    /**
     * Disconnects the hermes connection instead of closing the channel directly, keeping the
     * disconnection info.
     */
    @Inject(
            method = "disconnect(Lnet/minecraft/network/DisconnectionInfo;)V",
            at = @At(value = "INVOKE", target = "Lio/netty/channel/Channel;close()Lio/netty/channel/ChannelFuture;"),
            cancellable = true
    )
    private void hermes$handleDisconnect(class_9812 disconnectionInfo, CallbackInfo ci) {
        // Runs just before Channel.close; cancelling skips that close and the rest of the method,
        // so the stored info in field_52180 is what remains of the normal path.
        if (this.hermes$connection != null) {
            this.hermes$connection.disconnect();
            this.field_52180 = disconnectionInfo;
            ci.cancel();
        }
    }

    @Override
    public @Nullable HermesConnection hermes$connection() {
        return this.hermes$connection;
    }

    @Override
    public void hermes$connection(@Nullable HermesConnection connection) {
        this.hermes$connection = connection;
    }

    /**
     * Exposes the shadowed field so the mixins that build QUIC stream pipelines can pass the same
     * logger to method_48311.
     */
    @Override
    public class_8762 hermes$packetSizeLogger() {
        return this.field_45955;
    }

    @Shadow
    private @Nullable class_9812 field_52180;
    @Shadow
    @Nullable
    class_8762 field_45955;
    @Shadow
    private boolean field_11647;
    @Shadow private Channel field_11651;
}
