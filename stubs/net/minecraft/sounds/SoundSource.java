// Stand-in for Minecraft's SoundSource (host API, not the real code).
package net.minecraft.sounds;

public enum SoundSource {
    HOSTILE
}
