// Stand-in for the game: a chat formatting code.
package net.minecraft;

public final class class_124 {
    // reset
    public static final class_124 field_1070 = new class_124('r');
    final char code;

    private class_124(char code) {
        this.code = code;
    }

    public static class_124 method_544(char code) {
        return "0123456789abcdefklmnor".indexOf(code) < 0 ? null : new class_124(code);
    }
}
