/*
 * Tests HalfPressShutter through a Transport that records each stage command as text and fails
 * chosen ones, checking the exact command order and the enabled state. Enabling holds S1, fire
 * presses and releases S2, and disabling releases S1. After a failure the shutter must end
 * disabled, release the stages that may still be down, and report the first error with later ones
 * suppressed.
 */
package com.raldedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class HalfPressShutterTest {
    /** Records the stage commands and fails the ones named in failing. */
    private static final class Buttons implements HalfPressShutter.Transport {
        final List<String> sent = new ArrayList<>();
        final Set<String> failing = new HashSet<>();

        /**
         * The command is recorded before the failure check, so a failing command still shows up in
         * sent, which the order assertions rely on.
         */
        private void send(String command) throws IOException {
            sent.add(command);
            if (failing.contains(command)) throw new IOException(command + " failed");
        }

        @Override public void pressHalf() throws IOException { send("S1 down"); }
        @Override public void releaseHalf() throws IOException { send("S1 up"); }
        @Override public void pressFull() throws IOException { send("S2 down"); }
        @Override public void releaseFull() throws IOException { send("S2 up"); }
    }

    @Test
    public void holdFireAndRelease() throws Exception {
        Buttons buttons = new Buttons();
        // With false, releasing S2 leaves S1 held, so fire sends no second S1 down and only
        // disabling sends S1 up.
        HalfPressShutter shutter = new HalfPressShutter(buttons, false);
        shutter.setEnabled(true);
        shutter.fire();
        assertTrue(shutter.isEnabled());
        shutter.setEnabled(false);
        assertEquals(List.of("S1 down", "S2 down", "S2 up", "S1 up"), buttons.sent);
    }

    @Test
    public void whereReleasingS2DropsS1ItIsPressedAgain() throws Exception {
        Buttons buttons = new Buttons();
        // With true, fire presses S1 again right after S2 up, so focus stays held without another
        // setEnabled call.
        HalfPressShutter shutter = new HalfPressShutter(buttons, true);
        shutter.setEnabled(true);
        shutter.fire();
        assertTrue(shutter.isEnabled());
        assertEquals(List.of("S1 down", "S2 down", "S2 up", "S1 down"), buttons.sent);
    }

    @Test
    public void fireNeedsAHeldS1() {
        Buttons buttons = new Buttons();
        // S1 was never held, so fire throws before sending any command.
        IOException error = assertThrows(IOException.class, () -> new HalfPressShutter(buttons, false).fire());
        assertEquals("S1 không còn được giữ. Hãy bật lại AF-C trước khi chụp.", error.getMessage());
        assertTrue(buttons.sent.isEmpty());
    }

    @Test
    public void aFailedPressIsReleasedAndReported() throws Exception {
        Buttons buttons = new Buttons();
        HalfPressShutter shutter = new HalfPressShutter(buttons, false);
        buttons.failing.add("S1 down");
        // A failed S1 press is still followed by S1 up, and the press's own error is the one
        // thrown.
        assertEquals("S1 down failed", assertThrows(IOException.class, () -> shutter.setEnabled(true)).getMessage());
        assertFalse(shutter.isEnabled());
        assertEquals(List.of("S1 down", "S1 up"), buttons.sent);

        buttons.failing.clear();
        buttons.sent.clear();
        shutter.setEnabled(true);
        buttons.failing.add("S2 down");
        // With S1 held, a failed S2 press releases both stages, S2 first, and disables the
        // shutter.
        assertEquals("S2 down failed", assertThrows(IOException.class, shutter::fire).getMessage());
        assertFalse(shutter.isEnabled());
        assertEquals(List.of("S1 down", "S2 down", "S2 up", "S1 up"), buttons.sent);
    }

    @Test
    public void releaseTriesBothStagesAndKeepsTheFirstError() throws Exception {
        Buttons buttons = new Buttons();
        HalfPressShutter shutter = new HalfPressShutter(buttons, false);
        shutter.setEnabled(true);
        buttons.failing.add("S2 down");
        buttons.failing.add("S2 up");
        buttons.failing.add("S1 up");
        // Both S2 down and its release S2 up fail, so the release error travels as the first
        // suppressed exception under the press error.
        IOException error = assertThrows(IOException.class, shutter::fire);
        assertEquals("S2 down failed", error.getMessage());
        assertEquals("S2 up failed", error.getSuppressed()[0].getMessage());
        assertFalse(shutter.isEnabled());

        buttons.sent.clear();
        // The failed fire left the shutter disabled, yet disabling still sends both releases, S2
        // before S1. The first failure is thrown and the second is its one suppressed exception.
        IOException release = assertThrows(IOException.class, () -> shutter.setEnabled(false));
        assertEquals("S2 up failed", release.getMessage());
        assertEquals("S1 up failed", release.getSuppressed()[0].getMessage());
        assertEquals(List.of("S2 up", "S1 up"), buttons.sent);
        assertEquals(1, release.getSuppressed().length);
    }
}
