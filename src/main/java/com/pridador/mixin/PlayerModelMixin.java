/*
 * Runs after class_591's method_62110 and, for players named in PridaDorClient.usingDetail,
 * overwrites the arm rotations that method set; other players keep them.
 */
package com.pridador.mixin;

import com.pridador.PridaDorClient;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_591.class)
public abstract class PlayerModelMixin {
    // Players found in usingDetail are posed with both arms held forward.
    @Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("TAIL"))
    private void pridador$holdTablet(class_10055 state, CallbackInfo ci) {
        // Without field_53525 there is no name to look up, so the pose is left as the method set
        // it.
        if (state.field_53525 == null) {
            return;
        }
        // The name is lowercased with Locale.ROOT, so "Steve" matches the key "steve" whatever the
        // default locale.
        if (!PridaDorClient.usingDetail.containsKey(state.field_53525.getString().toLowerCase(Locale.ROOT))) {
            return;
        }

        // The cast goes through Object because the mixin class is not a class_591 at compile time.
        class_591 model = (class_591) (Object) this;
        class_630 rightArm = model.field_3401;
        class_630 leftArm = model.field_27433;
        rightArm.field_3654 = -1.4F;
        rightArm.field_3675 = 0.25F;
        rightArm.field_3674 = 0.15F;
        // The left arm takes the negated field_3675 and field_3674 values of the right, mirroring
        // it.
        leftArm.field_3654 = -1.4F;
        leftArm.field_3675 = -0.25F;
        leftArm.field_3674 = -0.15F;
    }
}
