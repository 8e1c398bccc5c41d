/*
 * Checks that the running application is MyAdApplication and that opening the notes list puts
 * exactly one MoPubView into its R.id.ad frame.
 */
package com.ixravel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.ixravel.R;
import com.ixravel.notes.NotesList;
import com.mopub.mobileads.MoPubView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyAdApplicationTest {
    @Before
    public void setUp() throws Exception {
        // Clears the static singletons so this test opens its own preferences and databases.
        Singletons.reset();
    }

    @After
    public void tearDown() {
        Singletons.closeScreens();
    }

    @Test
    public void theApplicationStartsAndPutsItsBannerIntoEachScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyAdApplication);

        NotesList screen = Robolectric.buildActivity(NotesList.class).setup().get();
        // Lets half a second of posted main-thread work run before the frame is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ViewGroup adFrame = screen.findViewById(R.id.ad);
        assertEquals(1, adFrame.getChildCount());
        assertTrue(adFrame.getChildAt(0) instanceof MoPubView);
    }
}
