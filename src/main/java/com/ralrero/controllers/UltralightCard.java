package com.ralrero.controllers;

import com.ralrero.lib.level2.DType.DIoAb;
import com.ralrero.lib.level2.ScCmd.ScCmdMif;

/// Mifare Ultralight card
public class UltralightCard extends ContactlessCard {
    private static final String LOG_TAG = UltralightCard.class.getSimpleName();

    /// card type
    public enum CardType {
        TYPE_UNKNOWN,
        TYPE_ULTRALIGHT,
        TYPE_ULTRALIGHT_EV1,
        TYPE_ULTRALIGHT_C
    }

    private CardType cardType = CardType.TYPE_UNKNOWN;

    private byte statusByte = 0;
    private byte flagByte = 0;

    public UltralightCard() {
        super();
    }

    // Get version of Ultralight EV1 card
    public static byte[] getVersion() {
        DIoAb out = new DIoAb();
        if (ScCmdMif.cmd(new byte[]{0x60}, out) > 0) {
            return out.get();
        }
        return null;
    }

    // Check the version data returned by the card (byte 2 == 3, byte 4 == 1)
    public static boolean isEv1Version(byte[] data) {
        if (data.length >= 8) {
            if (data[4 - 2] == 3 && data[4 + 0] == 1) {
                return true;
            }
        }
        return false;
    }
}
