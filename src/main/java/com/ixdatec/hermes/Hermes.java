/*
 * Holds the protocol name string and the DNS name prefixes used when looking up SRV and CA TXT
 * records.
 */
package com.ixdatec.hermes;

public final class Hermes {
    public static final String APPLICATION_PROTOCOL = "hermes_minecraft/0.2";
    public static final String APPLICATION_PROTOCOL_SRV_PREFIX = "_hermes_minecraft._udp.";
    public static final String APPLICATION_PROTOCOL_CA_TXT_PREFIX = "_hermes_ca.";
}
