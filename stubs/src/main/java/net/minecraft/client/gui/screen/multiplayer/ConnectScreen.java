// Stand-in for the game's connect screen (see README): its connector thread joins and logs in.
package net.minecraft.client.gui.screen.multiplayer;

import java.net.InetSocketAddress;

import net.minecraft.class_2535;
import net.minecraft.class_2598;
import net.minecraft.class_639;
import net.minecraft.class_6371;

public class ConnectScreen {
    public volatile class_2535 connection;
    public volatile String answer;
    public volatile Exception failure;

    public static ConnectScreen connect(class_639 address, boolean useEpoll, String player) throws InterruptedException {
        ConnectScreen screen = new ConnectScreen();
        Thread thread = new Thread("Server Connector") {
            final class_639 field_33737 = address;

            @Override
            public void run() {
                try {
                    InetSocketAddress socketAddress = class_6371.resolve(this.field_33737);
                    screen.connection = new class_2535(class_2598.field_11942);
                    class_2535.connect(socketAddress, useEpoll, screen.connection).syncUninterruptibly();
                    screen.connection.send("login " + player);
                    screen.answer = screen.connection.receive();
                } catch (Exception exception) {
                    screen.failure = exception;
                }
            }
        };
        thread.start();
        // Waiting here means `answer` or `failure` is set on return; the game's screen lets the
        // connector thread run on.
        thread.join();
        return screen;
    }
}
