package com.quanotra.SmartEco.InteractivityMediator;

/**
 * The timings of InteractivityMediator's frames and rolodex updates, kept only while its PERF_LOG switch is
 * on (it is off, and nothing records into it yet).
 */
class PerformanceStats {
}
