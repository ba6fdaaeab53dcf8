/* Stand-in for Minecraft (served by no registry we reach): a key press, with GLFW key codes. */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {

    public static final int ESCAPE = 256;

    public boolean isEscape() {
        return key == ESCAPE;
    }
}
