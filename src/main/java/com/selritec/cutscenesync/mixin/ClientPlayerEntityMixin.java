package com.selritec.cutscenesync.mixin;

import com.selritec.cutscenesync.client.CutsceneSyncClient;

import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-side freeze, applied to class_746.
 *
 * While a cutscene is active, the local player's velocity is zeroed at the
 * start of every tick and the flying flag is cleared, so the client does not
 * drift.
 */
@Mixin(class_746.class)
public abstract class ClientPlayerEntityMixin {

    @Inject(method = "tick", at = @At("HEAD"))
    private void siac_tickHead(CallbackInfo ci) {
        CutsceneSyncClient c = CutsceneSyncClient.getInstance();
        // Without a client instance or an active cutscene, return early so the tick runs
        // unchanged.
        if (c == null || !c.isActive()) return;

        // The double cast compiles because this mixin is merged into class_746 at runtime.
        class_746 self = (class_746) (Object) this;

        // Stop all movement.
        self.method_18800(0.0, 0.0, 0.0);

        if (self.method_31549().field_7479) {
            self.method_31549().field_7479 = false;
        }
    }
}
