/*
 * Draws a GPU widget and a CPU widget, each a spinning pixel fan beside a usage percentage, and
 * keeps those percentages fresh on background threads. Class initialization starts a CPU sampler
 * that polls the JVM's process CPU load every 500 ms and a GPU sampler that reads lines from an
 * external query command. Both write volatile fields that the render thread reads, where -1 is
 * shown as "--%". Fan angles advance by real elapsed time on each render call, and a shutdown hook
 * stops the query process if it is still running.
 */
package com.sellerel.debugcanvas.client;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class HardwareWidgetRenderer
{
    /**
     * The overlay uses this width to place the widgets beside or below its right column.
     */
    public static final int WIDGET_WIDTH = 82;
    public static final int WIDGET_HEIGHT = 17;
    public static final int WIDGET_GAP = 3;
    /**
     * Two stacked widgets plus the gap between them: 17 * 2 + 3 = 37.
     */
    public static final int TOTAL_HEIGHT = WIDGET_HEIGHT * 2 + WIDGET_GAP;

    /**
     * Null when the platform bean is not this extended type, which leaves the CPU reading at
     * "--%".
     */
    private static final OperatingSystemMXBean OS_BEAN = operatingSystemBean();

    /**
     * Latest readings 0..100, or -1 when unknown; volatile because sampler threads write them and
     * the render thread reads them.
     */
    private static volatile int processCpuPercent = -1;
    private static volatile int gpuPercent = -1;
    /**
     * Running query process, kept so the shutdown hook can stop it; null before it starts and
     * after it ends.
     */
    private static volatile Process gpuSamplerProcess;

    /**
     * Written and read only by advanceAnimation and renderHardwareWidgets.
     */
    private static long lastAnimationNanos;
    private static double gpuFanAngle;
    private static double cpuFanAngle;

    /**
     * Reading the widget size constants does not run this, since they are compile-time constants;
     * the first renderHardwareWidgets call does.
     */
    static
    {
        startUsageSamplers();
    }

    public static void renderHardwareWidgets(GuiGraphicsExtractor graphics, Font font,
                                             int startX, int startY, int alpha, float progress)
    {
        advanceAnimation(System.nanoTime());

        int clampedAlpha = Math.max(4, Math.min(255, alpha));
        int textAlpha = clampedAlpha << 24;
        // At progress 0 the widgets sit 10 px left of startX and reach it at progress 1.
        int x = startX - Math.round((1.0F - progress) * 10.0F);

        // Both fans have radius 7 and are centered 8 px in from the widget's corner; the GPU fan
        // has 6 blades and the CPU fan 7.
        renderFan(graphics, x + 8, startY + 8, 7, gpuFanAngle, 6, clampedAlpha, 0x22D3EE);
        drawReading(graphics, font, x + 20, startY + 3, "GPU", gpuReading(), textAlpha, ChatFormatting.AQUA);

        int cpuY = startY + WIDGET_HEIGHT + WIDGET_GAP;
        renderFan(graphics, x + 8, cpuY + 8, 7, cpuFanAngle, 7, clampedAlpha, 0xC084FC);
        drawReading(graphics, font, x + 20, cpuY + 3, "CPU", cpuReading(), textAlpha, ChatFormatting.LIGHT_PURPLE);
    }

    private static void drawReading(GuiGraphicsExtractor graphics, Font font, int x, int y,
                                    String device, String usage, int textAlpha, ChatFormatting deviceColor)
    {
        String text = "" + deviceColor + ChatFormatting.BOLD + device
            + ChatFormatting.DARK_GRAY + "  " + ChatFormatting.WHITE + usage;
        graphics.text(font, text, x, y, textAlpha | 0x00FFFFFF, true);
    }

    private static void advanceAnimation(long nowNanos)
    {
        // The first call only records the time, so the fans start still.
        if (lastAnimationNanos == 0L)
        {
            lastAnimationNanos = nowNanos;
            return;
        }

        // Negative gaps count as 0 and steps are capped at 0.05 s, so a 2 s pause turns the GPU
        // fan only 0.05 * 6.2 = 0.31 rad.
        double elapsedSeconds = Math.min(0.05, Math.max(0.0, (nowNanos - lastAnimationNanos) / 1_000_000_000.0));
        lastAnimationNanos = nowNanos;

        gpuFanAngle = (gpuFanAngle + elapsedSeconds * 6.2) % (Math.PI * 2.0);
        cpuFanAngle = (cpuFanAngle + elapsedSeconds * 8.5) % (Math.PI * 2.0);
    }

    private static String gpuReading()
    {
        return gpuPercent < 0 ? "--%" : gpuPercent + "%";
    }

    private static String cpuReading()
    {
        return processCpuPercent < 0 ? "--%" : processCpuPercent + "%";
    }

    private static OperatingSystemMXBean operatingSystemBean()
    {
        var bean = ManagementFactory.getOperatingSystemMXBean();
        return bean instanceof OperatingSystemMXBean ? (OperatingSystemMXBean) bean : null;
    }

    private static void startUsageSamplers()
    {
        Thread cpuSampler = new Thread(() ->
        {
            while (!Thread.currentThread().isInterrupted())
            {
                if (OS_BEAN != null)
                {
                    double load = OS_BEAN.getProcessCpuLoad();
                    // A negative load means unavailable and maps to -1; otherwise it is capped at
                    // 1.0 and rounded, e.g. 0.237 gives 24.
                    processCpuPercent = load < 0.0 ? -1 : (int) Math.round(Math.min(1.0, load) * 100.0);
                }
                try
                {
                    Thread.sleep(500L);
                }
                catch (InterruptedException interrupted)
                {
                    // Restoring the interrupt flag lets the while test end the loop.
                    Thread.currentThread().interrupt();
                }
            }
        }, "DebugCanvas-CPU-Sampler");
        // Daemon threads do not keep the JVM running at exit.
        cpuSampler.setDaemon(true);
        cpuSampler.start();

        Thread gpuSampler = new Thread(HardwareWidgetRenderer::readNvidiaUsage, "DebugCanvas-GPU-Sampler");
        gpuSampler.setDaemon(true);
        gpuSampler.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
        {
            // Reads the volatile field once, so a concurrent reset to null cannot slip between the
            // check and destroy.
            Process process = gpuSamplerProcess;
            if (process != null)
            {
                process.destroy();
            }
        }, "DebugCanvas-GPU-Sampler-Shutdown"));
    }

    /**
     * Reads the command's output until the stream ends; each line of one to three digits becomes
     * the reading, clamped to 100, and other lines, including merged error output, are skipped. A
     * failure to start or read sets -1, while a normal end leaves the last value.
     */
    private static void readNvidiaUsage()
    {
        try
        {
            Process process = new ProcessBuilder("nvidia-smi", "--id=0", "--query-gpu=utilization.gpu",
                "--format=csv,noheader,nounits", "--loop-ms=1000").redirectErrorStream(true).start();
            gpuSamplerProcess = process;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    String value = line.trim();
                    if (!value.matches("\\d{1,3}"))
                    {
                        continue;
                    }
                    gpuPercent = Math.max(0, Math.min(100, Integer.parseInt(value)));
                }
            }
            finally
            {
                // Stops the process and clears the field however reading ended.
                process.destroy();
                gpuSamplerProcess = null;
            }
        }
        catch (Exception ignored)
        {
            gpuPercent = -1;
        }
    }

    /**
     * Paints a fan pixel by pixel inside the radius, leaving out the center for the hub. A pixel
     * belongs to a blade when its angle lies within 48% of the blade spacing past that blade's
     * edge; the edge shifts by up to 0.48 rad at the rim to curve it. The pixel is brightest at
     * the edge and only 20% toward the accent at the far side.
     */
    private static void renderFan(GuiGraphicsExtractor graphics, int cx, int cy, int radius,
                                  double baseAngle, int blades, int alpha, int accent)
    {
        int radiusSquared = radius * radius;
        double bladeStep = Math.PI * 2.0 / blades;
        double bladeArc = bladeStep * 0.48;

        for (int dy = -radius; dy <= radius; dy++)
        {
            for (int dx = -radius; dx <= radius; dx++)
            {
                int distanceSquared = dx * dx + dy * dy;
                // Distance squared at most 2 covers exactly the 3x3 block the hub fills later.
                if (distanceSquared <= 2 || distanceSquared > radiusSquared)
                {
                    continue;
                }

                double distance = Math.sqrt(distanceSquared) / radius;
                double angle = Math.atan2(dy, dx);
                // atan2 returns -π..π; shifting to 0..2π matches the range of the blade
                // differences.
                if (angle < 0.0)
                {
                    angle += Math.PI * 2.0;
                }

                for (int blade = 0; blade < blades; blade++)
                {
                    double curved = baseAngle + blade * bladeStep + distance * 0.48;
                    double difference = (angle - curved) % (Math.PI * 2.0);
                    // Java's % keeps the sign of the dividend, so negative differences are moved
                    // into 0..2π.
                    if (difference < 0.0)
                    {
                        difference += Math.PI * 2.0;
                    }
                    if (difference >= bladeArc)
                    {
                        continue;
                    }

                    double sweep = 1.0 - difference / bladeArc;
                    // Blades use 235/255 of the alpha, e.g. 255 gives 235.
                    int color = (alpha * 235 / 255) << 24 | mixColor(0x334155, accent, 0.20 + sweep * 0.80);
                    graphics.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
                    // The first matching blade paints the pixel, and the remaining blades are
                    // skipped.
                    break;
                }
            }
        }

        int hub = (alpha * 245 / 255) << 24 | (accent & 0x00FFFFFF);
        graphics.fill(cx - 1, cy - 1, cx + 2, cy + 2, hub);
    }

    /**
     * Blends each channel of two 0xRRGGBB colors linearly and truncates; e.g. red halfway from
     * 0x33 to 0x22 is (int) (51 - 8.5) = 42.
     */
    private static int mixColor(int from, int to, double amount)
    {
        int red = (int) ((from >> 16 & 0xFF) + ((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * amount);
        int green = (int) ((from >> 8 & 0xFF) + ((to >> 8 & 0xFF) - (from >> 8 & 0xFF)) * amount);
        int blue = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * amount);
        return red << 16 | green << 8 | blue;
    }
}
