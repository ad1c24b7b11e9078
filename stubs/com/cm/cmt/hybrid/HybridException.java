package com.cm.cmt.hybrid;

/**
 * Stand-in for CloudMade's HybridException.
 */
public class HybridException extends Exception {
}
