/*
 * Stand-in for Minecraft (served by no registry we reach): a text with a style. A translatable one
 * looks its key up in the game language and fills %s and %1$s from its arguments.
 */
package net.minecraft.network.chat;

import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.function.UnaryOperator;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {

    private final String text;
    private final Object[] args;
    private Style style = Style.EMPTY;

    /** A literal text when args is null, else a translation key. */
    MutableComponent(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    @Override
    public String getString() {
        if (args == null) return text;
        String pattern = Language.get(text);
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) values[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            return String.format(Locale.ROOT, pattern, values);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
