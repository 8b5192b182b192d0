// Stand-in for the game's redirect resolver (see README): the game's own SRV lookup through JNDI.
package net.minecraft;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Optional;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

@FunctionalInterface
public interface class_6371 {
    Optional<class_639> lookupRedirect(class_639 address);

    static class_6371 createSrv() throws NamingException {
        Hashtable<String, String> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        DirContext context = new InitialDirContext(environment);
        return address -> method_36911(context, address);
    }

    /** The socket address to connect to: the redirect if there is one, a final dot of an SRV target dropped. */
    static InetSocketAddress resolve(class_639 address) throws NamingException {
        class_639 target = createSrv().lookupRedirect(address).orElse(address);
        String host = target.method_2952();
        return new InetSocketAddress(host.endsWith(".") ? host.substring(0, host.length() - 1) : host, target.getPort());
    }

    private static Optional<class_639> method_36911(DirContext context, class_639 address) {
        if (address.getPort() == 25565) {
            try {
                Attribute attribute = context.getAttributes("_minecraft._tcp." + address.method_2952(), new String[]{"SRV"}).get("srv");
                if (attribute != null) {
                    String[] strings = attribute.get().toString().split(" ", 4);
                    return Optional.of(new class_639(strings[3], class_639.method_2951(strings[2])));
                }
            } catch (NamingException ignore) {
                // No record
            }
        }
        return Optional.empty();
    }
}
