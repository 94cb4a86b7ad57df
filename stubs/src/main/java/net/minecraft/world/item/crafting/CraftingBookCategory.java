// Stand-in for the host's net.minecraft.world.item.crafting.CraftingBookCategory: holds only what the mod uses.
package net.minecraft.world.item.crafting;

/** The recipe book tab of a crafting recipe; recipe files name it in "category". */
public enum CraftingBookCategory {
    BUILDING("building"),
    REDSTONE("redstone"),
    EQUIPMENT("equipment"),
    MISC("misc");

    private final String name;

    CraftingBookCategory(String name) {
        this.name = name;
    }

    public String getSerializedName() {
        return name;
    }

    /** The category with this serialized name, or null. */
    public static CraftingBookCategory byName(String name) {
        for (CraftingBookCategory category : values()) {
            if (category.name.equals(name)) {
                return category;
            }
        }
        return null;
    }
}
