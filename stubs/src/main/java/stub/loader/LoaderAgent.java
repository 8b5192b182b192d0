// Stand-in for the game's mod loader (see README): a java agent that does the loader's part for
// mixin-only mods through the real Mixin library, so the game's classes load with the mixins applied.
package stub.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Enumeration;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class LoaderAgent {
    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        // Mixin's console logger prints INFO to stdout, which a forked test JVM keeps for itself.
        PrintStream out = System.out;
        System.setOut(System.err);
        try {
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            Enumeration<URL> mods = ClassLoader.getSystemResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    for (JsonElement config : new JsonParser().parse(reader).getAsJsonObject().getAsJsonArray("mixins")) {
                        Mixins.addConfiguration(config.getAsString());
                    }
                }
            }
            AgentMixinService service = (AgentMixinService) MixinService.getService();
            IMixinTransformer transformer = service.createTransformer();
            MixinExtrasBootstrap.init();
            service.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
            instrumentation.addTransformer(new ClassFileTransformer() {
                @Override
                public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                    if (name == null || !name.startsWith("net/minecraft/")) {
                        return null;
                    }
                    try {
                        return transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                    } catch (Throwable throwable) {
                        // The JVM would swallow this and load the class unmixed: make it fail instead.
                        throwable.printStackTrace();
                        return new byte[0];
                    }
                }
            });
        } finally {
            System.setOut(out);
        }
    }
}
