// Stand-in for a server operator's DNS (see README): Debian's dnsmasq on 127.0.0.1 and a free port,
// answering for one zone with only the records it is given.
package stub.server;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class Dnsmasq implements AutoCloseable {
    public final int port;
    private final Process process;

    /** Records as dnsmasq options, e.g. "--txt-record=name,text". */
    public Dnsmasq(String zone, String... records) throws IOException, InterruptedException {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            this.port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of("/usr/sbin/dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null",
                "--pid-file", "--no-resolv", "--no-hosts", "--bind-interfaces", "--listen-address=127.0.0.1",
                "--port=" + this.port, "--local=/" + zone + "/"));
        command.addAll(List.of(records));
        this.process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", this.port)) {
                return;
            } catch (IOException exception) {
                if (i == 50 || !this.process.isAlive()) {
                    this.close();
                    throw exception;
                }
                Thread.sleep(100);
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        this.process.destroy();
        this.process.waitFor();
    }
}
