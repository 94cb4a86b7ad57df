/*
 * Registers four custom crafting recipe serializers through one NeoForge deferred register, which
 * the register method attaches to the mod event bus. Each serializer is a
 * SimpleCraftingRecipeSerializer wrapping a recipe class constructor.
 */
package com.belvotor.belvotor;

import com.belvotor.belvotor.crafting.BounceBindingRecipe;
import com.belvotor.belvotor.crafting.ChainBindingRecipe;
import com.belvotor.belvotor.crafting.FireResistanceBindingRecipe;
import com.belvotor.belvotor.crafting.RocketLoadingRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry for the custom crafting recipe serializers under the "belvotor" namespace. Recipe
 * files refer to them as belvotor:rocket_loading and so on.
 */
public final class BelvotorRecipes {
    private BelvotorRecipes() {}

    /**
     * The serializer entries are created from the suppliers below only when the bus fires registry
     * events; the holders resolve after that.
     */
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "belvotor");

    /**
     * The serializer builds recipes through the constructor reference, so crafting behaviour comes
     * from RocketLoadingRecipe itself.
     */
    public static final DeferredHolder<
            RecipeSerializer<?>,
            RecipeSerializer<RocketLoadingRecipe>
    > ROCKET_LOADING = RECIPE_SERIALIZERS.register(
            "rocket_loading",
            () -> new SimpleCraftingRecipeSerializer<>(RocketLoadingRecipe::new)
    );

    public static final DeferredHolder<
            RecipeSerializer<?>,
            RecipeSerializer<ChainBindingRecipe>
    > CHAIN_BINDING = RECIPE_SERIALIZERS.register(
            "chain_binding",
            () -> new SimpleCraftingRecipeSerializer<>(ChainBindingRecipe::new)
    );

    public static final DeferredHolder<
            RecipeSerializer<?>,
            RecipeSerializer<BounceBindingRecipe>
    > BOUNCE_BINDING = RECIPE_SERIALIZERS.register(
            "bounce_binding",
            () -> new SimpleCraftingRecipeSerializer<>(BounceBindingRecipe::new)
    );

    public static final DeferredHolder<
            RecipeSerializer<?>,
            RecipeSerializer<FireResistanceBindingRecipe>
    > FIRE_RESISTANCE_BINDING = RECIPE_SERIALIZERS.register(
            "fire_resistance_binding",
            () -> new SimpleCraftingRecipeSerializer<>(FireResistanceBindingRecipe::new)
    );

    /**
     * Must be called with the mod event bus before registry events fire; otherwise none of the
     * holders get bound.
     */
    public static void register(IEventBus modBus) {
        RECIPE_SERIALIZERS.register(modBus);
    }
}
