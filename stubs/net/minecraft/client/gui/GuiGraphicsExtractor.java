/*
 * Stand-in for Minecraft (served by no registry we reach): draws GUI elements into the frame image
 * through the pose, which starts at the GUI scale.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {

    private final Graphics2D g;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int guiWidth;
    private final int guiHeight;

    public GuiGraphicsExtractor(BufferedImage frame, int guiScale) {
        g = frame.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The GUI scale sits in the pose itself here, so pose() starts as a scale of 2, whereas in
        // the game the pose starts as identity and the projection applies the scale.
        pose.scale(guiScale);
        guiWidth = frame.getWidth() / guiScale;
        guiHeight = frame.getHeight() / guiScale;
    }

    public Matrix3x2fStack pose() { return pose; }
    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }

    private Graphics2D transformed() {
        g.setTransform(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
        return g;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        Graphics2D t = transformed();
        t.setColor(new Color(argb, true));
        t.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Draws the texture's part u1..u2, v1..v2 (0..1) into the rectangle x1,y1 to x2,y2. */
    public void blit(GpuTexture texture, RenderSystem.GpuSampler sampler, int x1, int y1, int x2, int y2,
                     float u1, float u2, float v1, float v2) {
        Graphics2D t = transformed();
        t.setRenderingHint(RenderingHints.KEY_INTERPOLATION, sampler.filter() == FilterMode.LINEAR
                ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        int w = texture.image.getWidth(), h = texture.image.getHeight();
        t.drawImage(texture.image, x1, y1, x2, y2, Math.round(u1 * w), Math.round(v1 * h), Math.round(u2 * w), Math.round(v2 * h), null);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        font.draw(transformed(), text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        font.draw(transformed(), text.text(), x, y, color, shadow);
    }
}
