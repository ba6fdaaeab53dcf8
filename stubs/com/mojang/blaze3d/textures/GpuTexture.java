/* Stand-in for Minecraft's render device (served by no registry we reach): a texture held as an image. */
package com.mojang.blaze3d.textures;

import java.awt.image.BufferedImage;

public final class GpuTexture {

    public final BufferedImage image;

    public GpuTexture(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }
}
