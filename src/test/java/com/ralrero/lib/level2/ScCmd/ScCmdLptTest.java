/*
 * Prints a 30-row bitmap through ScCmdLpt and compares FrontPanel's printout with it. It then
 * takes the paper out and checks the alert and the refused print.
 */
package com.ralrero.lib.level2.ScCmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralrero.scfmanager.FrontPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScCmdLptTest {

    @Test
    public void printsASmallBitmapAndRefusesWithoutPaper() throws Exception {
        FrontPanel.reset();
        ScCmdWrappersTest.connect();

        // A copy-on-write list, as the alert arrives asynchronously and is polled below.
        final List<Integer> alerts = new CopyOnWriteArrayList<>();
        assertEquals(1, ScCmdLpt.open(new byte[4], status -> {
            alerts.add(status);
            return 0;
        }));
        // 30 rows go out as slices of 24 and 6.
        byte[] bitmap = new byte[30 * 48];
        // Even rows are all 0xF0 and odd rows carry their index bytes, so a misplaced or repeated
        // slice shows in the comparison.
        for (int i = 0; i < bitmap.length; i++) bitmap[i] = (byte) (i / 48 % 2 == 0 ? 0xF0 : i);
        assertEquals(1, ScCmdLpt.print(30, 48, bitmap));
        assertArrayEquals(bitmap, FrontPanel.printout());

        FrontPanel.takePaperOut();
        for (int i = 0; i < 500 && alerts.isEmpty(); i++) Thread.sleep(10);
        assertEquals(List.of(ScCmdLpt.K_LptPaperout | ScCmdLpt.K_LptErrPaperout), alerts);
        // After paper out, print returns this code and adds nothing: the printout stays 30 by 48
        // bytes.
        assertEquals(0xDEAD0203, ScCmdLpt.print(30, 48, bitmap));
        assertEquals(1, ScCmdLpt.close());
        assertEquals(30 * 48, FrontPanel.printout().length);
    }
}
