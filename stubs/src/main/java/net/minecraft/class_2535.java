// Stand-in for the game's client connection (see README): one packet a line of text.
package net.minecraft;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

public class class_2535 extends SimpleChannelInboundHandler<String> {
    private final CountDownLatch active = new CountDownLatch(1);
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private Channel field_11651;
    private SocketAddress address;
    private boolean field_11647;
    class_8762 field_45955;
    private class_9812 field_52180;

    /**
     * The side is ignored here, whereas the game's connection stores it.
     */
    public class_2535(class_2598 side) {
    }

    public static ChannelFuture connect(InetSocketAddress address, boolean useEpoll, class_2535 connection) {
        boolean epoll = useEpoll && Epoll.isAvailable();
        DefaultThreadFactory threads = new DefaultThreadFactory("Netty Client IO", true);
        // Each call builds its own one-thread loop group and shuts it down when the channel
        // closes; the game instead draws on a shared, lazily created client loop group.
        EventLoopGroup group = epoll ? new EpollEventLoopGroup(1, threads) : new NioEventLoopGroup(1, threads);
        ChannelFuture future = new Bootstrap().group(group).channel(epoll ? EpollSocketChannel.class : NioSocketChannel.class)
                .handler(new ChannelInitializer<>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        ChannelPipeline pipeline = channel.pipeline().addLast("timeout", new ReadTimeoutHandler(30));
                        method_48311(pipeline, class_2598.field_11942, false, connection.field_45955);
                        connection.method_53859(pipeline);
                    }
                }).connect(address);
        future.channel().closeFuture().addListener(closed -> group.shutdownGracefully());
        return future;
    }

    /**
     * The log argument is ignored; the game's version passes a non-null one on to record packet
     * sizes.
     */
    public static class_2535 connect(InetSocketAddress address, boolean useEpoll, class_9191 packetSizeLog) {
        class_2535 connection = new class_2535(class_2598.field_11942);
        connect(address, useEpoll, connection).syncUninterruptibly();
        return connection;
    }

    /**
     * Side, local flag and size logger are all ignored, and line and string codecs stand in for
     * the game's packet framing.
     */
    public static void method_48311(ChannelPipeline pipeline, class_2598 side, boolean local, class_8762 packetSizeLogger) {
        pipeline.addLast("splitter", new LineBasedFrameDecoder(32767))
                .addLast("decoder", new StringDecoder(StandardCharsets.UTF_8))
                .addLast("encoder", new StringEncoder(StandardCharsets.UTF_8));
    }

    public void method_53859(ChannelPipeline pipeline) {
        pipeline.addLast("packet_handler", this);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        this.field_11651 = ctx.channel();
        this.address = this.field_11651.remoteAddress();
        this.active.countDown();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, String packet) {
        this.received.add(packet);
    }

    /** Waits for the channel to become active, which may come just after the connect returns. */
    public void send(String packet) throws InterruptedException {
        this.active.await(10, TimeUnit.SECONDS);
        this.field_11651.writeAndFlush(packet + "\n");
    }

    public String receive() throws InterruptedException {
        return this.received.poll(10, TimeUnit.SECONDS);
    }

    public void setupEncryption(Cipher decryptionCipher, Cipher encryptionCipher) {
        this.field_11647 = true;
        this.field_11651.pipeline().addBefore("splitter", "decrypt", new ByteToMessageDecoder() {
            @Override
            protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
                out.add(ctx.alloc().buffer().writeBytes(decryptionCipher.update(ByteBufUtil.getBytes(in))));
                in.skipBytes(in.readableBytes());
            }
        }).addBefore("splitter", "encrypt", new MessageToByteEncoder<ByteBuf>() {
            @Override
            protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
                out.writeBytes(encryptionCipher.update(ByteBufUtil.getBytes(msg)));
            }
        });
    }

    public void disconnect(class_9812 disconnectionInfo) {
        this.field_11651.close().awaitUninterruptibly();
        this.field_52180 = disconnectionInfo;
    }

    public Channel getChannel() {
        return this.field_11651;
    }

    public SocketAddress getAddress() {
        return this.address;
    }

    public boolean isEncrypted() {
        return this.field_11647;
    }

    public class_9812 getDisconnectionInfo() {
        return this.field_52180;
    }
}
