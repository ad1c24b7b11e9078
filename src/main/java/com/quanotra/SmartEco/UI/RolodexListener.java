package com.quanotra.SmartEco.UI;

/**
 * Told what a {@link Rolodex} does: touches, taps, and rolls from one page to another.
 */
public interface RolodexListener {

    /** How a roll was made. */
    enum RolodexMotion {
        TAP, FLIP, ROLL_UP, ROLL_DOWN
    }

    /** A finger went down on the rolodex. */
    void onInteractionStarted();

    /** The rolodex was tapped without moving, on the page at this index. */
    void onTap(int currentIndex);

    /** A roll (or an immediate flip) to the page at this index started. */
    void onRollStarted(int toIndex, boolean initiatedByUser, RolodexMotion rolodexMotion);

    /** The roll to the page at this index is complete. */
    void onRollCompleted(int currentIndex, boolean initiatedByUser);
}
