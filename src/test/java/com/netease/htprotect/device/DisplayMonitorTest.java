/*
 * Checks that DisplayMonitor's listener tracks a display id that is reported but cannot be found,
 * exposing it as the token's missingDisplay and resetting it to 0 on removal. The listener is
 * pulled by reflection out of DisplayManagerGlobal's private list of listener delegates. Its
 * callbacks are then called directly rather than fired by the system.
 */
package com.netease.htprotect.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;

import com.netease.htprotect.SdkHost;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class DisplayMonitorTest {

    /** The listener the start registered, as the system holds it to deliver display events. */
    private static DisplayManager.DisplayListener registeredListener() throws Exception {
        Field listeners = DisplayManagerGlobal.class.getDeclaredField("mDisplayListeners");
        listeners.setAccessible(true);
        for (Object delegate : (List<?>) listeners.get(DisplayManagerGlobal.getInstance())) {
            Field listener = delegate.getClass().getDeclaredField("mListener");
            listener.setAccessible(true);
            Object candidate = listener.get(delegate);
            // Matches by name prefix so that a nested or anonymous listener class inside
            // DisplayMonitor, whose name adds a $ suffix, is found too.
            if (candidate.getClass().getName().startsWith(DisplayMonitor.class.getName())) {
                return (DisplayManager.DisplayListener) candidate;
            }
        }
        return null;
    }

    @Test
    public void aReportedDisplayThatHasNoDisplayShowsAsMissingUntilRemoved() throws Exception {
        SdkHost.start();
        DisplayManager.DisplayListener listener = registeredListener();
        assertNotNull(listener);

        int present = ShadowDisplayManager.addDisplay("w100dp-h200dp");
        listener.onDisplayAdded(present);
        // A display that exists leaves the field at 0.
        assertEquals(0, SdkHost.token().getInt("missingDisplay"));

        // No display is added under this id, so a change reported for it refers to a display that
        // can't be found.
        int gone = present + 40;
        listener.onDisplayChanged(gone);
        assertEquals(gone, SdkHost.token().getInt("missingDisplay"));

        listener.onDisplayRemoved(gone);
        assertEquals(0, SdkHost.token().getInt("missingDisplay"));
    }
}
