/*
 * Stand-in for Minecraft (served by no registry we reach): the world render draws a plain world
 * colour and counts the frames it drew. Mixin HEAD injections run first and may cancel it.
 */
package net.minecraft.client.renderer;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class GameRenderer {

    private GuiGraphicsExtractor graphics;
    public int worldFrames;

    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        this.graphics = graphics;
        renderLevel(deltaTracker);
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        if (KnotClient.injectHead("renderLevel", deltaTracker)) return;
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xFF6FA8DC);
        worldFrames++;
    }
}
