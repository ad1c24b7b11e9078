package com.quanotra.EML;

/**
 * Stand-in for the native navigation engine's interface through which it asks the app for
 * localised strings. The stand-in asks for none yet: its methods come with their first caller.
 */
public interface IAppLocaliser {
}
