// Stand-in for the game: a chat text, its own string, formatting and appended texts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2561 {
    final String text;
    final List<class_2561> siblings = new ArrayList<>();
    class_124 style;

    class_2561(String text) {
        this.text = text;
    }

    public static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    public String getString() {
        StringBuilder out = new StringBuilder(text);
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }
}
