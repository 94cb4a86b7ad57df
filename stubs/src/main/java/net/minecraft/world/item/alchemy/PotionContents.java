// Stand-in for the host's net.minecraft.world.item.alchemy.PotionContents: holds only what the mod uses.
package net.minecraft.world.item.alchemy;

import java.util.Optional;
import net.minecraft.core.Holder;

/** The potion a potion item holds (the potion_contents component). */
public record PotionContents(Optional<Holder<Potion>> potion) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty());

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion));
    }

    public boolean is(Holder<Potion> other) {
        return potion.isPresent() && potion.get().value() == other.value();
    }
}
