package com.selritec.cutscenesync.mixin;

import net.minecraft.class_1011;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the pixel buffer pointer of class_1011.
 */
@Mixin(class_1011.class)
public interface NativeImageAccessor {
    /**
     * Must match the field name in class_1011, since the getter is generated from it.
     */
    @Accessor("pointer")
    long cutscenesync$getPointer();
}
