/*
 * Draws two small animated fan gauges that show GPU usage and this process's CPU usage. The values
 * come from two daemon threads started when the class loads. The CPU thread polls the JVM's
 * extended operating-system bean every 500 ms, and the GPU thread runs nvidia-smi in looping mode
 * and parses each printed line. Both publish through volatile ints in which -1 means no reading,
 * shown as "--%". The fan angles advance on the rendering thread from the real time between calls.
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

public final class HardwareWidgetRenderer {
    public static final int WIDGET_WIDTH = 82;
    public static final int WIDGET_HEIGHT = 17;
    public static final int WIDGET_GAP = 3;
    /**
     * Two widgets stacked with one gap: 17 × 2 + 3 = 37 px.
     */
    public static final int TOTAL_HEIGHT = WIDGET_HEIGHT * 2 + WIDGET_GAP;

    /**
     * Null when the platform bean is not the com.sun extension, in which case the CPU reading
     * stays at -1.
     */
    private static final OperatingSystemMXBean OS_BEAN = operatingSystemBean();

    /**
     * Volatile because sampler threads write these values and the rendering thread reads them.
     */
    private static volatile int processCpuPercent = -1;
    private static volatile int gpuPercent = -1;
    private static volatile Process gpuSamplerProcess;

    /**
     * Used only by the rendering thread. A value of 0 means no frame has been timed yet.
     */
    private static long lastAnimationNanos;
    private static double gpuFanAngle;
    private static double cpuFanAngle;

    static {
        // Runs once, at class initialization, so the samplers start on first use of this class.
        startUsageSamplers();
    }

    public static void renderHardwareWidgets(GuiGraphicsExtractor graphics, Font font, int startX, int startY, int alpha, float progress) {
        advanceAnimation(System.nanoTime());

        int clampedAlpha = Math.max(4, Math.min(255, alpha));
        int textAlpha = clampedAlpha << 24;
        // Slides the widgets in from 10 px to the left, so progress 0.5 draws them 5 px left of
        // startX.
        int x = startX - Math.round((1.0F - progress) * 10.0F);

        // Each fan is centered 8 px into its widget with radius 7. The GPU fan has 6 blades and
        // the CPU fan 7, and the CPU widget sits 20 px lower.
        renderFan(graphics, x + 8, startY + 8, 7, gpuFanAngle, 6, clampedAlpha, 0x22D3EE);
        drawReading(graphics, font, x + 20, startY + 3, "GPU", gpuReading(), textAlpha, ChatFormatting.AQUA);

        int cpuY = startY + WIDGET_HEIGHT + WIDGET_GAP;
        renderFan(graphics, x + 8, cpuY + 8, 7, cpuFanAngle, 7, clampedAlpha, 0xC084FC);
        drawReading(graphics, font, x + 20, cpuY + 3, "CPU", cpuReading(), textAlpha, ChatFormatting.LIGHT_PURPLE);
    }

    private static void drawReading(GuiGraphicsExtractor graphics, Font font, int x, int y, String device, String usage, int textAlpha, ChatFormatting deviceColor) {
        // Draw one compact line: "GPU  45%" or "CPU  32%".
        String text = "" + deviceColor + ChatFormatting.BOLD + device
                + ChatFormatting.DARK_GRAY + "  "
                + ChatFormatting.WHITE + usage;
        graphics.text(font, text, x, y, textAlpha | 0x00FFFFFF, true);
    }

    private static void advanceAnimation(long nowNanos) {
        // The first call only records the time, so the fans do not jump on their first frame.
        if (lastAnimationNanos == 0L) {
            lastAnimationNanos = nowNanos;
            return;
        }

        // Limits each step to 0–50 ms so a pause or clock jump cannot spin the fans far. The rates
        // are 6.2 and 8.5 radians per second, wrapped at 2π.
        double elapsedSeconds = Math.min(0.05, Math.max(0.0, (nowNanos - lastAnimationNanos) / 1_000_000_000.0));
        lastAnimationNanos = nowNanos;
        gpuFanAngle = (gpuFanAngle + elapsedSeconds * 6.2) % (Math.PI * 2.0);
        cpuFanAngle = (cpuFanAngle + elapsedSeconds * 8.5) % (Math.PI * 2.0);
    }

    private static String gpuReading() {
        return gpuPercent < 0 ? "--%" : gpuPercent + "%";
    }

    private static String cpuReading() {
        return processCpuPercent < 0 ? "--%" : processCpuPercent + "%";
    }

    private static OperatingSystemMXBean operatingSystemBean() {
        java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        return bean instanceof OperatingSystemMXBean extended ? extended : null;
    }

    private static void startUsageSamplers() {
        Thread cpuSampler = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                if (OS_BEAN != null) {
                    double load = OS_BEAN.getProcessCpuLoad();
                    // A negative load means unavailable and maps to -1. Otherwise the load is
                    // capped at 1 and rounded to a percent, so 0.314 becomes 31.
                    processCpuPercent = load < 0.0 ? -1 : (int) Math.round(Math.min(1.0, load) * 100.0);
                }
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so the loop condition ends the thread.
                    Thread.currentThread().interrupt();
                }
            }
        }, "DebugCanvas-CPU-Sampler");
        // A daemon thread does not keep the JVM running at exit.
        cpuSampler.setDaemon(true);
        cpuSampler.start();

        Thread gpuSampler = new Thread(HardwareWidgetRenderer::readNvidiaUsage, "DebugCanvas-GPU-Sampler");
        gpuSampler.setDaemon(true);
        gpuSampler.start();

        // The hook destroys the looping nvidia-smi child on exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Process process = gpuSamplerProcess;
            if (process != null) {
                process.destroy();
            }
        }, "DebugCanvas-GPU-Sampler-Shutdown"));
    }

    private static void readNvidiaUsage() {
        try {
            // Asks for GPU 0 utilization as a bare number once a second. Error output is merged
            // in, so error text simply fails the digit check below.
            Process process = new ProcessBuilder(
                    "nvidia-smi",
                    "--id=0",
                    "--query-gpu=utilization.gpu",
                    "--format=csv,noheader,nounits",
                    "--loop-ms=1000"
            ).redirectErrorStream(true).start();
            gpuSamplerProcess = process;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String value = line.trim();
                    // Accepts only lines of one to three digits and clamps them to 0–100.
                    if (value.matches("\\d{1,3}")) {
                        gpuPercent = Math.max(0, Math.min(100, Integer.parseInt(value)));
                    }
                }
            } finally {
                process.destroy();
                gpuSamplerProcess = null;
            }
        } catch (Exception ignored) {
            gpuPercent = -1;
        }
    }

    /**
     * Checks each pixel of the disk except the center, where distance squared is at most 2. A
     * pixel belongs to the first blade whose leading edge, base + j × step + 0.48 × normalized
     * distance, lies within 48 % of a step before the pixel's angle. With 6 blades the step is
     * about 1.047 rad and the arc about 0.503 rad.
     */
    private static void renderFan(GuiGraphicsExtractor graphics, int cx, int cy, int radius, double baseAngle, int blades, int alpha, int accent) {
        int radiusSquared = radius * radius;
        double bladeStep = Math.PI * 2.0 / blades;
        double bladeArc = bladeStep * 0.48;

        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int distanceSquared = dx * dx + dy * dy;
                if (distanceSquared <= 2 || distanceSquared > radiusSquared) {
                    continue;
                }

                double distance = Math.sqrt(distanceSquared) / radius;
                double angle = Math.atan2(dy, dx);
                if (angle < 0.0) {
                    angle += Math.PI * 2.0;
                }

                for (int blade = 0; blade < blades; blade++) {
                    double curved = baseAngle + blade * bladeStep + distance * 0.48;
                    double difference = (angle - curved) % (Math.PI * 2.0);
                    if (difference < 0.0) {
                        difference += Math.PI * 2.0;
                    }
                    if (difference < bladeArc) {
                        double sweep = 1.0 - difference / bladeArc;
                        // Sweep is 1 at the blade's leading edge, giving the full accent color,
                        // and falls toward a 20 % mix at the trailing edge. Alpha is scaled by
                        // 235/255.
                        int color = (alpha * 235 / 255 << 24) | mixColor(0x334155, accent, 0.20 + sweep * 0.80);
                        graphics.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
                        break;
                    }
                }
            }
        }

        // Draws a 3 × 3 hub in the accent color over the center.
        int hub = (alpha * 245 / 255 << 24) | (accent & 0x00FFFFFF);
        graphics.fill(cx - 1, cy - 1, cx + 2, cy + 2, hub);
    }

    private static int mixColor(int from, int to, double amount) {
        // Interpolates each channel linearly and truncates. For example, red from 0x33 (51) to
        // 0xC0 (192) at 0.5 gives 121.
        int red = (int) (((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * amount);
        int green = (int) (((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * amount);
        int blue = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * amount);
        return (red << 16) | (green << 8) | blue;
    }
}
