package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.EML.MapViewport;

import java.util.ArrayList;

/**
 * Operations on the viewport that are posted at once, or, between {@link #begin()} and the
 * outermost {@link #end()}, kept and posted together as one operation (shown at the same frame).
 */
final class ViewportTransaction {

    private final MapViewInternalState mState;
    private int mDepth;
    private final ArrayList<MapViewInternalState.ViewportOperation> mOperations =
            new ArrayList<MapViewInternalState.ViewportOperation>();

    ViewportTransaction(final MapViewInternalState state) {
        mState = state;
    }

    synchronized void begin() {
        ++mDepth;
    }

    /**
     * The outermost end posts the transaction's operations as one operation.
     */
    void end() {
        final MapViewInternalState.ViewportOperation[] operations;
        synchronized (this) {
            if (--mDepth > 0 || mOperations.isEmpty()) {
                return;
            }
            operations = mOperations.toArray(new MapViewInternalState.ViewportOperation[mOperations.size()]);
            mOperations.clear();
        }
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation() {
            @Override
            public void run(final MapViewport viewport) {
                for (MapViewInternalState.ViewportOperation operation : operations) {
                    operation.run(viewport);
                }
            }
        });
    }

    void post(final MapViewInternalState.ViewportOperation operation) {
        synchronized (this) {
            if (mDepth > 0) {
                mOperations.add(operation);
                return;
            }
        }
        mState.postViewportOperation(operation);
    }
}
