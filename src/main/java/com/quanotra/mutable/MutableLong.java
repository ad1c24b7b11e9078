package com.quanotra.mutable;

/**
 * A long that a method fills in for its caller (an out parameter).
 */
public class MutableLong {

    public long mValue;

    public MutableLong() {
    }
}
