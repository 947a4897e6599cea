package com.sellerel.debugcanvas.mixin;

import com.sellerel.debugcanvas.client.DebugOverlayFabric120;

import java.util.Collections;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_340;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_340.class)
public abstract class DebugHudMixin {

    @Shadow @Final private class_310 field_2079;
    @Shadow @Final private class_327 field_2081;

    @Unique private List<String> debugcanvas$savedLeftText;

    @Inject(method = "method_51745", at = @At("HEAD"), cancellable = true)
    private void onDrawText(class_332 context, List<String> text, boolean left, CallbackInfo ci) {
        // When this check fails, neither pass is cancelled and nothing is stored, so the stock
        // text draws unchanged.
        if (!field_2079.method_53526().method_53536()) return;

        // The vanilla DebugHud calls method_51745 twice: once for left text
        // (left=true), once for right text (left=false). We combine both and
        // render a single merged panel, cancelling both vanilla passes.
        if (left) {
            debugcanvas$savedLeftText = text;
        } else {
            // A right pass with no stored left text still renders, using an empty left column.
            List<String> leftText = debugcanvas$savedLeftText != null
                ? debugcanvas$savedLeftText : Collections.emptyList();
            DebugOverlayFabric120.render(context, field_2079, field_2081, leftText, text);
            // Clearing here stops one frame's left text from merging into a later right pass.
            debugcanvas$savedLeftText = null;
        }

        // Cancelling the left pass too means its text appears only inside the merged panel.
        ci.cancel();
    }
}
