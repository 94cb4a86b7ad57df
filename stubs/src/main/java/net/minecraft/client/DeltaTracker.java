// Stand-in for the host's net.minecraft.client.DeltaTracker: holds only what the mod uses.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The client's frame timer: the partial tick is whatever was last set (0 at start). */
    class Timer implements DeltaTracker {
        private float partialTick;

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }
    }
}
