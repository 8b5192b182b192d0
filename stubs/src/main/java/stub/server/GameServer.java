// Stand-in for the game's server (see README): one port on 127.0.0.1 for QUIC and TCP. Each QUIC
// stream or TCP connection answers a legacy ping (first byte 0xFE), or else one packet a line:
// "status" gets "online max motd", "login <name>" a welcome naming the player.
package stub.server;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import io.netty.incubator.codec.quic.InsecureQuicTokenHandler;
import io.netty.incubator.codec.quic.QuicServerCodecBuilder;
import io.netty.incubator.codec.quic.QuicSslContextBuilder;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Answers on TCP and on each QUIC stream with UTF-8 text lines instead of the game's
 * length-prefixed binary packets, so only the legacy ping keeps the real wire format.
 */
public final class GameServer implements AutoCloseable {
    public final int port;
    public final X509Certificate certificate;
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final String legacyReply;
    private final String status;

    public GameServer(int protocol, String version, String motd, int online, int max) throws Exception {
        this.legacyReply = "§1\0" + protocol + "\0" + version + "\0" + motd + "\0" + online + "\0" + max;
        this.status = online + " " + max + " " + motd;
        try (ServerSocket socket = new ServerSocket(0)) {
            this.port = socket.getLocalPort();
        }
        SelfSignedCertificate selfSigned = new SelfSignedCertificate("localhost");
        this.certificate = selfSigned.cert();
        ChannelInitializer<Channel> initializer = new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel channel) {
                channel.pipeline().addLast(new Session());
            }
        };
        new ServerBootstrap().group(this.group).channel(NioServerSocketChannel.class).childHandler(initializer)
                .bind("127.0.0.1", this.port).sync();
        new Bootstrap().group(this.group).channel(NioDatagramChannel.class)
                .handler(new QuicServerCodecBuilder()
                        .sslContext(QuicSslContextBuilder.forServer(selfSigned.key(), null, selfSigned.cert())
                                .applicationProtocols("hermes_minecraft/0.2").build())
                        .maxIdleTimeout(30, TimeUnit.SECONDS)
                        .initialMaxData(10_000_000)
                        .initialMaxStreamsBidirectional(100)
                        .initialMaxStreamDataBidirectionalRemote(1_000_000)
                        .tokenHandler(InsecureQuicTokenHandler.INSTANCE)
                        .handler(new ChannelInitializer<>() {
                            @Override
                            protected void initChannel(Channel channel) {
                                // Each stream gets its own session; the connection itself needs none.
                            }
                        })
                        .streamHandler(initializer)
                        .build())
                .bind("127.0.0.1", this.port).sync();
    }

    /** The certificate as its DNS record publishes it: Base64 of its DER. */
    public String certificateRecord() throws Exception {
        return Base64.getEncoder().encodeToString(this.certificate.getEncoded());
    }

    @Override
    public void close() {
        this.group.shutdownGracefully().syncUninterruptibly();
    }

    private final class Session extends ByteToMessageDecoder {
        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            // Any stream whose first byte is 0xFE gets the reply with the "§1" header and its
            // remaining bytes are dropped, whereas the game's server reads the bytes after 0xFE
            // and answers older clients in an older format.
            if (in.getUnsignedByte(in.readerIndex()) == 0xFE) {
                in.skipBytes(in.readableBytes());
                ByteBuf reply = ctx.alloc().buffer().writeByte(0xFF).writeShort(GameServer.this.legacyReply.length());
                reply.writeCharSequence(GameServer.this.legacyReply, StandardCharsets.UTF_16BE);
                ctx.writeAndFlush(reply).addListener(ChannelFutureListener.CLOSE);
                return;
            }
            ctx.pipeline().addLast(new StringDecoder(StandardCharsets.UTF_8), new StringEncoder(StandardCharsets.UTF_8), new SimpleChannelInboundHandler<String>() {
                @Override
                protected void channelRead0(ChannelHandlerContext ctx, String packet) {
                    // An unrecognized line gets "Unknown packet" and the connection stays open,
                    // where the game's server closes a connection on a packet it cannot decode.
                    String answer = packet.equals("status") ? GameServer.this.status
                            : packet.startsWith("login ") ? "Welcome, " + packet.substring(6) + "!" : "Unknown packet";
                    ctx.writeAndFlush(answer + "\n");
                }
            });
            ctx.pipeline().replace(this, "splitter", new LineBasedFrameDecoder(32767));
        }
    }

    /** Arguments: zone protocol version motd online max. Prints "port dnsPort" once it serves. */
    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(Integer.parseInt(args[1]), args[2], args[3], Integer.parseInt(args[4]), Integer.parseInt(args[5]));
        String zone = args[0];
        Dnsmasq dns = new Dnsmasq(zone,
                "--srv-host=_hermes_minecraft._udp." + zone + ",localhost," + server.port,
                "--txt-record=_hermes_ca." + zone + "," + server.certificateRecord(),
                "--srv-host=_hermes_minecraft._udp.nocert." + zone + ",localhost," + server.port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                dns.close();
            } catch (InterruptedException ignored) {
            }
            server.close();
        }));
        System.out.println(server.port + " " + dns.port);
    }
}
