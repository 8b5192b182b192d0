package com.ixdatec.hermes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdatec.hermes.network.ConnectionFuture;
import com.ixdatec.hermes.network.HermesConnection;
import com.ixdatec.hermes.network.client.IConnectable;
import com.ixdatec.hermes.network.client.IPacketLogger;
import com.ixdatec.hermes.network.client.IProtocolAware;
import com.ixdatec.hermes.network.client.ProtocolType;
import com.ixdatec.hermes.network.quic.QuicClientBuilder;
import com.ixdatec.hermes.util.exception.HermesConnectionException;

import io.netty.channel.Channel;
import io.netty.handler.ssl.util.SelfSignedCertificate;
import io.netty.incubator.codec.quic.QuicStreamChannel;
import io.netty.incubator.codec.quic.QuicStreamType;

import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2598;
import net.minecraft.class_639;
import net.minecraft.class_6371;
import net.minecraft.class_642;
import net.minecraft.class_644;
import net.minecraft.class_9812;
import net.minecraft.client.gui.screen.multiplayer.ConnectScreen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.server.Dnsmasq;
import stub.server.GameServer;

/**
 * Each feature from where the game starts it, with the mixins applied by the loader stand-in, against
 * the server stand-in and its DNS records: hermes.test is the server, wrong.hermes.test publishes
 * another certificate, nocert.hermes.test has no records.
 */
class HermesClientTest {
    private static GameServer server;
    private static Dnsmasq dns;

    @BeforeAll
    static void start() throws Exception {
        // The ping tests expect these values back: label "Test server", version "1.20.6", 7
        // players online and 42 maximum, shown as "7/42".
        server = new GameServer(765, "1.20.6", "Test server", 7, 42);
        // A fresh self-signed certificate that differs from the server's, published for
        // wrong.hermes.test so that its handshake fails against the real server.
        String other = Base64.getEncoder().encodeToString(new SelfSignedCertificate().cert().getEncoded());
        // Each host's QUIC endpoint is an SRV record under _hermes_minecraft._udp pointing at
        // localhost and the server's port, and its certificate is a TXT record under _hermes_ca;
        // nocert.hermes.test gets neither.
        dns = new Dnsmasq("hermes.test",
                "--srv-host=_hermes_minecraft._udp.hermes.test,localhost," + server.port,
                "--txt-record=_hermes_ca.hermes.test," + server.certificateRecord(),
                "--srv-host=_hermes_minecraft._udp.wrong.hermes.test,localhost," + server.port,
                "--txt-record=_hermes_ca.wrong.hermes.test," + other);
        // JNDI merges java.naming.provider.url from system properties into each new
        // InitialDirContext, so both DNSResolver and class_6371 ask Dnsmasq from here on; it must
        // be set before any test resolves a name.
        System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + dns.port);
    }

    @AfterAll
    static void stop() throws Exception {
        dns.close();
        server.close();
    }

    /**
     * A Set of live Thread objects compared by identity, so a later snapshot can reveal threads
     * started since an earlier one.
     */
    private static Set<Thread> hermesThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Hermes ")).collect(Collectors.toSet());
    }

    /**
     * Shutting down an event loop group takes time, so this polls up to 100 times at 100 ms, about
     * 10 s, until no Hermes thread exists that was absent from the `before` snapshot; a thread
     * that outlives the wait fails the final assertion.
     */
    private static void assertNoThreadsLeft(Set<Thread> before) throws InterruptedException {
        for (int i = 0; i < 100 && !before.containsAll(hermesThreads()); i++) {
            Thread.sleep(100);
        }
        assertTrue(before.containsAll(hermesThreads()));
    }

    /**
     * No waiting here: a new thread named "Hermes NIO Thread #n" must already be alive when this
     * runs.
     */
    private static void assertNewNioThread(Set<Thread> before) {
        assertTrue(hermesThreads().stream().anyMatch(thread -> !before.contains(thread) && thread.getName().startsWith("Hermes NIO Thread #")));
    }

    @Test
    void mixinsApplyToTheGame() throws Exception {
        // The cast only succeeds if the mixin added IProtocolAware to the address class; a new
        // address starts as TCP.
        IProtocolAware address = (IProtocolAware) new class_639("hermes.test", 25565);
        assertEquals(ProtocolType.TCP, address.hermes$getProtocol());
        address.hermes$setProtocol(ProtocolType.UDP);
        assertEquals(ProtocolType.UDP, address.hermes$getProtocol());
        class_2535 connection = new class_2535(class_2598.field_11942);
        assertInstanceOf(IConnectable.class, connection);
        assertNull(((IPacketLogger) connection).hermes$packetSizeLogger());
        // Loading these classes by name makes any failure to apply a mixin to them surface here,
        // rather than in a later test; ConnectScreen$1 is the anonymous connector thread.
        Class.forName("net.minecraft.client.gui.screen.multiplayer.ConnectScreen$1");
        Class.forName("net.minecraft.class_644");
        Class.forName("net.minecraft.class_6371");
    }

    @Test
    void certificateComesFromItsTxtRecord() {
        // The certificate for hermes.test must equal the server's, as read back from its
        // _hermes_ca TXT record; a host without that record makes the lookup throw a
        // RuntimeException or one of its subclasses.
        assertEquals(server.certificate, QuicClientBuilder.CERTIFICATE.apply("hermes.test"));
        assertThrows(RuntimeException.class, () -> QuicClientBuilder.CERTIFICATE.apply("nocert.hermes.test"));
    }

    @Test
    void resolverFindsTheQuicEndpoint() throws Exception {
        class_639 address = class_639.parse("hermes.test");
        class_639 target = class_6371.createSrv().lookupRedirect(address).orElseThrow();
        assertEquals("localhost.", target.method_2952());
        assertEquals(server.port, target.getPort());
        // A successful lookup also marks the original address as UDP, which is what later routes
        // the join over QUIC.
        assertEquals(ProtocolType.UDP, ((IProtocolAware) address).hermes$getProtocol());
        // Both cases stay TCP: nocert.hermes.test has no records, and an explicit port other than
        // 25565 skips the SRV lookup entirely.
        for (class_639 other : new class_639[]{class_639.parse("nocert.hermes.test"), class_639.parse("hermes.test:" + server.port)}) {
            assertTrue(class_6371.createSrv().lookupRedirect(other).isEmpty());
            assertEquals(ProtocolType.TCP, ((IProtocolAware) other).hermes$getProtocol());
        }
    }

    @Test
    void joinsOverQuicOrTcp() throws Exception {
        // The join goes over QUIC when the game channel is a QUIC stream and its remote port is
        // the server's UDP port. The TCP join to localhost:port has no Hermes connection attached.
        ConnectScreen quic = ConnectScreen.connect(class_639.parse("hermes.test"), true, "Alex");
        assertEquals("Welcome, Alex!", quic.answer);
        assertInstanceOf(QuicStreamChannel.class, quic.connection.getChannel());
        assertEquals(server.port, ((InetSocketAddress) quic.connection.getAddress()).getPort());
        ConnectScreen tcp = ConnectScreen.connect(class_639.parse("localhost:" + server.port), true, "Sam");
        assertEquals("Welcome, Sam!", tcp.answer);
        assertNull(((IConnectable) tcp.connection).hermes$connection());
        quic.connection.disconnect(null);
        tcp.connection.disconnect(null);
    }

    @Test
    void failedConnectsLeaveNothingOpen() throws Exception {
        Set<Thread> before = hermesThreads();
        // ConnectScreen catches the exception on its connector thread and stores it in `failure`,
        // while a direct HermesConnection.connect throws it to the caller; neither case may leave
        // its Hermes event loop threads running.
        assertInstanceOf(HermesConnectionException.class, ConnectScreen.connect(class_639.parse("wrong.hermes.test"), true, "Alex").failure);
        assertThrows(HermesConnectionException.class, () -> HermesConnection.connect(new InetSocketAddress("localhost", server.port), class_639.parse("nocert.hermes.test")));
        assertNoThreadsLeft(before);

        // Once the QUIC connection is disconnected and its channel has fully closed, opening a
        // stream must fail with HermesConnectionException rather than with some other error.
        ConnectionFuture closed = HermesConnection.connect(new InetSocketAddress("localhost", server.port), class_639.parse("hermes.test"));
        closed.connection().disconnect();
        closed.future().channel().closeFuture().sync();
        assertThrows(HermesConnectionException.class, () -> closed.connection().openStream(QuicStreamType.BIDIRECTIONAL, ctx -> { }));
    }

    @Test
    void noSecondEncryptionOnQuic() throws Exception {
        for (String address : new String[]{"hermes.test", "localhost:" + server.port}) {
            class_2535 connection = ConnectScreen.connect(class_639.parse(address), true, "Alex").connection;
            // The ciphers are never initialised; nothing is written after this, so they are never
            // run.
            connection.setupEncryption(Cipher.getInstance("AES/CFB8/NoPadding"), Cipher.getInstance("AES/CFB8/NoPadding"));
            assertTrue(connection.isEncrypted());
            // Both connections report encryption, but only the TCP one gains an "encrypt" handler,
            // since QUIC already encrypts its streams.
            assertEquals(address.startsWith("localhost"), connection.getChannel().pipeline().get("encrypt") != null);
            connection.disconnect(null);
        }
    }

    @Test
    void serverListStatusOverQuic() throws Exception {
        Set<Thread> before = hermesThreads();
        class_642 entry = new class_642("hermes.test");
        new class_644().add(entry);
        assertNewNioThread(before);
        assertEquals("Test server", entry.field_3757.getString());
        assertEquals("7/42", entry.field_3753.getString());
        assertEquals(42, entry.field_41861.max());
        assertEquals(class_642.class_9083.field_47883, entry.status);
    }

    @Test
    void legacyPingOverQuic() throws Exception {
        Set<Thread> before = hermesThreads();
        class_639 address = class_639.parse("hermes.test");
        class_642 entry = new class_642("hermes.test");
        new class_644().ping(class_6371.resolve(address), address, entry);
        // ping returns at once, so this polls up to about 10 s; the handler sets field_41861 last,
        // so once it is non-null every other field is set too.
        for (int i = 0; i < 100 && entry.field_41861 == null; i++) {
            Thread.sleep(100);
        }
        assertNewNioThread(before);
        // The version comes only from the legacy reply, which the status exchange in class_644.add
        // does not fill.
        assertEquals("1.20.6", entry.field_3760.getString());
        assertEquals("Test server", entry.field_3757.getString());
        assertEquals("7/42", entry.field_3753.getString());
        assertEquals(7, entry.field_41861.online());
        assertEquals(class_642.class_9083.field_47883, entry.status);
    }

    @Test
    void disconnectClosesTheQuicConnection() throws Exception {
        class_2535 connection = ConnectScreen.connect(class_639.parse("hermes.test"), true, "Alex").connection;
        class_9812 info = new class_9812(class_2561.method_43470("Bye"));
        // Disconnect must keep the given info, and every channel must close within 5 s. The walk
        // runs from the game's stream channel up through each parent channel.
        connection.disconnect(info);
        assertEquals(info, connection.getDisconnectionInfo());
        for (Channel channel = connection.getChannel(); channel != null; channel = channel.parent()) {
            assertTrue(channel.closeFuture().await(5000), channel.toString());
        }
    }

    @Test
    void connectScreenReallowsEpoll() throws Exception {
        // The join is expected to reset this property to false and still run the connection's
        // event loop on a Hermes epoll thread.
        System.setProperty("hermes.disable-native-transport", "true");
        class_2535 connection = ConnectScreen.connect(class_639.parse("hermes.test"), true, "Alex").connection;
        assertFalse(Boolean.getBoolean("hermes.disable-native-transport"));
        assertTrue(connection.getChannel().eventLoop().submit(() -> Thread.currentThread().getName()).get().startsWith("Hermes Epoll Thread #"));
        connection.disconnect(null);
    }
}
