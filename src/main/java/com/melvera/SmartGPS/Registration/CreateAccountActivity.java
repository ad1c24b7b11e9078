/*
 * Collects a new account's first name, family name, email, password with confirmation and country,
 * checks them in a fixed order, and submits them through the application's store instance with
 * addUser. Submission waits for Terms & Conditions agreement: the first valid attempt opens
 * TermsAndConditionsActivity for a result, and an OK result both records the agreement and
 * submits. While a request is pending, the AuthenticateCallback built for it sits in
 * mCallbackHolder; onResume sets this activity as its listener and shows the progress view again,
 * onPause removes the listener, and onAuthenticated reads and clears it. Country choice goes
 * through the nested CountryMenuDialog, which writes code and name back through setCountryCode and
 * setCountryName. The agreement flag, country code and country name are kept across recreation in
 * the saved-instance Bundle.
 */
package com.melvera.SmartGPS.Registration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melvera.SmartGPS.Activity.BaseActivity;
import com.melvera.SmartGPS.BaseDialogFragment;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.ModalProgressView;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Util.SimpleDialog;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.ObjectHolder;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Locale;

public class CreateAccountActivity
	extends BaseActivity
	implements View.OnClickListener, BaseStoreInstance.AuthenticateHandler
{
	/**
	 * Tag for the Logger warning written when account creation fails.
	 */
	private static final String	TAG				= "CreateAccountActivity";
	
	private StoreInstance		mStoreInstance;

	/**
	 * Id returned by ControlBar.addAction for the Create button; showProgrees uses it to disable
	 * and re-enable that button.
	 */
	private int					mCreateAccountActionId;
	/**
	 * Id of the top bar's close action, used to find and click that button when the car connects.
	 */
	private int					mCloseBtnId;

	// View items
	private EditText			mFirstNameEditText;
	private EditText			mFamilyNameEditText;
	private EditText			mEmailEditText;
	private EditText			mPasswordEditText;
	private EditText			mConfirmPasswordEditText;
	private TextView			mCountryNameText;

	private ModalProgressView	mProgressView;

	/**
	 * Starts false and is restored from the Bundle; it is set only from the result of the terms
	 * page, and once true checkAndCreate submits without showing that page again.
	 */
	private boolean				mAgreed;				// Terms & Conditions status
	/**
	 * Code passed to addUser; it and mCountryName start from string resources and are replaced
	 * together by CountryMenuDialog.
	 */
	private String				mCountryCode;
	private String				mCountryName;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String	AGREED_STATUS	= "CreateAccountActivity.Agreed.Status";
	private static final String	COUNTRY_CODE	= "CreateAccountActivity.Coutry.Code";
	private static final String	COUNTRY_NAME	= "CreateAccountActivity.Coutry.Name";

	/**
	 * Holds the pending request's callback: set in createProfile, set to null in onAuthenticated,
	 * so a non-null value means a request is still in flight.
	 */
	private ObjectHolder<AuthenticateCallback>	mCallbackHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The holder field is filled by onObjectDetermined, either with the holder the saver
		// determines or with the empty one from provideFallbackObject; onResume and onPause
		// dereference mCallbackHolder, so it must be set by then.
		addObjectSaver("mCallbackHolder", new ObjectSaver.Client<ObjectHolder<AuthenticateCallback>>()
		{
			@Override
			public ObjectHolder<AuthenticateCallback> provideFallbackObject()
			{
				return new ObjectHolder<AuthenticateCallback>();
			}

			@Override
			public void onObjectDetermined(ObjectHolder<AuthenticateCallback> aObject)
			{
				mCallbackHolder = aObject;
			}
		});
		super.onCreate(savedInstanceState);
		mStoreInstance = ((MainApplication)getApplication()).getStoreInstance();

		// Without saved state the user has not agreed yet and the country is the resource default;
		// otherwise all three values are read back with the keys used in onSaveInstanceState.
		mAgreed = (savedInstanceState != null) ? savedInstanceState.getBoolean(AGREED_STATUS) : false;

		mCountryCode = (savedInstanceState != null) ? savedInstanceState.getString(COUNTRY_CODE)
		    : getString(R.string.ID_LIST_DEFAULT_COUNTRY_CODE);
		;

		mCountryName = (savedInstanceState != null) ? savedInstanceState.getString(COUNTRY_NAME)
		    : getString(R.string.ID_LIST_DEFAULT_COUNTRY_NAME);
		;

		setContentView(R.layout.activity_create_account);

		// Set device serial Number
		((TextView)findViewById(R.id.serialNumberView)).setText(getDeviceID());

		mProgressView = new ModalProgressView(this);
		mProgressView.setText(R.string.ID_CREATE_ACCOUNT_SPINNING_WHEEL_TITLE);

		findViewById(R.id.countryView).setOnClickListener(this);

		// Set up input fields
		mFirstNameEditText = (EditText)findViewById(R.id.firstNameEditText);
		mFamilyNameEditText = (EditText)findViewById(R.id.familyNameEditText);
		mEmailEditText = (EditText)findViewById(R.id.emailEditText);
		mPasswordEditText = (EditText)findViewById(R.id.passwordEditText);
		mPasswordEditText.setTypeface(Typeface.DEFAULT);
		mConfirmPasswordEditText = (EditText)findViewById(R.id.confirmPasswordEditText);
		mConfirmPasswordEditText.setTypeface(Typeface.DEFAULT);
		mCountryNameText = (EditText)findViewById(R.id.countryNameText);
		mCountryNameText.setText(mCountryName);
		// Puts mCountryName back whenever the text differs from it (ignoring case), so the field
		// changes only through setCountryName; the restoring setText fires this watcher again, but
		// the text then matches and nothing more happens.
		mCountryNameText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (!(s.toString().equalsIgnoreCase(mCountryName)))
				{
					mCountryNameText.setText(mCountryName);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		// Done on the keyboard submits like the Create button; returning false leaves the default
		// editor-action handling in place.
		mCountryNameText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(@SuppressWarnings("unused") TextView aView, int aId,
			    @SuppressWarnings("unused") KeyEvent anEvent)
			{
				if (aId == EditorInfo.IME_ACTION_DONE)
				{
					checkAndCreate();
				}
				return false;
			}
		});

		// Focus or a tap on the country field opens the country picker instead of letting the user
		// type.
		mCountryNameText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(@SuppressWarnings("unused") View v, boolean hasFocus)
			{
				if (hasFocus == true)
					showCountryMenuDialog();
			}
		});

		mCountryNameText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(@SuppressWarnings("unused") View v)
			{
				showCountryMenuDialog();
			}
		});

		ControlBar topControlBar = (ControlBar)findViewById(R.id.topControlBar);
		topControlBar.setTitle(getString(R.string.ID_CREATE_ACCOUNT_HEADER_CREATE));
		// Back leaves without an account and reports RESULT_CANCELED to the caller.
		topControlBar.addAction(R.drawable.adp_global_back_bton, ControlBar.Alignment.LEFT, new View.OnClickListener()
		{
			@Override
			public void onClick(@SuppressWarnings("unused") View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mCloseBtnId = topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT,
		    FlowHandler.getCloseButtonListener(this));

		ControlBar bottomControlBar = (ControlBar)findViewById(R.id.bottomControlBar);
		// The action id is kept so showProgrees can disable this button during a request.
		mCreateAccountActionId = bottomControlBar.addAction(getString(R.string.ID_CREATE_ACCOUNT_BUTTON_CREATE),
		    ControlBar.Alignment.RIGHT, new View.OnClickListener()
		    {
			    @Override
			    public void onClick(@SuppressWarnings("unused") View v)
			    {
				    checkAndCreate();
			    }
		    });
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A callback still in the holder means a request from createProfile has not been answered
		// yet, so the spinner is shown again and this instance becomes its listener.
		if (mCallbackHolder.getNonRetained() != null)
		{
			showProgrees(true);
			mCallbackHolder.getNonRetained().setListener(this);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (mCallbackHolder.getNonRetained() != null)
			mCallbackHolder.getNonRetained().setListener(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(AGREED_STATUS, mAgreed);
		outState.putString(COUNTRY_CODE, mCountryCode);
		outState.putString(COUNTRY_NAME, mCountryName);
		super.onSaveInstanceState(outState);
	}

	//
	// Private methods
	//

	private String getDeviceID()
	{
		return ((MainApplication)getApplication()).getDeviceID();
	}

	/**
	 * Shows or hides the modal progress view and disables the Create action while it is shown, so
	 * a second request cannot start while one is pending.
	 */
	private void showProgrees(boolean aShow)
	{
		mProgressView.setVisibility(aShow);

		// Disable create button during progress dialog spinning
		ControlBar bottomControlBar = (ControlBar)findViewById(R.id.bottomControlBar);
		bottomControlBar.enableAction(mCreateAccountActionId, !aShow);
	}

	/**
	 * Input is checked first; valid input is either submitted at once, when terms were already
	 * accepted, or sent to the terms page, whose answer arrives in onActivityResult.
	 */
	private void checkAndCreate()
	{
		if (checkUserInput() == true) // check validity of user input
		{
			if (mAgreed == true) // check Terms & Conditions status
				createProfile(); // already agreed with Terms & Conditions
			else
			{
				// show Terms & Condition page
				Intent i = new Intent(this, TermsAndConditionsActivity.class);
				startActivityForResult(i, 1);
			}
		}
	}

	/**
	 * Checks fields top to bottom and stops at the first failure, warning about that one field;
	 * returns true only when every check passes. Example: a filled first name with an empty family
	 * name shows the family-name warning and never looks at the email. The email must be non-empty
	 * and match Patterns.EMAIL_ADDRESS, and the confirmation must equal the password exactly.
	 */
	private boolean checkUserInput()
	{
		boolean result = false;

		// check first name
		String firstname = mFirstNameEditText.getText().toString();
		if (firstname.isEmpty() == false)
		{
			// check family name
			String familyname = mFamilyNameEditText.getText().toString();
			if (familyname.isEmpty() == false)
			{
				// check email
				String email = mEmailEditText.getText().toString();
				if ((email.isEmpty() == false)
				    && Patterns.EMAIL_ADDRESS.matcher(email).matches())
				{
					// check password
					String password = mPasswordEditText.getText().toString();
					if (password.isEmpty() == false)
					{
						// check confirm password
						String confirmpassword = mConfirmPasswordEditText.getText().toString();
						if ((confirmpassword.isEmpty() == false)
						    && confirmpassword.equals(password))
						{
							// user input is valid
							result = true;
						}
						else
						{
							// warning: confirm password needed
							showWarningDialog(R.string.ID_CREATE_ACCOUNT_WARNING_CONFIRM_PASSWORD,
							    mConfirmPasswordEditText);
						}
					}
					else
					{
						// warning: password needed
						showWarningDialog(R.string.ID_REGISTER_WARNING_PASSWORD_NEEDED, mPasswordEditText);
					}
				}
				else
				{
					// warning: email address needed or wrong form
					showWarningDialog(R.string.ID_REGISTER_WARNING_EMAIL_NEEDED, mEmailEditText);
				}
			}
			else
			{
				// warning: family name needed
				showWarningDialog(R.string.ID_CREATE_ACCOUNT_WARNING_FAMILYNAME_NEEDED, mFamilyNameEditText);
			}
		}
		else
		{
			// warning: first name needed
			showWarningDialog(R.string.ID_CREATE_ACCOUNT_WARNING_FIRSTNAME_NEEDED, mFirstNameEditText);
		}

		return result;
	}

	/**
	 * Shows a titled SimpleDialog with the given message; when a field is passed it gets focus and
	 * the soft keyboard is requested for it, while null (as from onAuthenticated) only shows the
	 * message.
	 */
	private void showWarningDialog(int aStringId, EditText aEditText)
	{
		SimpleDialog aWarningDlg = SimpleDialog.newInstance(R.string.ID_CREATE_ACCOUNT_DIALOG_WARNING_TITLE,
		    aStringId);

		aWarningDlg.show(getSupportFragmentManager(), null);

		if (aEditText != null)
		{
			aEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(aEditText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Shows progress, stores a new callback that records whether the store was already registered
	 * before this request, then sends the raw field text, the chosen country code and the device
	 * language to addUser together with that callback.
	 */
	private void createProfile()
	{
		showProgrees(true);
		mCallbackHolder.set(new AuthenticateCallback(this, mStoreInstance.isRegistered()));
		mStoreInstance.addUser(mEmailEditText.getText().toString(),
		    mPasswordEditText.getText().toString(),
		    mFirstNameEditText.getText().toString(),
		    mFamilyNameEditText.getText().toString(),
		    mCountryCode,
		    Locale.getDefault().getLanguage(),
		    mCallbackHolder.getNonRetained());
	}

	/**
	 * wasRegistered is read before set(null) drops the callback. Success on a store that was not
	 * registered before returns RESULT_OK and finishes; success when it already was shows
	 * UseAccountActivity's restart warning and stays open. Any other code is logged and its
	 * message from UseAccountActivity.getErrorString is shown.
	 */
	@Override
	public void onAuthenticated(LicensingClientErrorCodes anAccountResult)
	{
		boolean wasRegistered = mCallbackHolder.getNonRetained().wasRegistered();
		showProgrees(false);
		mCallbackHolder.set(null);
		if (anAccountResult == LicensingClientErrorCodes.Success)
		{
			if (!wasRegistered)
			{
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				UseAccountActivity.RestartWarningDialog dialog = new UseAccountActivity.RestartWarningDialog();
				dialog.show(getSupportFragmentManager(), null);
			}
		}
		else
		{
			// account creation failed, show error dialog
			Logger.w(TAG, "Create Magellan ID FAILURE: " + anAccountResult.toString());
			showWarningDialog(UseAccountActivity.getErrorString(anAccountResult), null);
		}
	}

	/**
	 * Called by CountryMenuDialog; stores only the code, and the dialog sets the name right after.
	 */
	void setCountryCode(String countryCode)
	{
		mCountryCode = countryCode;
	}

	/**
	 * mCountryName is updated before setText so the TextWatcher finds the new text matching and
	 * keeps it.
	 */
	void setCountryName(String countryName)
	{
		mCountryName = countryName;
		mCountryNameText.setText(countryName);
	}

	private void showCountryMenuDialog()
	{
		CountryMenuDialog aCountryMenu = CountryMenuDialog.newInstance(R.array.ID_LIST_COUNTRY_NAME_SHORT,
		    R.array.ID_LIST_COUNTRY_CODE_SHORT);
		aCountryMenu.show(getSupportFragmentManager(), null);
	}

	/**
	 * Only the country row is handled here; other views have their own listeners.
	 */
	@Override
	public void onClick(View aView)
	{
		switch (aView.getId())
		{
		// Show country selection dialog
			case R.id.countryView:
				showCountryMenuDialog();
				break;
			default:
				break;
		}
	}

	/**
	 * Any result other than RESULT_OK, including Back on the terms page, leaves the terms
	 * unaccepted; OK records acceptance and submits at once, so a later retry after a failed
	 * request skips the terms page. requestCode is not checked.
	 */
	@Override
	protected void onActivityResult(@SuppressWarnings("unused") int requestCode, int resultCode, @SuppressWarnings("unused") Intent data)
	{
		mAgreed = (resultCode == RESULT_OK);
		if (mAgreed == true)
			createProfile();
	}

	// Dialog that let user choose a country in a list.
	public static class CountryMenuDialog
		extends BaseDialogFragment
	{
		/**
		 * Argument keys carrying the resource ids of the country-name array and the country-code
		 * array.
		 */
		private static final String	BUNDLE_COUNTRY_LIST		= "countryList";
		private static final String	BUNDLE_COUNTRY_CODE_LIST= "countryCodeList";

		/**
		 * The two arrays must line up index by index, since a click pairs the name and code at the
		 * same position.
		 */
		public static CountryMenuDialog newInstance(int aResId, int anotherResId)
		{
			CountryMenuDialog dialog = new CountryMenuDialog();
			Bundle bundle = new Bundle();
			bundle.putInt(BUNDLE_COUNTRY_LIST, aResId);
			bundle.putInt(BUNDLE_COUNTRY_CODE_LIST, anotherResId);
			dialog.setArguments(bundle);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Preselects the entry exactly equal to the activity's current country name; when none
			// matches, selectedIndex stays -1 and no item is checked.
			final String[] countryList = getResources().getStringArray(getArguments().getInt(BUNDLE_COUNTRY_LIST));
			final String[] countryCodeList = getResources().getStringArray(getArguments().getInt(BUNDLE_COUNTRY_CODE_LIST));

			// The cast requires this dialog to be shown from CreateAccountActivity.
			final CreateAccountActivity activity = (CreateAccountActivity)getActivity();
			int selectedIndex = -1;
			for (int i = 0; i < countryList.length; i++)
			{
				if (countryList[i].compareTo(activity.getCountryName()) == 0)
				{
					selectedIndex = i;
					break;
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON,
			    new DialogInterface.OnClickListener()
			    {
				    @Override
				    public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which)
				    {
					    dismiss();
				    }
			    });

			builder.setTitle(R.string.ID_CREATE_ACCOUNT_COUNTRY_LIST_HEADER);

			// Picking an entry writes its code and then its name back to the activity and closes
			// the dialog; Cancel closes it without changing anything.
			builder.setSingleChoiceItems(countryList, selectedIndex, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(@SuppressWarnings("unused") DialogInterface dialog, int index)
				{
					activity.setCountryCode(countryCodeList[index]);
					activity.setCountryName(countryList[index]);
					dismiss();
				}
			});

			return builder.create();
		}
	}

	/**
	 * Read by CountryMenuDialog to preselect the current country.
	 */
	private String getCountryName()
	{
		return mCountryName;
	}

	/**
	 * On disconnect the base handling runs; on connect the close button is clicked in code so its
	 * FlowHandler listener runs as if the user had pressed it.
	 */
	@Override
	public void onCarConnectivityChanged(boolean anIsConnected)
	{
		if (!anIsConnected)
			super.onCarConnectivityChanged(anIsConnected);
		else
		{
			ControlBar topControlBar = (ControlBar)findViewById(R.id.topControlBar);
			topControlBar.findViewById(mCloseBtnId).performClick();
		}
	}
}
