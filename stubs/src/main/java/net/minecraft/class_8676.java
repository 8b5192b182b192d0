// Stand-in for the game's legacy server pinger (see README): request 0xFE 0x01, reply 0xFF and a
// length-prefixed UTF-16BE text "§1\0protocol\0version\0label\0online\0max".
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.nio.charset.StandardCharsets;

public class class_8676 extends SimpleChannelInboundHandler<ByteBuf> {
    private final ResponseHandler handler;

    public class_8676(class_639 address, ResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // Only the two request bytes are sent and the address goes unused; the game's pinger
        // follows them with a plugin-message block naming host and port.
        ctx.writeAndFlush(Unpooled.wrappedBuffer(new byte[]{(byte) 0xFE, 1}));
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf in) {
        if (in.readUnsignedByte() == 0xFF) {
            String[] parts = in.readCharSequence(in.readUnsignedShort() * 2, StandardCharsets.UTF_16BE).toString().split("\0");
            this.handler.handleResponse(Integer.parseInt(parts[1]), parts[2], parts[3], Integer.parseInt(parts[4]), Integer.parseInt(parts[5]));
        }
        ctx.close();
    }

    @FunctionalInterface
    public interface ResponseHandler {
        void handleResponse(int protocolVersion, String version, String label, int currentPlayers, int maxPlayers);
    }
}
