/*
 * Immutable pair of a model string and a level, read directly through package-visible final
 * fields.
 */
package com.talbemex.capture.camera.blacklist;

/**
 * A blocked device model and the SDK level it applies to (-1 for every level).
 */
class BlacklistEntry {
    final String model;
    final int level;

    BlacklistEntry(String model, int level) {
        this.model = model;
        this.level = level;
    }
}
