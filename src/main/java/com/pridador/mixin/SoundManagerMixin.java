package com.pridador.mixin;

import com.pridador.NetworthTracker;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1113;
import net.minecraft.class_1140;
import net.minecraft.class_1144;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While {@code NetworthTracker.isHeadlessSoundSuppressed()} is on and no screen is open,
 * mutes menu-like sounds (matched by sound id path) by returning the
 * {@link class_1140.class_11518#field_60955} result instead of playing them.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1144.class)
public class SoundManagerMixin {

    /**
     * The full descriptor pins the overload whose return type this callback must supply.
     */
    @Inject(method = "method_4873(Lnet/minecraft/class_1113;)Lnet/minecraft/class_1140$class_11518;",
            at = @At("HEAD"), cancellable = true)
    private void pridador$muteHeadlessGuiSound(class_1113 sound,
                                                      CallbackInfoReturnable<class_1140.class_11518> cir) {
        // Cheapest checks first, so normal play never reaches the id lookup.
        if (sound == null || !NetworthTracker.INSTANCE.isHeadlessSoundSuppressed()) return;
        // Sounds play normally while a screen is open.
        if (class_310.method_1551().field_1755 != null) return;
        class_2960 id = sound.method_4775();
        // Only sounds with a matching id path are muted; all others play even during suppression.
        if (id != null && isHeadlessMenuSound(id.method_12832())) {
            // Setting a return value cancels the call, so the sound is never played.
            cir.setReturnValue(class_1140.class_11518.field_60955);
        }
    }

    /** Sound id paths treated as menu/GUI feedback. */
    private static boolean isHeadlessMenuSound(String path) {
        // Substring checks, so any path containing these words matches, even outside menus.
        if (path == null) return false;
        if (path.contains("amethyst")) return true;
        // Only chest opening matches, not closing.
        if (path.contains("chest") && path.endsWith(".open")) return true;
        if (path.contains("click") || path.contains("button")) return true;
        if (path.contains("page")) return true;
        if (path.contains("note_block") || path.contains("pling")) return true;
        return false;
    }
}
