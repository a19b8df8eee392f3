// Stand-in for the terminal's secure processor service (package com.ralrero.scfmanager): the client
// API that the SDK calls and, behind it, a plain simulation of the secure processor (SP).
package com.ralrero.scfmanager;

/**
 * What a person does at the terminal: present cards, take the printout. A test, the example or
 * a user's try calls it; the SP answers from what is given here and holds nothing of its own.
 */
public final class FrontPanel {
    private FrontPanel() {
    }

    /** Puts the terminal back as at power-up: no card in or near a reader. */
    public static void reset() {
        resetCards();
    }

    // ---- Cards: the magnetic stripe, chip-card (ICC/SAM) and contactless readers ----

    /**
     * Swipes a card. Each track as written on the stripe, with its sentinels: track 1 "%...?",
     * tracks 2 and 3 ";...?"; null where the card has none. A track not framed so reads as an error
     * (a bad swipe when no track reads). Returns false when no open reader took the swipe.
     */
    public static boolean swipe(String track1, String track2, String track3) {
        return SysCmdClassMsr.swipe(track1, track2, track3);
    }

    /**
     * Inserts a contact card in a slot (0 the chip-card slot, 1 SAM1): its answer to reset, or
     * null for a card that gives none, and its answer to each C-APDU (an R-APDU, SW1 SW2 last).
     */
    public static void insertCard(int slot, byte[] atr, java.util.function.Function<byte[], byte[]> card) {
        SysCmdClassSam.insert(slot, atr, card);
    }

    public static void removeCard(int slot) {
        SysCmdClassSam.remove(slot);
    }

    /** Holds these contactless cards in the field at once, each answering a C-APDU with an R-APDU. */
    @SafeVarargs
    public static void tap(java.util.function.Function<byte[], byte[]>... cards) {
        SysCmdClassCl.tap(java.util.Arrays.asList(cards));
    }

    /** Takes the contactless cards away. */
    public static void takeAway() {
        SysCmdClassCl.takeAway();
    }

    static void resetCards() {
        SysCmdClassMsr.reset();
        SysCmdClassSam.reset();
        SysCmdClassCl.reset();
    }

    // ---- end of Cards ----
}
