// Stand-in for the host's net.minecraft.sounds.SoundSource: holds only what the mod uses.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    MUSIC,
    RECORDS,
    WEATHER,
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    AMBIENT,
    VOICE
}
