package com.cm.cmt;

/**
 * Stand-in for CloudMade's DeviceException.
 */
public class DeviceException extends Exception {
}
