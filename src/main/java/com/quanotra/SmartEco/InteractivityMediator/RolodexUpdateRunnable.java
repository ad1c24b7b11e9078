package com.quanotra.SmartEco.InteractivityMediator;

import com.quanotra.SmartEco.UI.Rolodex;

/**
 * An update of a rolodex (square) that InteractivityMediator queues and runs on the main thread
 * when no frame is drawing and no rolodex is rolling. An update of priority 10 or more is urgent.
 */
public interface RolodexUpdateRunnable extends Runnable {

    /**
     * @return the name of the update in the queue; a queued update with the same name is the same
     *         item (see RolodexUpdateQueue.DEDUPE_SAME_ITEM)
     */
    String getQueueIdentifier();

    int getPriority();

    Rolodex getRolodex();
}
