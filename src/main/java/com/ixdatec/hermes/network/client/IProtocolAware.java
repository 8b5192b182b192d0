/*
 * Gets and sets a ProtocolType, marked non-null, held by the implementer.
 */
package com.ixdatec.hermes.network.client;

import org.jetbrains.annotations.NotNull;

public interface IProtocolAware {
    @NotNull ProtocolType hermes$getProtocol();

    void hermes$setProtocol(@NotNull ProtocolType type);
}
