// Stand-in for the host's net.neoforged.neoforge.client.model.data.ModelData: holds only what the mod uses.
package net.neoforged.neoforge.client.model.data;

/** Extra per-position data a block model may use (the stand-in's models use none). */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
