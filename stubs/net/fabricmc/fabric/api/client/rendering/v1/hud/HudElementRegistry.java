/* Stand-in for Fabric API (served by no registry we reach): HUD layers drawn after the screen. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {

    public interface HudElement {
        void render(GuiGraphicsExtractor graphics, DeltaTracker tickCounter);
    }

    private static final List<HudElement> LAYERS = new CopyOnWriteArrayList<>();

    public static void addLast(Identifier id, HudElement element) {
        LAYERS.add(element);
    }

    public static List<HudElement> layers() {
        return LAYERS;
    }
}
