/*
 * Two transport choices, TCP or UDP, read and set through IProtocolAware.
 */
package com.ixdatec.hermes.network.client;

public enum ProtocolType {
    TCP,
    UDP
}
