/*
 * Hooks the SRV lookup so that a record under the Hermes UDP prefix wins over the normal one. If
 * the record exists, the queried address is tagged UDP and a new address is returned, built from
 * the record's target and port. If the lookup fails or there is no record, it falls through to the
 * original resolution.
 */
package com.ixdatec.hermes.mixin;

import static com.ixdatec.hermes.Hermes.APPLICATION_PROTOCOL_SRV_PREFIX;

import com.ixdatec.hermes.network.client.IProtocolAware;
import com.ixdatec.hermes.network.client.ProtocolType;

import java.util.Optional;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import net.minecraft.class_6371;
import net.minecraft.class_639;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_6371.class)
public interface RedirectResolverMixin {

    @Inject(
            method = "method_36911",
            at = @At(value = "JUMP", opcode = Opcodes.IF_ICMPNE, shift = At.Shift.AFTER),
            cancellable = true
    )
    private static void hermes$resolveServer(DirContext context, class_639 address, CallbackInfoReturnable<Optional<class_639>> cir) {
        try {
            // The queried name is the prefix followed by the address host, asking only for SRV
            // attributes.
            Attributes attributes = context.getAttributes(APPLICATION_PROTOCOL_SRV_PREFIX + address.method_2952(), new String[]{"SRV"});
            Attribute attribute = attributes.get("srv");
            if (attribute != null) {
                // SRV record value: priority weight port target
                ((IProtocolAware) address).hermes$setProtocol(ProtocolType.UDP);
                // The limit of 4 keeps the target whole; a value of "0 5 25565 target" gives port
                // "25565" at index 2 and host "target" at index 3.
                String[] strings = attribute.get().toString().split(" ", 4);
                cir.setReturnValue(Optional.of(new class_639(strings[3], class_639.method_2951(strings[2]))));
            }
        } catch (@NotNull Throwable ignore) {
            // No record
        }
    }
}
