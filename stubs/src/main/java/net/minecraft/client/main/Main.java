// Stand-in for the game's entry point (see README): does what a player does with one server address
// and prints what came back.
package net.minecraft.client.main;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_639;
import net.minecraft.class_6371;
import net.minecraft.class_642;
import net.minecraft.class_644;
import net.minecraft.class_9812;
import net.minecraft.client.gui.screen.multiplayer.ConnectScreen;

public final class Main {
    /**
     * Takes one server address from args[0] and exits after a single pass, whereas the game's
     * entry point parses launch options and starts the client.
     */
    public static void main(String[] args) throws Exception {
        class_644 pinger = new class_644();
        class_642 status = new class_642(args[0]);
        class_642 legacy = new class_642(args[0]);
        try {
            pinger.add(status);
            System.out.println("Server list status: " + status);
            class_639 address = class_639.parse(args[0]);
            InetSocketAddress socketAddress = class_6371.resolve(address);
            pinger.ping(socketAddress, address, legacy);
            for (int i = 0; i < 100 && legacy.field_41861 == null; i++) {
                Thread.sleep(100);
            }
            System.out.println("Legacy ping: " + legacy);
        } catch (Exception exception) {
            System.out.println("Server list failed: " + exception);
        }

        ConnectScreen screen = ConnectScreen.connect(class_639.parse(args[0]), true, "Steve");
        if (screen.failure != null) {
            System.out.println("Join failed: " + screen.failure);
            return;
        }
        class_2535 connection = screen.connection;
        System.out.println("Joined " + connection.getAddress() + ", server says: " + screen.answer);

        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        connection.setupEncryption(cipher(Cipher.DECRYPT_MODE, key), cipher(Cipher.ENCRYPT_MODE, key));
        System.out.println("Encrypted: " + connection.isEncrypted() + ", cipher handlers: " + (connection.getChannel().pipeline().get("encrypt") != null));

        connection.disconnect(new class_9812(class_2561.method_43470("Quit")));
        System.out.println("Disconnected: " + connection.getDisconnectionInfo());
        for (Channel channel = connection.getChannel(); channel != null; channel = channel.parent()) {
            System.out.println(channel.getClass().getSimpleName() + " closed: " + channel.closeFuture().awaitUninterruptibly(5000));
        }
    }

    private static Cipher cipher(int mode, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(key.getEncoded()));
        return cipher;
    }
}
