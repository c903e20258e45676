// Stand-in for the host class EditBox (Minecraft 1.20.1): a one-line text field that types at its end.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private @Nullable Component hint;
    private @Nullable Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setMaxLength */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setAndRespond(value.substring(0, maxLength));
        }
    }

    /** setHint */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** setValue */
    public void m_94144_(String text) {
        setAndRespond(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    /** setEditable */
    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** tick: the cursor blink, which the stand-in does not draw. */
    public void m_94120_() {
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        // Refuses ISO control characters only, where the host box's chat-character check also
        // refuses the section sign.
        if (!editable || !m_93696_() || Character.isISOControl(character) || value.length() >= maxLength) {
            return false;
        }
        setAndRespond(value + character);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 259 is backspace.
        if (keyCode == 259 && editable && m_93696_() && !value.isEmpty()) {
            // Backspace only trims the end here; the host box also moves a cursor and handles
            // delete, arrows and selection keys.
            setAndRespond(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        setFocused(true);
    }

    private void setAndRespond(String text) {
        this.value = text;
        if (responder != null) {
            responder.accept(text);
        }
    }

    @Override
    public String describe() {
        String shown = value.isEmpty() && hint != null ? "hint \"" + hint.getString() + "\"" : "\"" + value + "\"";
        return "EditBox " + shown + (editable ? "" : " (not editable)") + (m_93696_() ? " (focused)" : "");
    }
}
