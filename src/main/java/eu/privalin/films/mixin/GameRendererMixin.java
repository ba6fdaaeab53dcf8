/*
 * Skips the world render while the film screen covers the whole window (FilmManager.coversScreen,
 * which honours the skipWorldWhileFilm setting).
 */
package eu.privalin.films.mixin;

import eu.privalin.films.film.FilmManager;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class GameRendererMixin {

    @Inject(method = "renderLevel", at = @At("HEAD"), cancellable = true)
    private void privalin$skipWorld(DeltaTracker deltaTracker, CallbackInfo ci) {
        if (FilmManager.coversScreen()) ci.cancel();
    }
}
