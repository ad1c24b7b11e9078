package com.quanotra.mutable;

/**
 * A float that a method fills in for its caller (an out parameter).
 */
public class MutableFloat {

    public float mValue;

    public MutableFloat() {
    }
}
