/*
 * Encodes a FILM_STATUS payload with FlowNet.codec and decodes it back, checking that both the
 * text and the channel come through unchanged.
 */
package eu.privalin.films.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

class FlowNetTest {

    @Test
    void codecRoundTripKeepsTextAndChannel() {
        var buf = new RegistryFriendlyByteBuf();
        // Accented letters, a dash and a check mark, repeated 20 times, give a long multi-byte
        // UTF-8 string.
        String text = "{\"title\":\"Één film – ✓\"}".repeat(20);
        FlowNet.codec(FlowNet.FILM_STATUS).encode(buf, new FlowNet.Text(FlowNet.FILM_STATUS, text));
        assertEquals(new FlowNet.Text(FlowNet.FILM_STATUS, text), FlowNet.codec(FlowNet.FILM_STATUS).decode(buf));
    }
}
