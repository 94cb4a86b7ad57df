// Stand-in for the host's net.minecraft.client.model.PlayerModel: holds only what the mod uses.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends EntityModel<T> {
    private final boolean slim;
    private final ModelPart head = new ModelPart();

    public PlayerModel(boolean slim) {
        this.slim = slim;
    }

    public boolean slim() {
        return slim;
    }

    public ModelPart getHead() {
        return head;
    }
}
