// Stand-in for the host's net.neoforged.fml.common.EventBusSubscriber: holds only what the mod uses.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

/** The host registers the class's static @SubscribeEvent methods on the bus named here, on the sides named in value. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    String modid() default "";

    Bus bus() default Bus.GAME;

    enum Bus {
        /** NeoForge.EVENT_BUS. */
        GAME,
        /** The mod's own bus, for registration and setup events. */
        MOD
    }
}
