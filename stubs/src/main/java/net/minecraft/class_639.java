// Stand-in for the game's typed server address (see README).
package net.minecraft;

public class class_639 {
    private final String host;
    private final int port;

    public class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** "host" or "host:port"; the default port when none is given. */
    public static class_639 parse(String address) {
        int colon = address.lastIndexOf(':');
        return colon < 0 ? new class_639(address, 25565) : new class_639(address.substring(0, colon), method_2951(address.substring(colon + 1)));
    }

    public static int method_2951(String port) {
        try {
            return Integer.parseInt(port.trim());
        } catch (NumberFormatException exception) {
            return 25565;
        }
    }

    public String method_2952() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }
}
