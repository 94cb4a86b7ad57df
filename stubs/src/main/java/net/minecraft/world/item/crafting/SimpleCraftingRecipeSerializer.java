// Stand-in for the host's net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer: holds only what the mod uses.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import java.util.Map;

/** Builds a code-defined crafting recipe from its file's optional "category" (default misc). */
public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final MapCodec<T> codec;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) {
        this.codec = new MapCodec<>() {
            @Override
            public <O> DataResult<T> decode(DynamicOps<O> ops, MapLike<O> input) {
                O category = input.get("category");
                if (category == null) {
                    return DataResult.success(factory.create(CraftingBookCategory.MISC));
                }
                // An unknown or non-string category fails the recipe here, while the game's
                // optional field falls back to misc for any value it cannot read, as for a missing
                // one.
                return Codec.STRING.parse(ops, category).flatMap(name -> {
                    CraftingBookCategory found = CraftingBookCategory.byName(name);
                    return found == null
                            ? DataResult.error(() -> "Unknown crafting category: " + name)
                            : DataResult.success(factory.create(found));
                });
            }

            @Override
            public <O> DataResult<Map<O, O>> encode(T input, DynamicOps<O> ops, Map<O, O> out) {
                out.put(ops.createString("category"), ops.createString(input.category().getSerializedName()));
                return DataResult.success(out);
            }
        };
    }

    @Override
    public MapCodec<T> codec() {
        return codec;
    }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(CraftingBookCategory category);
    }
}
