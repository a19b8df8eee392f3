/*
 * Drives ActionBarLed inside a Robolectric activity. LED index i maps to the menu item id and the
 * on and off icons at position i, and update(menu) copies each LED's state onto its item's icon.
 * State changes call invalidateOptionsMenu, which the test activity counts. Timed blinks and
 * toggles run on the main looper, which tests advance by hand with idleFor.
 */
package com.ralrero.lib.level2;

import static android.R.drawable.star_off;
import static android.R.drawable.star_on;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ActionBarLedTest {
    /**
     * Counting invalidateOptionsMenu calls lets tests check how many state changes asked for a
     * redraw.
     */
    public static class LedActivity extends Activity {
        int invalidated;

        @Override
        public void invalidateOptionsMenu() {
            invalidated++;
        }
    }

    private LedActivity activity;
    private ActionBarLed leds;
    private Menu menu;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LedActivity.class).setup().get();
        // The counter is reset after setup, so it counts only calls made by leds.
        activity.invalidated = 0;
        menu = new RoboMenu(activity);
        menu.add(0, 10, 0, "a");
        menu.add(0, 11, 0, "b");
        leds = new ActionBarLed(activity, 2, new int[]{10, 11}, new int[]{star_on, star_on}, new int[]{star_off, star_off});
    }

    /** The lit state of each LED, as update() shows it on the menu. */
    private String shown() {
        // update runs first, so the icons reflect the current LED state; an item reads as lit when
        // its icon came from star_on.
        leds.update(menu);
        String s = "";
        for (int id = 10; id <= 11; id++)
            s += shadowOf(menu.findItem(id).getIcon()).getCreatedFromResId() == star_on ? "1" : "0";
        return s;
    }

    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void setsAndClearsLeds() {
        assertEquals("00", shown());
        leds.ledSet(1);
        assertEquals("01", shown());
        // Index -1 lights every LED.
        leds.ledSet(-1);
        assertEquals("11", shown());
        leds.ledClear(0);
        assertEquals("01", shown());
        // The three state changes above caused exactly three invalidations.
        assertEquals(3, activity.invalidated);
        leds.ledSet(2);
        // Index 2 and index -2 are out of range, so they change nothing and cause no invalidation.
        leds.ledClear(-2);
        assertEquals("01", shown());
        assertEquals(3, activity.invalidated);
        leds.ledClear(-1);
        assertEquals("00", shown());
    }

    @Test
    public void blinksAndToggles() {
        // ON at 0, OFF at 200, ON at 500, OFF at 700.
        leds.ledOn(1, 200, 300, 2);
        idleFor(0);
        assertEquals("01", shown());
        idleFor(199);
        assertEquals("01", shown());
        idleFor(1);
        assertEquals("00", shown());
        idleFor(300);
        assertEquals("01", shown());
        idleFor(200);
        assertEquals("00", shown());
        // Two on phases and two off phases make four invalidations.
        assertEquals(4, activity.invalidated);

        // A set cancels a running blink.
        leds.ledOn(0, 100, 100, 3);
        idleFor(0);
        leds.ledClear(0);
        idleFor(1000);
        assertEquals("00", shown());
        leds.ledOn(2, 100, 100, 1);
        leds.ledOn(-1, 100, 100, 1);
        idleFor(1000);
        assertEquals("00", shown());

        // LED 0 at 0, LED 1 at 100, cleared at 300.
        leds.ledToggle(new int[]{0, 1}, 100, 1);
        idleFor(0);
        assertEquals("10", shown());
        idleFor(100);
        assertEquals("01", shown());
        idleFor(199);
        assertEquals("01", shown());
        idleFor(1);
        assertEquals("00", shown());
        // An order longer than the LEDs: the extra index is skipped.
        leds.ledToggle(new int[]{0, 1, 2}, 100, 1);
        // At 200 ms the step for index 2 turns LED 1 off without lighting anything.
        idleFor(100);
        assertEquals("01", shown());
        idleFor(100);
        assertEquals("00", shown());
        idleFor(200);
        assertEquals("00", shown());
        // An empty order posts only the final step, which has no LED to clear.
        leds.ledToggle(new int[0], 100, 1);
        idleFor(200);
        assertEquals("00", shown());
    }
}
