/*
 * Stand-in for Minecraft's render system (served by no registry we reach): a device that writes
 * RGBA pixels into a texture, and the sampler cache.
 */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;

import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;

public final class RenderSystem {

    public record GpuSampler(FilterMode filter) {}

    public static final class SamplerCache {
        public GpuSampler getClampToEdge(FilterMode filter) {
            return new GpuSampler(filter);
        }
    }

    public static final class CommandEncoder {
        /** Writes a width x height block of RGBA bytes at (x, y) of the texture. */
        public void writeToTexture(GpuTexture texture, ByteBuffer rgba, int mipLevel, int depth, int x, int y, int width, int height) {
            int[] argb = ((DataBufferInt) texture.image.getRaster().getDataBuffer()).getData();
            int stride = texture.image.getWidth();
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int i = (row * width + col) * 4;
                    int r = rgba.get(i) & 255, g = rgba.get(i + 1) & 255, b = rgba.get(i + 2) & 255, a = rgba.get(i + 3) & 255;
                    argb[(y + row) * stride + x + col] = a << 24 | r << 16 | g << 8 | b;
                }
            }
        }
    }

    public static final class GpuDevice {
        public CommandEncoder createCommandEncoder() {
            return new CommandEncoder();
        }
    }

    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }
}
