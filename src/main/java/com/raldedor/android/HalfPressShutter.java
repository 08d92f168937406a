/*
 * Drives a two-stage shutter through a Transport: setEnabled holds or releases S1 (half press),
 * and fire pulses S2 (full press then release). halfMayBeDown and fullMayBeDown mark stages that
 * may still be pressed. They are set before each press call, so a press that throws is still
 * released during cleanup. When fullReleaseDropsHalf is set, releasing S2 also releases S1, and
 * fire presses S1 again. A failure inside fire leaves the shutter disabled, and disconnected
 * clears the flags without calling the transport.
 */
package com.raldedor.android;

import java.io.IOException;

/**
 * Safe facade: users only enable/disable S1 or fire S1+S2. It never exposes
 * indefinite half-press ownership.
 */
final class HalfPressShutter {
    interface Transport {
        void pressHalf() throws IOException;
        void releaseHalf() throws IOException;
        void pressFull() throws IOException;
        void releaseFull() throws IOException;
    }

    private final Transport transport;
    private final boolean fullReleaseDropsHalf;
    private boolean enabled;
    private boolean halfMayBeDown;
    private boolean fullMayBeDown;

    HalfPressShutter(Transport transport, boolean fullReleaseDropsHalf) {
        this.transport = transport;
        this.fullReleaseDropsHalf = fullReleaseDropsHalf;
    }

    boolean isEnabled() {
        return enabled;
    }

    /**
     * Disabling releases S2 before S1 and tries both even if the first fails. The first error is
     * thrown, with any later one attached as suppressed.
     */
    void setEnabled(boolean wanted) throws IOException {
        if (!wanted) {
            enabled = false;
            IOException failure = null;
            if (fullMayBeDown) {
                try {
                    releaseFullStage();
                } catch (IOException error) {
                    failure = error;
                }
            }
            if (halfMayBeDown) {
                try {
                    transport.releaseHalf();
                    halfMayBeDown = false;
                    if (fullReleaseDropsHalf) fullMayBeDown = false;
                } catch (IOException error) {
                    if (failure == null) failure = error;
                    else failure.addSuppressed(error);
                }
            }
            if (failure != null) throw failure;
            return;
        }

        if (enabled) return;
        // Stages left pressed by an earlier failure are released before S1 is pressed again. An
        // error there propagates with enabled still false.
        if (halfMayBeDown || fullMayBeDown) setEnabled(false);
        halfMayBeDown = true;
        try {
            transport.pressHalf();
            enabled = true;
        } catch (IOException error) {
            try {
                setEnabled(false);
            } catch (IOException cleanup) {
                error.addSuppressed(cleanup);
            }
            throw error;
        }
    }

    void fire() throws IOException {
        if (!enabled) {
            throw new IOException("S1 không còn được giữ. Hãy bật lại AF-C trước khi chụp.");
        }

        fullMayBeDown = true;
        IOException failure = null;
        try {
            transport.pressFull();
        } catch (IOException error) {
            failure = error;
        }

        // S2 is released even after pressFull fails, so a partial press is not left down.
        try {
            releaseFullStage();
        } catch (IOException error) {
            if (failure == null) failure = error;
            else failure.addSuppressed(error);
        }

        // When releasing S2 also drops S1 on this camera, press S1 again
        // after the capture pulse so the shutter stays half-pressed.
        if (failure == null && fullReleaseDropsHalf) {
            // Cleared first because setEnabled(true) returns at once while enabled is true.
            enabled = false;
            try {
                setEnabled(true);
            } catch (IOException error) {
                failure = error;
            }
        }

        if (failure != null) {
            try {
                setEnabled(false);
            } catch (IOException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    private void releaseFullStage() throws IOException {
        transport.releaseFull();
        fullMayBeDown = false;
        if (fullReleaseDropsHalf) halfMayBeDown = false;
    }

    void disconnected() {
        enabled = false;
        halfMayBeDown = false;
        fullMayBeDown = false;
    }
}
