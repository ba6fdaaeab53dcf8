/* Stand-in for Minecraft (served by no registry we reach): the game language and sound volumes. */
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {

    public String languageCode = "en_us";
    public final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public float getFinalSoundSourceVolume(SoundSource source) {
        float master = volumes.getOrDefault(SoundSource.MASTER, 1f);
        return source == SoundSource.MASTER ? master : master * volumes.getOrDefault(source, 1f);
    }
}
