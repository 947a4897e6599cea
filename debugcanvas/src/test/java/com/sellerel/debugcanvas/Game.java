package com.sellerel.debugcanvas;

import com.mojang.blaze3d.platform.Window;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import standin.ModLoading;

/**
 * The stand-in game with the mod loaded as the named loader loads it, in a world with a player
 * whose ping is 42 ms and who targets a stone block at 1 2 3.
 */
final class Game
{
    final Minecraft minecraft;
    final LocalPlayer player;
    final ClientPacketListener connection;
    /**
     * The entry object the loader created.
     */
    final Object entry;

    Game(String loader, int width, int height, int guiScale) throws Exception
    {
        Window window = new Window(width, height);
        window.setGuiScale(guiScale);
        this.minecraft = new Minecraft(window, loader);
        this.entry = ModLoading.load(loader);
        this.connection = new ClientPacketListener(loader);
        this.player = new LocalPlayer(this.connection, "Steve");
        this.connection.addPlayerInfo(this.player.getUUID(), new PlayerInfo(42));
        this.minecraft.player = this.player;
        this.minecraft.level = new ClientLevel();
        this.minecraft.gameMode = new MultiPlayerGameMode();
        BlockPos target = new BlockPos(1, 2, 3);
        this.minecraft.level.setBlock(target, new BlockState(new Block("Stone")));
        this.minecraft.hitResult = new BlockHitResult(target);
        // A frame with F3 off closes what an earlier game left open, so F3 here opens afresh.
        this.minecraft.renderFrame();
    }

    static Game fabric() throws Exception
    {
        return new Game("fabric", 1920, 1080, 2);
    }

    void pressF3()
    {
        this.minecraft.getDebugOverlay().toggleOverlay();
    }

    List<Drawn> frame()
    {
        return this.minecraft.renderFrame().drawn();
    }

    /**
     * Runs frames 20 ms apart for the given time and returns what the last one drew.
     */
    List<Drawn> framesFor(long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        List<Drawn> last;
        do
        {
            last = frame();
            Thread.sleep(20L);
        }
        while (System.currentTimeMillis() < end);
        return last;
    }

    /**
     * Presses F3 and runs frames well past the 250 ms fade-in.
     */
    List<Drawn> open() throws InterruptedException
    {
        pressF3();
        return framesFor(600L);
    }

    static String plain(Drawn drawn)
    {
        return ChatFormatting.stripFormatting(drawn.text());
    }

    /**
     * The first text whose plain form starts with prefix.
     */
    static Drawn find(List<Drawn> drawn, String prefix)
    {
        return drawn.stream().filter(item -> item.text() != null && plain(item).startsWith(prefix)).findFirst()
            .orElseThrow(() -> new AssertionError("no text starting with " + prefix + " in " + texts(drawn)));
    }

    /**
     * The drawn texts, formatting codes and all.
     */
    static List<String> formatted(List<Drawn> drawn)
    {
        return drawn.stream().map(Drawn::text).filter(text -> text != null).toList();
    }

    static List<String> texts(List<Drawn> drawn)
    {
        return formatted(drawn).stream().map(ChatFormatting::stripFormatting).toList();
    }
}
