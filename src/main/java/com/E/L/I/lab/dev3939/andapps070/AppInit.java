package com.E.L.I.lab.dev3939.andapps070;

/**
 * The application's own set-up, run once from AndromoApplication.onCreate.
 */
final class AppInit {
    static boolean initialized;

    private AppInit() {
    }

    /**
     * True only on the first call; every later call returns false.
     */
    static boolean initialize() {
        boolean first = !initialized;
        initialized = true;
        return first;
    }
}
