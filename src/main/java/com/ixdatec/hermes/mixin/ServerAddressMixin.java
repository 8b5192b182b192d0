/*
 * Adds a mutable protocol tag to every server address, starting as TCP. The SRV resolver mixin
 * sets it to UDP, and the connect and ping mixins read it.
 */
package com.ixdatec.hermes.mixin;

import com.ixdatec.hermes.network.client.IProtocolAware;
import com.ixdatec.hermes.network.client.ProtocolType;

import net.minecraft.class_639;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_639.class)
public abstract class ServerAddressMixin implements IProtocolAware {

    /**
     * Addresses with no matching SRV record keep this TCP default and so follow the original
     * connect and ping paths.
     */
    @Unique
    private ProtocolType hermes$protocol = ProtocolType.TCP;

    @Override
    public @NotNull ProtocolType hermes$getProtocol() {
        return this.hermes$protocol;
    }

    @Override
    public void hermes$setProtocol(@NotNull ProtocolType type) {
        this.hermes$protocol = type;
    }
}
