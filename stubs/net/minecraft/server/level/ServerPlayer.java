// Stand-in for Minecraft's ServerPlayer (host API, not the real code).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** A connected player: its packets are kept by its connection, chat to it is printed by the server. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    private final PlayerAdvancements advancements;
    private boolean creative, spectator;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.advancements = new PlayerAdvancements(this);
    }

    public PlayerAdvancements getAdvancements() { return advancements; }

    /** Printed as "[to name] text". */
    public void sendSystemMessage(Component message) {
        server.print("[to " + getGameProfile().getName() + "] " + message.getString());
    }

    @Override
    public boolean isCreative() { return creative; }

    @Override
    public boolean isSpectator() { return spectator; }

    public void setCreative(boolean creative) { this.creative = creative; }

    public void setSpectator(boolean spectator) { this.spectator = spectator; }
}
