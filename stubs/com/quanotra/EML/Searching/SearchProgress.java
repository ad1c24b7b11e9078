package com.quanotra.EML.Searching;

/**
 * Stand-in for the native navigation engine's SearchProgress: where a search stands when it
 * reports its results.
 */
public enum SearchProgress {
    /** More results may follow. */
    SearchProgressContinuing,
    /** The search has ended: these are all its results. */
    SearchProgressCompleted,
    /** The search was stopped before its end: nothing follows. */
    SearchProgressAborted
}
