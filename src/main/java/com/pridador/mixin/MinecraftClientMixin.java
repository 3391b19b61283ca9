package com.pridador.mixin;

import com.pridador.NetworthTracker;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels opening a screen at HEAD when {@link NetworthTracker#interceptScreen} claims it,
 * so the screen never becomes current.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_310.class)
public class MinecraftClientMixin {

    /**
     * HEAD injection lets the cancel happen before any current-screen state changes.
     */
    @Inject(method = "method_1507", at = @At("HEAD"), cancellable = true)
    private void pridador$silentAhHistory(class_437 screen, CallbackInfo ci) {
        // A null screen, used to close the current one, is never intercepted.
        if (screen != null && NetworthTracker.INSTANCE.interceptScreen(screen)) ci.cancel();
    }
}
