/*
 * Common mod entrypoint whose initialization hook is empty, so it registers nothing.
 */
package SynoTo;

import net.fabricmc.api.ModInitializer;

public class ProjectRobin implements ModInitializer {

    @Override
    public void onInitialize() {

    }
}
