/*
 * Lets a list preference show its dialog normally, except on API 14 or later while mySPIN is
 * connected. In that case the dialog is built here, linked into the base DialogPreference through
 * reflection and registered with mySPIN before it is shown.
 */
package com.melvera.SmartGPS;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Customized {@link ListPreference} whose dialog is built by hand and registered
 * with mySPIN while a mySPIN connection is active.
 */
public  class CarListPreference extends ListPreference {

	public CarListPreference(Context context) {
		super(context);
	}

	public CarListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
	    View dialogLayout = null;
	    // With no dialog layout resource this returns null, and showDialog then falls back to the
	    // dialog message.
	    if (getDialogLayoutResource() != 0) {
	        LayoutInflater inflater = LayoutInflater.from(getContext());
	        dialogLayout = inflater.inflate(getDialogLayoutResource(), null);
	    }
	    return (dialogLayout);
	}

    /**
     * @see android.preference.DialogPreference#showDialog(android.os.Bundle)
     */
	@SuppressLint("NewApi")
	@Override
	protected void showDialog(Bundle state)
	{

	    if( Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH
	    	|| !MySpinServerSDK.sharedInstance().isConnected()) {
	        super.showDialog(state);
	        return;
	    }

	    Context context = getContext();

	    // Reports a negative click to the base class before building the dialog, so the preference
	    // starts from the negative choice until the new dialog reports a button.
	    super.onClick(null, DialogInterface.BUTTON_NEGATIVE );

	    AlertDialog.Builder d = new AlertDialog.Builder(context);
	    d.setTitle(getTitle())
	     .setIcon(getIcon())
	     .setPositiveButton(getPositiveButtonText(), this)
	     .setNegativeButton(getNegativeButtonText(), this);

	    View v = onCreateDialogView();
	    if (v != null)
	    {
	        onBindDialogView(v);
	        d.setView(v);
	    }
	    else
	    {
	        d.setMessage(getDialogMessage());
	    }

	    // Lets ListPreference add its entries and item click handling to the builder.
	    onPrepareDialogBuilder(d);

	    try
	    {
	        // Registers this preference, through a non-public PreferenceManager method, to be told
	        // when the activity is destroyed; failures are only logged.
	        Method m=PreferenceManager.class.getDeclaredMethod("registerOnActivityDestroyListener",PreferenceManager.OnActivityDestroyListener.class);
	        m.setAccessible(true);
	        m.invoke(getPreferenceManager(), this);
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }

	    Dialog dialog = d.create();
	    try {
	        // Stores the dialog in DialogPreference's private mDialog field so base-class code
	        // that reads it sees this dialog.
	        Field mDialogField = DialogPreference.class.getDeclaredField("mDialog");
	        mDialogField.setAccessible(true);
	        mDialogField.set(this, dialog);
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }

	    if (state != null)
	    {
	        dialog.onRestoreInstanceState(state);
	    }

	    try {
			// Registration comes before show(); a MySpinException is logged and the dialog still
			// appears.
			MySpinServerSDK.sharedInstance().registerDialog(dialog, null, this);
		} catch (MySpinException e) {
			e.printStackTrace();
		}
	    dialog.show();
	}

}
