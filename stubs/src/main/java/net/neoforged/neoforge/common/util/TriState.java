// Stand-in for the host's net.neoforged.neoforge.common.util.TriState: holds only what the mod uses.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE,
    DEFAULT,
    FALSE;

    public boolean isTrue() {
        return this == TRUE;
    }

    public boolean isFalse() {
        return this == FALSE;
    }
}
