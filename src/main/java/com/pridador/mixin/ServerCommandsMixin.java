package com.pridador.mixin;

import com.pridador.ServerCommands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2172;
import net.minecraft.class_2641;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the server's command list when the command tree packet has been handled
 * (at RETURN). Snapshots the lowercased root children into {@link ServerCommands}.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = class_634.class, priority = 500)
public abstract class ServerCommandsMixin {

    /**
     * The handler's own dispatcher, read after the packet has filled it.
     */
    @Shadow
    private CommandDispatcher<class_2172> field_3696;

    // require = 0 keeps this capture best-effort: if the target can't be found, the injection
    // is skipped instead of aborting the client.
    @Inject(method = "method_11145", at = @At("RETURN"), require = 0)
    private void lsm$snapshotServerCommands(class_2641 packet, CallbackInfo ci) {
        // Best-effort: any failure leaves the previous command set untouched.
        try {
            // A set, so duplicate root names are kept once.
            Set<String> names = new HashSet<>();
            for (CommandNode<class_2172> child : field_3696.getRoot().getChildren()) {
                // Lowercased with Locale.ROOT so that lookups don't change with the system locale.
                if (child.getName() != null) names.add(child.getName().toLowerCase(Locale.ROOT));
            }
            // Replaces the whole set with the root commands from this packet.
            ServerCommands.set(names);
        } catch (Exception ignored) {}
    }
}
