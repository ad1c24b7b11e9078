package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;

/**
 * A field of a content template: shows a value of the data in a view of the template's layout.
 *
 * @param <T> the data
 */
public interface IField<T> {

    /** Shows the field's value of the data in the view (or hides the view); true when handled. */
    boolean bindView(T data, View dataBinderLayout);
}
