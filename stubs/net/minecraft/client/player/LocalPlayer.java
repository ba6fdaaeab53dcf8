/* Stand-in for Minecraft (served by no registry we reach): the player; overlay messages show above the hotbar. */
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class LocalPlayer {

    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void sendOverlayMessage(Component message) {
        minecraft.say("[game] overlay: " + message.getString());
    }
}
