/*
 * Manual reference counter that starts at one and throws IllegalStateException on any retain or
 * release once the count has reached zero. While backtraces are enabled, every retain and release
 * records the caller's stack. A release that leaves the count above zero erases its own event and
 * the latest recorded retain, so the list holds the unmatched retains plus any events from the
 * release to zero onward. The recorded stacks are dumped to the log on misuse, and from finalize
 * when an object is collected with references outstanding.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class ReferenceCount {
	private static final boolean REFERENCE_BACKTRACES_ENABLED = true;

	/**
	 * Never goes negative, because both retain and release check for zero before changing it.
	 */
	private int mRefCount;
	private final List<ReferenceEvent> mReferenceEvents = new ArrayList<ReferenceEvent>();

	private static class ReferenceEvent {
		StackTraceElement[] mStackTrace;
		boolean mIsRetain;

		ReferenceEvent(StackTraceElement[] stackTrace, boolean isRetain) {
			mStackTrace = stackTrace;
			mIsRetain = isRetain;
		}
	}

	public ReferenceCount() {
		// The constructor counts as the first retain, so its stack is recorded as a retain event.
		mReferenceEvents.add(new ReferenceEvent(Thread.currentThread()
				.getStackTrace(), true));
		mRefCount = 1;
	}

	/**
	 * Runs only if the garbage collector finalizes the object; a nonzero count here means some
	 * retain was never released.
	 */
	protected void finalize() {
		if (mRefCount != 0)
			logReferencingError("Reference count was not zero at finalization.");
	}

	/**
	 * Static and synchronized, so dumps from different instances do not interleave through this
	 * method.
	 */
	private static synchronized void logReferencingError(String msg,
			List<ReferenceEvent> referenceEvents) {
		Logger.e("Referencing", msg);
		if (REFERENCE_BACKTRACES_ENABLED) {
			Logger.e("Referencing", "retain()/release() calls were:");
			for (ReferenceEvent referenceEvent : referenceEvents) {
				Logger.e("Referencing",
						referenceEvent.mIsRetain ? "  Retain call:"
								: "  Release call:");
				for (StackTraceElement stackTraceElement : referenceEvent.mStackTrace)
					Logger.e("Referencing", "    "
							+ stackTraceElement.toString());
			}
			Logger.e("Referencing", "  End of dump.");
		}
	}

	private void logReferencingError(String msg) {
		logReferencingError(msg, mReferenceEvents);
	}

	public final void retain() {
		// The event is recorded before the zero check, so the dump printed for a failing call
		// includes that call.
		if (REFERENCE_BACKTRACES_ENABLED)
			mReferenceEvents.add(new ReferenceEvent(Thread.currentThread()
					.getStackTrace(), true));
		if (mRefCount == 0) {
			logReferencingError("Reference count was zero and retain was requested.");
			throw new IllegalStateException();
		}
		mRefCount++;
	}

	public final boolean release() {
		if (REFERENCE_BACKTRACES_ENABLED)
			mReferenceEvents.add(new ReferenceEvent(Thread.currentThread()
					.getStackTrace(), false));
		if (mRefCount == 0) {
			logReferencingError("Reference count was zero and release was requested.");
			throw new IllegalStateException();
		}
		mRefCount--;
		if (REFERENCE_BACKTRACES_ENABLED && mRefCount > 0) {
			// A release that leaves references outstanding cancels out one retain, so only
			// unmatched retains stay recorded.
			mReferenceEvents.remove(mReferenceEvents.size() - 1);
			// Example: after the constructor and one retain the list is [ctor, retain]; a release
			// then drops its own event and that retain, leaving [ctor] with count 1.
			for (int i = mReferenceEvents.size() - 1; i >= 0; i--) {
				if (mReferenceEvents.get(i).mIsRetain) {
					mReferenceEvents.remove(i);
					break;
				}
			}
		}

		// True while references remain; false means this call released the last one.
		return mRefCount > 0;
	}

	public final void logRefCount() {
	}
}
