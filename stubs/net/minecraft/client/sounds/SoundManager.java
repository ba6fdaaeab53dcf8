/*
 * Stand-in for Minecraft (served by no registry we reach): the sound engine opens the default
 * OpenAL device and makes its context current for the process, as the game does, so the mod's
 * OpenAL sources play. Pause and resume of the game's own sounds are printed.
 */
package net.minecraft.client.sounds;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

public class SoundManager {

    private final Minecraft minecraft;
    private long device;
    private long context;

    public SoundManager(Minecraft minecraft) {
        this.minecraft = minecraft;
        try {
            device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0) throw new IllegalStateException("no sound device");
            var caps = ALC.createCapabilities(device);
            context = ALC10.alcCreateContext(device, (IntBuffer) null);
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(caps);
        } catch (Throwable t) {
            minecraft.say("[game] sound engine unavailable: " + t);
        }
    }

    public void pauseAllExcept(SoundSource... keep) {
        minecraft.say("[game] sounds paused except " + Arrays.toString(keep));
    }

    public void resume() {
        minecraft.say("[game] sounds resumed");
    }

    public void close() {
        if (context != 0) ALC10.alcDestroyContext(context);
        if (device != 0) ALC10.alcCloseDevice(device);
    }
}
