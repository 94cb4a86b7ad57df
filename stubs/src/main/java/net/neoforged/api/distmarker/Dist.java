// Stand-in for the host's net.neoforged.api.distmarker.Dist: holds only what the mod uses.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;
}
