// The start, in place of the game: does the named loader's part (ModLoading), sets up a stand-in
// world with a moving player and a targeted block, then runs frames with F3 on and then off and
// prints what each frame drew.
package standin;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class Example
{
    private static final int FRAMES = 7;
    private static final long FRAME_MS = 50L;

    private Example()
    {
    }

    public static void main(String[] args) throws Exception
    {
        String loader = args.length > 0 ? args[0] : "fabric";
        Window window = new Window(1920, 1080);
        window.setGuiScale(window.calculateScale(2, false));
        Minecraft minecraft = new Minecraft(window, loader);
        System.out.println(loader + " created " + ModLoading.load(loader).getClass().getName());

        // The integrated server runs the same loader, so it reports the same brand.
        ClientPacketListener connection = new ClientPacketListener(loader);
        LocalPlayer player = new LocalPlayer(connection, "Player");
        connection.addPlayerInfo(player.getUUID(), new PlayerInfo(23));
        player.setPos(10.5, 64.0, -3.25);
        player.setYRot(180.0F);
        player.setOnGround(true);
        minecraft.player = player;
        minecraft.level = new ClientLevel();
        minecraft.gameMode = new MultiPlayerGameMode();
        BlockPos target = new BlockPos(10, 63, -5);
        minecraft.level.setBlock(target, new BlockState(new Block("Stone")));
        minecraft.hitResult = new BlockHitResult(target);

        minecraft.getDebugOverlay().toggleOverlay();
        frames(minecraft, "F3 on");
        minecraft.getDebugOverlay().toggleOverlay();
        frames(minecraft, "F3 off");
    }

    /**
     * Each frame, the player walks 0.1 blocks north, and each text is printed with its place,
     * its opacity out of 255 and its formatting codes taken out; fills are only counted.
     */
    private static void frames(Minecraft minecraft, String title) throws InterruptedException
    {
        long start = System.currentTimeMillis();
        for (int frame = 0; frame < FRAMES; frame++)
        {
            LocalPlayer player = minecraft.player;
            player.xOld = player.getX();
            player.yOld = player.getY();
            player.zOld = player.getZ();
            player.setPos(player.getX(), player.getY(), player.getZ() - 0.1);

            GuiGraphicsExtractor graphics = minecraft.renderFrame();
            long texts = graphics.drawn().stream().filter(drawn -> drawn.text() != null).count();
            System.out.printf("== %s, frame %d at %d ms: %d texts, %d fills%n", title, frame,
                System.currentTimeMillis() - start, texts, graphics.drawn().size() - texts);
            for (GuiGraphicsExtractor.Drawn drawn : graphics.drawn())
            {
                if (drawn.text() != null)
                {
                    System.out.printf("  x=%4.0f y=%4.0f a=%3d  %s%n", drawn.x(), drawn.y(), drawn.color() >>> 24,
                        ChatFormatting.stripFormatting(drawn.text()));
                }
            }
            Thread.sleep(FRAME_MS);
        }
    }
}
