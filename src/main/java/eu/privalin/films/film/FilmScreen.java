/*
 * Full-screen film player screen that draws only from FilmManager's static state and never closes
 * itself on Escape. Each render frame advances the player, then draws in physical pixels: the
 * letterboxed frame, cue captions, a fading black overlay, the loading title and bar, and
 * top-right hints. Escape is a two-press skip. The first press stores the time in
 * FilmManager.skipArmedNanos, and a second press within 3 s calls FilmManager.skip. For a film
 * that cannot be skipped, Escape instead shows a notice for 2.5 s. Text sizes snap to a fixed
 * table of scales, each bound to its own font resource.
 */
package eu.privalin.films.film;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * The full-viewport film screen: letterboxed video, loading overlay, subtitle
 * captions and skip hints.
 *
 * <p>All drawing happens in physical-pixel space (the GUI scale is neutralised
 * for the duration of the render), so text is drawn at its on-screen size.</p>
 */
public final class FilmScreen extends Screen {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int SECOND = 0xFFC9D6E0;
    private static final int SOFT = 0xFF90A4AE;
    private static final int ACCENT = 0xFF4DD0E1;
    private static final int LINE = 0xFF243041;

    /**
     * This is the nanoTime deadline for the no-skip notice. The flag below stays set after the
     * first press, so only this deadline ends the notice.
     */
    private long skipHintUntil;
    private boolean noSkipHint;

    public FilmScreen() {
        super(Component.translatable("privalin_films.film.title"));
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the film plays.
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Stops the base screen from closing on Escape, so the press reaches keyPressed.
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) {
            FilmRequest req = FilmManager.request();
            long now = System.nanoTime();
            if (req != null && req.skippable) {
                // A second press within 3 s of arming skips; a later press only re-arms the timer.
                if (now - FilmManager.skipArmedNanos < 3_000_000_000L) {
                    FilmManager.skip();
                } else {
                    FilmManager.skipArmedNanos = now;
                }
            } else {
                noSkipHint = true;
                skipHintUntil = now + 2_500_000_000L;
            }
            return true;
        }
        // Every other key is consumed as well, so no input passes through while the film is shown.
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xFF000000);
    }

    // ------------------------------------------------------------------
    //  Font plumbing: privalin_films:sub_N, N = 10 × scale.
    // ------------------------------------------------------------------

    /** Available font scales. */
    private static final float[] SIZES = {
            1f, 1.5f, 2f, 2.5f, 3f, 3.5f, 4f, 4.5f, 5f, 5.5f, 6f, 6.5f, 7f, 8f, 9f, 10f, 12f, 14f, 16f};

    /**
     * The resource name is ten times the scale, rounded; for example, 2.5 gives sub_25 and 1.5
     * gives sub_15.
     */
    static Identifier fontFor(float scale) {
        return Identifier.fromNamespaceAndPath("privalin_films", "sub_" + Math.round(scale * 10f));
    }

    /** Snap a desired pixel height (÷10) to the largest available scale not above it. */
    static float step(double desired) {
        // Relies on SIZES being ascending, so the last match is the largest one. For example, 43
        // gives 4.3 and snaps to 4, while 5 gives 0.5, matches nothing and stays at the smallest
        // size, 1. The 0.01 tolerance stops float rounding from dropping an exact match.
        float want = (float) (desired / 10.0);
        float best = SIZES[0];
        for (float s : SIZES) {
            if (s <= want + 0.01f) best = s;
        }
        return best;
    }

    static MutableComponent styled(String text, float scale) {
        Identifier id = fontFor(scale);
        return Component.literal(text).withStyle(s -> s.withFont(new FontDescription.Resource(id)));
    }

    // ------------------------------------------------------------------
    //  Render
    // ------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The window size is in physical pixels, while the pose is in GUI units. Scaling by 1/gs
        // below lines the two up.
        var mc = Minecraft.getInstance();
        int pw = mc.getWindow().getWidth();
        int ph = mc.getWindow().getHeight();
        float gs = mc.getWindow().getGuiScale();
        FilmPlayer player = FilmManager.player();

        // Advance the player once per render frame.
        if (player != null) player.frame();

        g.pose().pushMatrix();
        g.pose().scale(1f / gs, 1f / gs); // neutralise: draw in physical pixels
        try {
            g.fill(0, 0, pw, ph, 0xFF000000);

            DynamicTexture tex = player != null ? player.texture() : null;
            if (tex != null) {
                // Fits the frame inside the window at its own aspect ratio. On 1920x1200 (1.6)
                // with a 1920x1080 video (about 1.778), the screen is narrower, so dw is 1920, dh
                // is 1080 and y0 is 60.
                double vAspect = (double) player.video.width / player.video.height;
                double sAspect = (double) pw / ph;
                int dw, dh;
                if (sAspect > vAspect) {
                    dh = ph;
                    dw = (int) Math.round(ph * vAspect);
                } else {
                    dw = pw;
                    dh = (int) Math.round(pw / vAspect);
                }
                int x0 = (pw - dw) / 2;
                int y0 = (ph - dh) / 2;
                // Samples the whole texture (UV 0..1) with linear filtering and edge clamping.
                g.blit(tex.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR),
                        x0, y0, x0 + dw, y0 + dh, 0f, 1f, 0f, 1f);
                // Captions are drawn under the overlay, and only once playback has begun.
                if (player.begun()) subtitles(g, player, pw, ph);
            }

            float alpha = FilmManager.overlayAlpha();
            // Values below about 1/255 would truncate to zero alpha anyway, so the fill is
            // skipped. Otherwise alpha times 255 becomes the top byte of a black colour.
            if (tex == null) alpha = 1f; // no frame yet: opaque cover
            if (alpha > 0.003f) {
                g.fill(0, 0, pw, ph, ((int) (alpha * 255f)) << 24);
            }

            FilmManager.State state = FilmManager.state();
            // During prebuffering the loading view stays up only until the first frame exists.
            if (state == FilmManager.State.LOADING
                    || (state == FilmManager.State.PREBUFFER && tex == null)) {
                loading(g, pw, ph, state);
            }
            hints(g, pw, ph);
        } finally {
            g.pose().popMatrix();
        }
    }

    // ------------------------------------------------------------------
    //  Subtitles
    // ------------------------------------------------------------------

    /** Draws the primary and secondary subtitle cues at the player's clock. */
    private void subtitles(GuiGraphicsExtractor g, FilmPlayer player, int pw, int ph) {
        double t = player.clock();
        Subtitles.Cue a = player.subA != null ? player.subA.at(t) : null;
        Subtitles.Cue b = player.subB != null ? player.subB.at(t) : null;
        if (a == null && b == null) return;
        // At a height of 1080, the primary size is 38.88, which snaps to 3.5. The secondary is
        // 31.32, which snaps to 3. The baseline sits at 1080 - 65 = 1015.
        float scaleA = step(ph * 0.036);
        float scaleB = step(ph * 0.029);
        int bottom = ph - Math.round(ph * 0.060f);
        int maxWidth = Math.round(pw * 0.78f);
        // The secondary track sits at the bottom, and the primary one is stacked above it.
        if (b != null) bottom = block(g, b.lines(), scaleB, SECOND, pw, bottom, maxWidth) - Math.round(ph * 0.008f);
        if (a != null) block(g, a.lines(), scaleA, WHITE, pw, bottom, maxWidth);
    }

    /** Wrap, box, render; returns the top y of the block for stacking above. */
    private int block(GuiGraphicsExtractor g, List<String> lines, float scale, int color,
                      int pw, int bottom, int maxWidth) {
        Font f = this.font;
        // Line height and padding scale with the font; at scale 3 this gives lines of 37 px and
        // padding of 14 by 4 px.
        int lineH = Math.round(12.2f * scale);
        int padX = Math.round(3 * 1.5f * scale);
        int padY = Math.round(1.2f * scale);
        var wrapped = new ArrayList<FormattedCharSequence>();
        for (String l : lines) {
            // split measures in unscaled font units, so the pixel width is divided by the scale.
            // For example, 1498 / 3.5 gives 428, with a floor of 20.
            wrapped.addAll(f.split(styled(l, scale), Math.max(20, (int) (maxWidth / scale))));
        }
        // Starts one block-height above the bottom so the last wrapped line ends at the bottom.
        int y = bottom - wrapped.size() * lineH;
        int top = y;
        for (var seq : wrapped) {
            int w = Math.round(f.width(seq) * scale);
            int x = (pw - w) / 2;
            g.fill(x - padX, y - padY, x + w + padX, y + lineH - padY, 0x8C000000);
            g.pose().pushMatrix();
            // Text is nudged down by about 1.3 units of scale inside its box.
            g.pose().translate(x, y + Math.round(1.3f * scale));
            g.pose().scale(scale, scale);
            g.text(f, seq, 0, 0, color, false);
            g.pose().popMatrix();
            y += lineH;
        }
        // The returned value is the top of the first line's box, including padding.
        return top - padY;
    }

    // ------------------------------------------------------------------
    //  Loading: centred title and progress bar
    // ------------------------------------------------------------------

    private void loading(GuiGraphicsExtractor g, int pw, int ph, FilmManager.State state) {
        FilmRequest req = FilmManager.request();
        if (req == null) return;
        // Uses the first language in the manager's preference order for the title lookup.
        String lang = FilmManager.languageOrder()[0];
        float tScale = step(ph * 0.040);
        float sScale = step(ph * 0.024);
        Font f = font;
        int cy = ph / 2;
        var title = styled(req.title(lang), tScale);
        // The title sits 16 scale units above the vertical centre, and the bar starts 2 units
        // below it.
        drawAt(g, title, (pw - Math.round(f.width(title) * tScale)) / 2, cy - Math.round(tScale * 16), tScale, WHITE);

        int barW = Math.round(pw * 0.20f);
        // The bar is 20% of the width and at least 2 px tall.
        int barH = Math.max(2, Math.round(ph * 0.003f));
        int barX = (pw - barW) / 2;
        int barY = cy + Math.round(tScale * 2);
        // Prebuffering shows a full bar, since the download is already done.
        double p = state == FilmManager.State.LOADING ? FilmManager.loadProgress() : 1.0;
        g.fill(barX, barY, barX + barW, barY + barH, LINE);
        // For example, a 384 px bar at progress 0.37 fills 142 px.
        int filled = (int) Math.round(barW * p);
        g.fill(barX, barY, barX + filled, barY + barH, ACCENT);

        // The percentage is floored, so 99.9% reads 99 until loading completes.
        String line = (state == FilmManager.State.LOADING
                ? Component.translatable("privalin_films.film.downloading", (int) Math.floor(p * 100))
                : Component.translatable("privalin_films.film.preparing")).getString();
        var status = styled(line, sScale);
        drawAt(g, status, (pw - Math.round(f.width(status) * sScale)) / 2,
                barY + barH + Math.round(sScale * 6), sScale, SOFT);
    }

    // ------------------------------------------------------------------
    //  Top-right hints: no-skip notice, skip confirmation, skip prompt
    // ------------------------------------------------------------------

    private void hints(GuiGraphicsExtractor g, int pw, int ph) {
        // Shows at most one hint, in priority order: the no-skip notice while its deadline lasts,
        // then the confirm prompt while a skip is armed, then the skip prompt for the first 6 s of
        // playback. The box sits 3% of the width from the right edge.
        FilmRequest req = FilmManager.request();
        if (req == null) return;
        long now = System.nanoTime();
        Component line = null;
        if (noSkipHint && now < skipHintUntil) {
            line = Component.translatable("privalin_films.film.no_skip");
        } else if (req.skippable && now - FilmManager.skipArmedNanos < 3_000_000_000L) {
            line = Component.translatable("privalin_films.film.skip_confirm");
        } else if (req.skippable && FilmManager.state() == FilmManager.State.PLAYING
                && FilmManager.sinceState() < 6.0) {
            line = Component.translatable("privalin_films.film.skip_hint");
        }
        if (line == null) return;
        float scale = step(ph * 0.022);
        var text = styled(line.getString(), scale);
        int w = Math.round(font.width(text) * scale);
        int x = pw - w - Math.round(pw * 0.03f);
        int y = Math.round(ph * 0.045f);
        int padX = Math.round(3 * 2f * scale);
        int padY = Math.round(3 * scale);
        g.fill(x - padX, y - padY, x + w + padX, y + Math.round(10f * scale) + padY, 0xE60B0F14);
        // An accent strip along the box bottom, at least 1 px thick.
        g.fill(x - padX, y + Math.round(10f * scale) + padY - Math.max(1, Math.round(scale * 0.4f)),
                x + w + padX, y + Math.round(10f * scale) + padY, ACCENT);
        drawAt(g, text, x, y + Math.round(0.8f * scale), scale, 0xFFEEF2F7);
    }

    /**
     * Draws text at its scaled size, with the top-left corner at (x, y) in physical pixels.
     */
    private void drawAt(GuiGraphicsExtractor g, Component text, int x, int y, float scale, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.text(font, text, 0, 0, color, false);
        g.pose().popMatrix();
    }

    @Override
    public void removed() {
        // Intentionally does nothing.
    }
}
