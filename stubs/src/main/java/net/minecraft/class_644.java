// Stand-in for the game's server list pinger (see README): the status exchange is "status", answered
// "online max label".
package net.minecraft;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.util.List;

public class class_644 {
    /**
     * This runs the exchange on the calling thread, blocks until the reply is in and lets any
     * error escape; the game's pinger takes callbacks and returns without waiting.
     */
    public void add(class_642 entry) throws Exception {
        class_639 address = class_639.parse(entry.address);
        class_2535 connection = class_2535.connect(class_6371.resolve(address), false, (class_9191) null);
        connection.send("status");
        String[] status = connection.receive().split(" ", 3);
        int online = Integer.parseInt(status[0]);
        int max = Integer.parseInt(status[1]);
        entry.field_3757 = class_2561.method_43470(status[2]);
        entry.field_3753 = method_27647(online, max);
        entry.field_41861 = new class_2926.class_2927(max, online, List.of());
        entry.method_55824(class_642.class_9083.field_47883);
        connection.disconnect(new class_9812(class_2561.method_43470("Finished")));
    }

    public void ping(InetSocketAddress socketAddress, class_639 address, class_642 serverInfo) {
        EventLoopGroup group = new NioEventLoopGroup(1, new DefaultThreadFactory("Server Pinger", true));
        new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new class_8676(address, (protocolVersion, version, label, currentPlayers, maxPlayers) -> {
            serverInfo.method_55824(class_642.class_9083.field_47883);
            serverInfo.field_3760 = class_2561.method_43470(version);
            serverInfo.field_3757 = class_2561.method_43470(label);
            serverInfo.field_3753 = method_27647(currentPlayers, maxPlayers);
            serverInfo.field_41861 = new class_2926.class_2927(maxPlayers, currentPlayers, List.of());
        })).connect(socketAddress).channel().closeFuture().addListener(closed -> group.shutdownGracefully());
    }

    public static class_2561 method_27647(int currentPlayers, int maxPlayers) {
        return class_2561.method_43470(currentPlayers + "/" + maxPlayers);
    }
}
