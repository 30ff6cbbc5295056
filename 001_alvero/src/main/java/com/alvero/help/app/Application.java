package com.alvero.help.app;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;

/**
 * Gives the running program's AppResources to code that is not handed them.
 */
public final class Application {
    private static AppResources instance;

    @NotNull
    public static AppResources getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The program has not started");
        }
        return instance;
    }

    public static void setInstance(@NotNull AppResources resources) {
        instance = resources;
    }
}
