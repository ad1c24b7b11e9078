package com.quanotra.AppUtils.InAppStore;

/**
 * What the store's product list shows of a product: the names of the string resources of its
 * title and subtitle, and its subscription interval.
 */
public class ProdInfoBasic {
    private final String mListTitle;
    private final String mListSubtitle;
    private final long mSubscriptionInterval;

    /**
     * @param subscriptionInterval Milliseconds that one purchase adds to the licence; 0 for a
     *                             lifetime product.
     */
    public ProdInfoBasic(String listTitle, String listSubtitle, long subscriptionInterval) {
        mListTitle = listTitle;
        mListSubtitle = listSubtitle;
        mSubscriptionInterval = subscriptionInterval;
    }

    public String getListTitle() {
        return mListTitle;
    }

    public String getListSubtitle() {
        return mListSubtitle;
    }

    public long getSubscriptionInterval() {
        return mSubscriptionInterval;
    }
}
