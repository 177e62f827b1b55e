// Stand-in for Minecraft's ChatFormatting (host API, not the real code).
package net.minecraft;

public enum ChatFormatting {
    RED
}
