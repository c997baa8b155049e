// Stand-in for the game: the chat HUD, for the client thread alone; prints and keeps each message, with § and the
// code where the formatting changes.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_338 {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private char shown;

    public void method_1812(class_2561 message) {
        if (Thread.currentThread() != class_310.method_1551().thread) throw new IllegalStateException("off the client thread");
        StringBuilder out = new StringBuilder();
        shown = class_124.field_1070.code;
        render(message, shown, out);
        messages.add(out.toString());
        System.out.println("[CHAT] " + out);
    }

    private void render(class_2561 text, char inherited, StringBuilder out) {
        char code = text.style != null ? text.style.code : inherited;
        if (!text.text.isEmpty() && code != shown) {
            out.append('§').append(code);
            shown = code;
        }
        out.append(text.text);
        for (class_2561 sibling : text.siblings) {
            render(sibling, code, out);
        }
    }
}
