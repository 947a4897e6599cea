package com.sellerel.debugcanvas.mixin;

import com.sellerel.debugcanvas.client.DebugOverlay120;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.DebugScreenOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DebugScreenOverlay.class)
public abstract class DebugHudMixin {

    @Inject(method = "renderLines", at = @At("HEAD"), cancellable = true)
    private void onDrawText(GuiGraphicsExtractor context, List<String> text, boolean left, int width, CallbackInfo ci) {
        // When this check fails, neither pass is cancelled and nothing is stored, so the stock
        // text draws unchanged.
        if (!Minecraft.getInstance().getDebugOverlay().showDebugScreen()) return;

        // The vanilla DebugScreenOverlay calls renderLines twice: once for left text
        // (left=true), once for right text (left=false). We combine both and
        // render a single merged panel, cancelling both vanilla passes.
        if (left) {
            DebugOverlay120.INSTANCE.captureLeft(text);
        } else {
            DebugOverlay120.INSTANCE.renderCapturedColumns(context, text, width);
        }

        // Cancelling the left pass too means its text appears only inside the merged panel.
        ci.cancel();
    }

    @Inject(method = "render", at = @At("HEAD"))
    private void onRender(GuiGraphicsExtractor context, CallbackInfo ci) {
        // Every frame, so the last columns fade out once the debug screen is off; while it is
        // shown this returns at once.
        DebugOverlay120.INSTANCE.renderClosingAnimation(context);
    }
}
