package com.ixdatec.hermes.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.jetbrains.annotations.NotNull;

public final class DNSResolver {
    /**
     * Returns the TXT record of the name, its strings joined by spaces. JNDI's DNS provider asks the
     * server given by java.naming.provider.url, or else the system's resolvers.
     */
    public static @NotNull String queryEncryption(@NotNull String name) throws NamingException {
        final Hashtable<String, String> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
        final DirContext context = new InitialDirContext(environment);
        try {
            final Attribute attribute = context.getAttributes(name, new String[]{"TXT"}).get("TXT");
            if (attribute == null) {
                throw new NameNotFoundException("No TXT record for " + name);
            }
            return attribute.get().toString();
        } finally {
            context.close();
        }
    }
}
