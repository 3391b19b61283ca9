/*
 * Mixin accessor interface that exposes the private field field_2154 of class_355 through a
 * generated getter.
 */
package com.pridador.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT) @Mixin(class_355.class)
public interface PlayerListHudAccessor {
    /**
     * Mixin supplies this body at load time; callers cast a class_355 instance to this interface
     * to read it.
     */
    @Accessor("field_2154") class_2561 getFooter();
}
