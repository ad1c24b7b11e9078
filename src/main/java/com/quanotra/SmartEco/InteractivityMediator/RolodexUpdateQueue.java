package com.quanotra.SmartEco.InteractivityMediator;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * The rolodex updates waiting to run, highest priority first and, within a priority, in the order
 * they were queued. The Inserter that queues an update chooses its place; the head is the next to
 * run. Callers hold InteractivityMediator's lock.
 */
public class RolodexUpdateQueue {

    /**
     * Dedupe flag: an update with the queue identifier of one already queued takes its place, so a
     * square has at most one pending update of a kind.
     */
    public static final int DEDUPE_SAME_ITEM = 1;

    /**
     * Puts an update into the queue.
     */
    public interface Inserter {
        void insertRunnable(RolodexUpdateRunnable runnable, LinkedList<RolodexUpdateRunnable> queue);
    }

    /**
     * Inserts by priority, replacing in place a queued update that its dedupe flags name a
     * duplicate.
     */
    public static class DupeDetectorInserter implements Inserter {
        private final int mDedupeFlags;

        public DupeDetectorInserter(int dedupeFlags) {
            mDedupeFlags = dedupeFlags;
        }

        @Override
        public void insertRunnable(RolodexUpdateRunnable runnable, LinkedList<RolodexUpdateRunnable> queue) {
            final String identifier = runnable.getQueueIdentifier();
            if ((mDedupeFlags & DEDUPE_SAME_ITEM) != 0 && identifier != null) {
                for (ListIterator<RolodexUpdateRunnable> it = queue.listIterator(); it.hasNext();) {
                    if (identifier.equals(it.next().getQueueIdentifier())) {
                        it.set(runnable);
                        return;
                    }
                }
            }
            insertByPriority(runnable, queue);
        }

        /**
         * Queues the update after every one of the same or a higher priority.
         */
        private static void insertByPriority(RolodexUpdateRunnable runnable, LinkedList<RolodexUpdateRunnable> queue) {
            final ListIterator<RolodexUpdateRunnable> it = queue.listIterator(queue.size());
            while (it.hasPrevious()) {
                if (it.previous().getPriority() >= runnable.getPriority()) {
                    it.next();
                    break;
                }
            }
            it.add(runnable);
        }
    }

    final LinkedList<RolodexUpdateRunnable> mQueue = new LinkedList<RolodexUpdateRunnable>();

    public boolean isEmpty() {
        return mQueue.isEmpty();
    }

    /**
     * @return the priority of the next update, or Integer.MIN_VALUE when none is queued
     */
    public int getNextPriority() {
        return mQueue.isEmpty() ? Integer.MIN_VALUE : mQueue.getFirst().getPriority();
    }

    /**
     * @return the next update, taken out of the queue, or null when none is queued
     */
    public RolodexUpdateRunnable removeAndReturnHead() {
        return mQueue.poll();
    }
}
