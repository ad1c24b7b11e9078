package com.quanotra.Common;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that holds a reference to each of its elements: adding retains an element, and
 * {@link #release()} releases them all and empties the list.
 */
public class SmartList<T extends ReferenceCountable> extends ArrayList<T> {

    public SmartList() {
    }

    @Override
    public boolean add(T element) {
        element.retain();
        return super.add(element);
    }

    /** Retains each element, as add does (LocalDataPointList's copy takes its own references). */
    @Override
    public boolean addAll(Collection<? extends T> elements) {
        for (T element : elements) {
            element.retain();
        }
        return super.addAll(elements);
    }

    /**
     * Adds elements whose references the caller does not hold, retaining each for the list.
     */
    public void addAllNonRetained(Collection<? extends T> elements) {
        for (T element : elements) {
            add(element);
        }
    }

    public void release() {
        for (T element : this) {
            element.release();
        }
        super.clear();
    }
}
