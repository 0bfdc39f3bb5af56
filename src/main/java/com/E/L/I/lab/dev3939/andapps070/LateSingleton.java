package com.E.L.I.lab.dev3939.andapps070;

/**
 * A singleton created when the application starts, after AppInit.
 */
final class LateSingleton {
    /**
     * The holder defers creation until INSTANCE is first read.
     */
    static final class Holder {
        static final LateSingleton INSTANCE = new LateSingleton();
    }

    private LateSingleton() {
    }
}
