/*
 * Gets and sets the HermesConnection held by the implementer, which may be null.
 */
package com.ixdatec.hermes.network.client;

import com.ixdatec.hermes.network.HermesConnection;

import org.jetbrains.annotations.Nullable;

public interface IConnectable {
    @Nullable HermesConnection hermes$connection();

    void hermes$connection(@Nullable HermesConnection connection);
}
