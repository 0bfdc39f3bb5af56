package com.E.L.I.lab.dev3939.andapps070;

/**
 * A singleton created when the application starts, before the analytics agent.
 */
final class EarlySingleton {
    /**
     * The holder defers creation until INSTANCE is first read.
     */
    static final class Holder {
        static final EarlySingleton INSTANCE = new EarlySingleton();
    }

    private EarlySingleton() {
    }
}
