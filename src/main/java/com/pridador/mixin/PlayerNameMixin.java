package com.pridador.mixin;

import com.pridador.Nameplate;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_2561;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Decorates a player's name via {@link Nameplate#decorate}; on any error the
 * original name is returned unchanged.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1657.class)
public abstract class PlayerNameMixin {
    /**
     * Runs on every return of the name method, so each caller sees the decorated name.
     */
    @ModifyReturnValue(method = "method_5476", at = @At("RETURN"))
    private class_2561 lsm$decorateName(class_2561 original) {
        // Any exception falls back to the undecorated name, so name display never fails here.
        try { return Nameplate.decorate(original, (class_1657) (Object) this); }
        catch (Exception e) { return original; }
    }
}
