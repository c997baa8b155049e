// Stand-in for the game: the running client, with its client thread.
package net.minecraft;

import java.util.concurrent.*;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    volatile Thread thread;
    public final ExecutorService tasks = Executors.newSingleThreadExecutor(task -> thread = new Thread(task));

    // the in-game HUD
    public final class_329 field_1705 = new class_329();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run(); else tasks.execute(task);
    }
}
