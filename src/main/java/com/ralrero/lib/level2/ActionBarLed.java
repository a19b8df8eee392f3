package com.ralrero.lib.level2;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Class for emulating action bar LEDs.
 */
public class ActionBarLed {
    private final String logTag = ActionBarLed.class.getSimpleName();
    private Activity activity;
    private boolean ledStates[];
    private int ledCount;
    private int itemIds[];
    private int onIconIds[];
    private int offIconIds[];
    /**
     * Bound to the Looper of the thread that constructs this object; all blink and toggle steps
     * are posted to it and run there.
     */
    private Handler handler = new Handler();

    /**
     * Initialize ActionBarLed
     * @param activity The activity that contains the action bar.
     * @param ledCount The number of LEDs in the action bar.
     * @param itemIds The item ids of the menu items that represent the LEDs.
     * @param onIconId The icon ids of the LEDs to show ON.
     * @param offIconIds The icon ids of the LEDs to show OFF.
     */
    public ActionBarLed(Activity activity, int ledCount, int itemIds[], int onIconId[], int offIconIds[]) {
        this.activity = activity;
        this.ledCount = ledCount;
        // Arrays are sized by ledCount, not by the input arrays. LEDs beyond itemIds.length keep
        // item id 0 and icon ids 0.
        ledStates = new boolean[this.ledCount];
        this.itemIds = new int[this.ledCount];
        this.onIconIds = new int[this.ledCount];
        this.offIconIds = new int[this.ledCount];
        // Copies min(ledCount, itemIds.length) entries, so onIconId and offIconIds must be at
        // least that long.
        for (int led = 0; led < this.ledCount && led < itemIds.length; led++) {
            this.ledStates[led] = false;
            this.itemIds[led] = itemIds[led];
            this.onIconIds[led] = onIconId[led];
            this.offIconIds[led] = offIconIds[led];
        }
    }

    /**
     * Update the action bar with the current LED states.
     * @param menu Android native option menu.
     */
    public void update(Menu menu) {
        // Each item id must exist in menu, because the found item is used directly. Icons follow
        // ledStates only, and nothing here changes state.
        for (int led = 0; led < this.ledCount; led++) {
            MenuItem menuItem = menu.findItem(this.itemIds[led]);
            if (ledStates[led]) {
                menuItem.setIcon(onIconIds[led]);
            } else {
                menuItem.setIcon(offIconIds[led]);
            }
        }
    }

    /**
     * Turn on/off all LEDs.
     * @param state On/Off
     */
    private void setAllLeds(final boolean state) {
        // Pending blink or toggle steps are cancelled first, otherwise a later step would
        // overwrite the state set here.
        handler.removeCallbacksAndMessages(null);
        for (int led = 0; led < this.ledCount; led++) {
            this.ledStates[led] = state;
        }
        // Marks the menu for re-preparation. ledStates reach the icons only through update().
        ActivityCompat.invalidateOptionsMenu(activity);
    }

    /**
     * Turn on a given LED.
     * @param led The LED index. Zero index based. -1 turns on all LEDs.
     */
    public void ledSet(final int led) {
        // A valid index cancels any running sequence and then lights just this LED. -1 lights all
        // LEDs, and any other value is only logged.
        if (led >= 0 && led < this.ledCount) {
            handler.removeCallbacksAndMessages(null);
            this.ledStates[led] = true;
            ActivityCompat.invalidateOptionsMenu(activity);
        } else if (led == -1) {
            setAllLeds(true);
        } else {
            android.util.Log.d(logTag, "ledSet:Invalid Idx: "+led);
        }
    }

    /**
     * Turn off a given LED.
     * @param led The LED index. Zero index based. -1 turns off all LEDs.
     */
    public void ledClear(final int led) {
        // Same rules as ledSet: a valid index cancels pending steps, -1 clears all LEDs, and other
        // values are logged.
        if (led >= 0 && led < this.ledCount) {
            handler.removeCallbacksAndMessages(null);
            this.ledStates[led] = false;
            ActivityCompat.invalidateOptionsMenu(activity);
        } else if (led == -1) {
            setAllLeds(false);
        }else {
            android.util.Log.d(logTag, "ledClear:Invalid Idx: "+led);
        }
    }

    /**
     * Show ON periods for a given LED with a gap between each period.
     * @param led The LED index. Zero index based.
     * @param onTime The ON time in ms.
     * @param gap The gap between ON time in ms.
     * @param repeat The number of ON period.
     */
    public void ledOn(final int led, final int onTime, final int gap, final int repeat) {
        if (led >= 0 && led < this.ledCount) {
            // Replaces any sequence in progress.
            handler.removeCallbacksAndMessages(null);
            // Offsets accumulate. With onTime 200, gap 300 and repeat 2, ON is posted at 0, OFF at
            // 200, ON at 500 and OFF at 700 ms. A repeat of 0 or less posts nothing but still
            // cancels pending steps.
            int time2ms = 0;
            for (int i = 0; i < repeat; i++) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ledStates[led] = true;
                        ActivityCompat.invalidateOptionsMenu(activity);
                    }
                }, time2ms);
                time2ms += onTime;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ledStates[led] = false;
                        ActivityCompat.invalidateOptionsMenu(activity);
                    }
                }, time2ms);
                time2ms += gap;
            }
        } else {
            android.util.Log.d(logTag, "ledOn:Invalid Idx: "+led);
        }
    }

    /**
     * Toggle among the LEDs.
     * @param order Its length gives the number of LEDs, lit one at a time starting from index 0.
     * @param interval Interval in mil-seconds.
     * @param cycles Number of cycles of the given sequence.
     */
    public void ledToggle(final int order[], int interval, int cycles) {
        handler.removeCallbacksAndMessages(null);
        int time2ms = 0;
        // One step per entry per cycle, each lighting index step % order.length and clearing the
        // others. With order length 3, cycles 2 and interval 100, LEDs 0,1,2,0,1,2 light at 0..500
        // ms and the last one is cleared at 700 ms.
        for (int cycle = 0; cycle < cycles * order.length; cycle++) {
            // Fixed per step, so each posted runnable lights its own index.
            final int selected[] = {(int) (cycle % order.length)};
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int led = 0; led < order.length; led++) {
                        // Indexes at or beyond ledCount are logged and left untouched.
                        if (led >= ledCount) {
                            android.util.Log.d(logTag, "ledToggle:Invalid Idx: "+led);
                        } else if (selected[0] == led) {
                            ledStates[led] = true;
                        } else {
                            ledStates[led] = false;
                        }
                    }
                    ActivityCompat.invalidateOptionsMenu(activity);
                }
            }, time2ms);
            time2ms += interval;
        }

        // Posted one extra interval after the last step's offset, so the final LED stays lit for
        // two intervals.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Like the steps above, an index at or beyond ledCount is left untouched, and an
                // empty order has no last LED.
                if (order.length > 0 && order.length - 1 < ledCount)
                    ledStates[order.length - 1] = false;
                ActivityCompat.invalidateOptionsMenu(activity);
            }
        }, time2ms + interval);
    }
}
