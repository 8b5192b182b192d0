/*
 * A single accessor for the implementer's class_8762 instance.
 */
package com.ixdatec.hermes.network.client;

import net.minecraft.class_8762;

public interface IPacketLogger {

    class_8762 hermes$packetSizeLogger();
}
