/* Stand-in for Minecraft (served by no registry we reach): the background music. */
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;

public class MusicManager {

    private final Minecraft minecraft;

    public MusicManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void stopPlaying() {
        minecraft.say("[game] music stopped");
    }
}
