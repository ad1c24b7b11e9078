package com.quanotra.SmartEco.MyPlace.Models;

/**
 * The item that a list search is to highlight: named by its local ID before the search, found at
 * an index of the search's results after it.
 */
public final class HighlightedItem {

    /** The local ID of the item (a faked one for an item that is not stored yet). */
    public static class HighlightItemIdentifier {
        public final long mLocalID;

        public HighlightItemIdentifier(long localID) {
            mLocalID = localID;
        }

        public HighlightItemIdentifier cloneWithNewLocalID(long localID) {
            return new HighlightItemIdentifier(localID);
        }
    }

    /** Where the item is in the search's results. */
    public static class HighlightedItemIndex {
        public final int mResultListIndex;

        public HighlightedItemIndex(int resultListIndex) {
            mResultListIndex = resultListIndex;
        }
    }

    private HighlightedItem() {
    }
}
