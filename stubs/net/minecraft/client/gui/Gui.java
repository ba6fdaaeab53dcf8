/* Stand-in for Minecraft (served by no registry we reach): holds the open screen. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {

    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
            minecraft.say("[game] screen closed: " + screen.getClass().getSimpleName());
        }
        // Null leaves no screen at all here, whereas the game opens the title screen when no world
        // is loaded.
        screen = next;
        if (next != null) {
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
            minecraft.say("[game] screen opened: " + next.getClass().getSimpleName() + " \"" + next.getTitle().getString() + "\"");
        }
    }
}
