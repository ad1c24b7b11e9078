package com.bosch.myspin.serversdk.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.WeakHashMap;

/**
 * Singleton to store and retrieve view listeners
 */
public final class ViewListenerRegistry {

    private static ViewListenerRegistry instance;

    /**
     * Keys are weak, so an entry goes away once its view is otherwise unreachable. Values are held
     * strongly, so a listener that references its own view keeps that entry alive.
     */
    private WeakHashMap<View, View.OnTouchListener> touchListeners;
    private WeakHashMap<View, View.OnFocusChangeListener> focusListeners;
    private WeakHashMap<View, ViewGroup.OnHierarchyChangeListener> hierarchyListeners;

    private ViewListenerRegistry() {
        this.touchListeners = new WeakHashMap<View, View.OnTouchListener>();
        this.focusListeners = new WeakHashMap<View, View.OnFocusChangeListener>();
        this.hierarchyListeners = new WeakHashMap<View, ViewGroup.OnHierarchyChangeListener>();

    }

    /**
     * Getter for the singleton object. In case the object has not been initialized yet, this will
     * create a new instance of the {@link ViewListenerRegistry} class.
     * @return The singleton instance of the {@link ViewListenerRegistry} class.
     */
    public static ViewListenerRegistry getInstance() {
        // Neither this creation nor the WeakHashMaps are synchronized, so all access must stay on
        // one thread.
        if (instance == null) {
            instance = new ViewListenerRegistry();
        }
        return instance;
    }

    /**
     * Setter for the OnTouchListener registered for an EditText
     *
     * @param editText the EditText to register the listener for
     * @param touchListener the listener to register
     */
    public final void setTouchListener(EditText editText, View.OnTouchListener touchListener) {
        // This replaces any listener registered earlier for the same view. Storing null makes the
        // view look unregistered.
        touchListeners.put(editText, touchListener);
    }

    /**
     * Getter for the OnTouchListener registered for a View
     *
     * @return touchListener
     */
    public final View.OnTouchListener getTouchListener(View view) {
        // Returns null if nothing was registered or the view was collected.
        return touchListeners.get(view);
    }

    /**
     * Setter for the OnFocusChangeListener registered for a View
     *
     * @param editText the View to register the listener for
     * @param focusChangeListener the listener to register
     */
    public final void setFocusListener(View editText, View.OnFocusChangeListener focusChangeListener) {
        focusListeners.put(editText, focusChangeListener);
    }

    /**
     * Getter for the OnFocusChangeListener registered for a View
     *
     * @return OnFocusChangeListener
     */
    public final View.OnFocusChangeListener getFocusListener(View view) {
        return focusListeners.get(view);
    }

    /**
     * Setter for the OnHierarchyChangeListener registered for a ViewGroup
     *
     * @param viewGroup the ViewGroup to register the listener for
     * @param hierarchyChangeListener the listener to register
     */
    public final void setHierarchyListener(ViewGroup viewGroup,
                                           ViewGroup.OnHierarchyChangeListener hierarchyChangeListener) {
        hierarchyListeners.put(viewGroup, hierarchyChangeListener);
    }

    /**
     * Getter for the ViewGroup.OnHierarchyChangeListener registered for a View
     *
     * @return ViewGroup.OnHierarchyChangeListener
     */
    public final ViewGroup.OnHierarchyChangeListener getHierarchyListener(View view) {
        // Views that are not ViewGroups are never keys, so this returns null for them.
        return hierarchyListeners.get(view);
    }
}
