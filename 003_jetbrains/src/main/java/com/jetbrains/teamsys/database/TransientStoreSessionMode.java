/*
 * Enum of two session modes, inplace and deferred, whose toString returns the name string passed
 * to each constant.
 */
package com.jetbrains.teamsys.database;

public enum TransientStoreSessionMode {

    inplace("inplace"), deferred("deferred");

    private final String name;

    private TransientStoreSessionMode(final String name) {
        this.name = name;
    }

    @Override
    public String toString () {
        return this.name;
    }
}
