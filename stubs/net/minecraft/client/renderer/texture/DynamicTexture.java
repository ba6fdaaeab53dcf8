/* Stand-in for Minecraft (served by no registry we reach): a texture the mod writes pixels into. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTexture;

import java.util.function.Supplier;

public class DynamicTexture implements AutoCloseable {

    private GpuTexture texture;

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useMipmaps) {
        texture = new GpuTexture(width, height);
    }

    public GpuTexture getTexture() {
        return texture;
    }

    /** The stand-in's view of a texture is the texture itself. */
    public GpuTexture getTextureView() {
        return texture;
    }

    @Override
    public void close() {
        texture = null;
    }
}
