/*
 * Checks RolodexUpdateQueue ordering without the mediator or Android. Updates go through a
 * DupeDetectorInserter straight into the package-visible mQueue, and are then drained from the
 * head until the queue is empty.
 */
package com.quanotra.SmartEco.InteractivityMediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quanotra.SmartEco.UI.Rolodex;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RolodexUpdateQueueTest {

    /**
     * Only the identifier and priority matter here; run does nothing.
     */
    private static RolodexUpdateRunnable update(final String identifier, final int priority) {
        return new RolodexUpdateRunnable() {
            @Override
            public void run() {
            }

            @Override
            public String getQueueIdentifier() {
                return identifier;
            }

            @Override
            public int getPriority() {
                return priority;
            }

            @Override
            public Rolodex getRolodex() {
                return null;
            }
        };
    }

    @Test
    public void updatesRunByPriorityThenInOrderAndANewerOneOfASquareReplacesTheQueuedOne() {
        final RolodexUpdateQueue queue = new RolodexUpdateQueue();
        final RolodexUpdateQueue.Inserter inserter =
                new RolodexUpdateQueue.DupeDetectorInserter(RolodexUpdateQueue.DEDUPE_SAME_ITEM);
        final RolodexUpdateRunnable weather = update("WEATHER", 0);
        final RolodexUpdateRunnable gas = update("GAS", 0);
        final RolodexUpdateRunnable newerWeather = update("WEATHER", 0);
        final RolodexUpdateRunnable urgent = update("ALERT", 10);
        // Two updates with null identifiers: both stay queued, so null never counts as a
        // duplicate.
        final RolodexUpdateRunnable unnamed = update(null, 0);
        final RolodexUpdateRunnable unnamedToo = update(null, 0);

        for (RolodexUpdateRunnable update : new RolodexUpdateRunnable[] {weather, gas, newerWeather, urgent,
                unnamed, unnamedToo}) {
            inserter.insertRunnable(update, queue.mQueue);
        }

        // The highest priority waiting, which is the ALERT update's 10.
        assertEquals(10, queue.getNextPriority());
        final List<RolodexUpdateRunnable> order = new ArrayList<RolodexUpdateRunnable>();
        while (!queue.isEmpty()) {
            order.add(queue.removeAndReturnHead());
        }
        // The priority 10 update comes first. The newer WEATHER sits in the first WEATHER's slot,
        // ahead of GAS. The two unnamed updates follow in insertion order.
        assertEquals(Arrays.asList(urgent, newerWeather, gas, unnamed, unnamedToo), order);
        // An empty queue gives null from its head, and Integer.MIN_VALUE as its next priority.
        assertNull(queue.removeAndReturnHead());
        assertEquals(Integer.MIN_VALUE, queue.getNextPriority());
    }
}
