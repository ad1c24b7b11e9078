/*
 * Signs the user into an account by email and password, then restores the account's purchased
 * licenses. checkAndRegister validates the fields and, until the terms are accepted, first opens
 * TermsAndConditionsActivity. Its result arrives in onActivityResult, which calls
 * startRegistration. startRegistration passes an AuthenticateCallback to the store's
 * authenticateUser, and the answer comes back in onAuthenticated. That method either restores
 * purchases, with the result in onLicensesUpdated, or shows a restart dialog. The two pending
 * callbacks sit in ObjectHolders that outlive recreation; onResume re-attaches this activity as
 * their listener and restores the progress view, and onPause detaches it.
 */
package com.melvera.SmartGPS.Registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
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
import com.melvera.SmartGPS.MainActivity;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.ModalProgressView;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Subscriptions.UpdateLicensesCallback;
import com.melvera.SmartGPS.Util.SimpleDialog;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.ObjectHolder;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.Logger;

public class UseAccountActivity extends BaseActivity implements View.OnClickListener,
        BaseStoreInstance.AuthenticateHandler, BaseStoreInstance.UpdateLicensesHandler {

    private static final String TAG = "UseAccountActivity";

    /**
     * Bundle key for mAgreed, so accepted terms are remembered when the activity is recreated.
     */
    private static final String AGREED_STATUS = "UseAccountActivity.Agreed.Status";
    /**
     * Query parameter that carries the typed email on the forgot-password server URL.
     */
    private static final String NETSUITE_FORGOT_PASSWORD_EMAIL_PARAMETER = "retemail";

    private StoreInstance mStoreInstance;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    /**
     * Id returned by the bottom bar's addAction; showProgress uses it to disable the register
     * button while work is pending.
     */
    private int mRegisterActionId;
    /**
     * Id of the close action; onCarConnectivityChanged uses it to trigger a close
     * programmatically.
     */
    private int mCloseBtnId;
    /**
     * True once the terms activity returned RESULT_OK; while true, later attempts skip the terms
     * screen.
     */
    private boolean mAgreed;
    private ObjectHolder<AuthenticateCallback> mAuthenticateCallbackHolder;
    private ObjectHolder<UpdateLicensesCallback> mUpdateLicensesCallbackHolder;
    /**
     * Blocks a second registration attempt while one is in progress. It is cleared when the terms
     * are declined and after every authentication result.
     */
    private boolean mIsRegistrationStarted;
    private ModalProgressView mProgressView;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fallback supplies an empty holder when no earlier holder is available. onResume and
        // onPause dereference these holders directly, so they must be assigned before either runs.
        addObjectSaver("mAuthenticateCallbackHolder",
                new ObjectSaver.Client<ObjectHolder<AuthenticateCallback>>() {
                    @Override
                    public ObjectHolder<AuthenticateCallback> provideFallbackObject() {
                        return new ObjectHolder<>();
                    }

                    @Override
                    public void onObjectDetermined(
                            ObjectHolder<AuthenticateCallback> object) {
                        mAuthenticateCallbackHolder = object;
                    }
                });

        addObjectSaver("mUpdateLicensesCallbackHolder",
                new ObjectSaver.Client<ObjectHolder<UpdateLicensesCallback>>() {
                    @Override
                    public ObjectHolder<UpdateLicensesCallback> provideFallbackObject() {
                        return new ObjectHolder<>();
                    }

                    @Override
                    public void onObjectDetermined(
                            ObjectHolder<UpdateLicensesCallback> object) {
                        mUpdateLicensesCallbackHolder = object;
                    }
                });

        super.onCreate(savedInstanceState);

        mStoreInstance = ((MainApplication) getApplication()).getStoreInstance();
        // With no saved state, as on first launch, the terms count as not yet accepted.
        mAgreed = savedInstanceState != null && savedInstanceState.getBoolean(AGREED_STATUS);

        setContentView(R.layout.activity_use_account);

        mProgressView = new ModalProgressView(this);

        ((TextView) findViewById(R.id.serialNumberView)).setText(getDeviceID());
        findViewById(R.id.forgotPasswordView).setOnClickListener(this);

        mEmailEditText = (EditText) findViewById(R.id.emailEditText);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard starts the same attempt as the register button.
                // Returning false leaves the event unconsumed, so the default editor handling
                // still happens.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkAndRegister();
                }

                return false;
            }
        });
        mPasswordEditText.setTypeface(Typeface.DEFAULT);

        ControlBar topControlBar = (ControlBar) this.findViewById(R.id.topControlBar);
        topControlBar.setTitle(getString(R.string.ID_SETTINGS_HEADER_REGISTRATION));
        mCloseBtnId = topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON),
                ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));

        ControlBar bottomControlBar = (ControlBar) this.findViewById(R.id.bottomControlBar);
        mRegisterActionId = bottomControlBar.addAction(
                getString(R.string.ID_USE_ACCOUNT_BUTTON_REGISTER),
                ControlBar.Alignment.RIGHT, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkAndRegister();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A login still pending after recreation or a pause is re-attached here and its spinner
        // restored. If a restore is also pending, the block below overwrites the spinner text.
        if (mAuthenticateCallbackHolder.getNonRetained() != null) {
            showProgress(true);
            mProgressView.setText(R.string.ID_USE_ACCOUNT_SPINNING_WHEEL_TITLE);
            mAuthenticateCallbackHolder.getNonRetained().setListener(this);
        }

        if (mUpdateLicensesCallbackHolder.getNonRetained() != null) {
            showProgress(true);
            mProgressView.setText(R.string.ID_CATEGORY_LIST_RESTORE_PURCHASES);
            mUpdateLicensesCallbackHolder.getNonRetained().setListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Detaching stops the callbacks from reaching a paused activity. onResume attaches them
        // again.
        if (mAuthenticateCallbackHolder.getNonRetained() != null) {
            mAuthenticateCallbackHolder.getNonRetained().setListener(null);
        }

        if (mUpdateLicensesCallbackHolder.getNonRetained() != null) {
            mUpdateLicensesCallbackHolder.getNonRetained().setListener(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(AGREED_STATUS, mAgreed);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forgotPasswordView:
                CharSequence userEmail = mEmailEditText.getText();
                // The reset link is opened only for a well-formed email. The browser gets the
                // server URL with retemail set to the email, and this screen finishes. Anything
                // else gets a warning dialog instead.
                if (userEmail != null &&
                        android.util.Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()) {
                    Uri.Builder uri = Uri.parse(ServerURLProvider.getServerURL(
                            ServerURLProvider.ServerType.NetsuiteServer)).buildUpon();
                    uri.appendQueryParameter(NETSUITE_FORGOT_PASSWORD_EMAIL_PARAMETER,
                            userEmail.toString());
                    startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
                    finish();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.ID_USE_ACCOUNT_FORGOT_PASSWORD_DIALOG_WARNING_TITLE)
                            .setMessage(R.string.ID_USE_ACCOUNT_FORGOT_PASSWORD_DIALOG_WARNING_MESSAGE)
                            .setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, null);
                    builder.show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked because code 0, for the terms screen, is the only request
        // started here. Any result other than RESULT_OK, such as backing out, counts as declining.
        mAgreed = resultCode == Activity.RESULT_OK;

        if (mAgreed) {
            startRegistration();
        } else {
            // Clearing the flag lets the user press register again after declining.
            mIsRegistrationStarted = false;
        }
    }

    private String getDeviceID() {
        return ((MainApplication) getApplication()).getDeviceID();
    }

    private void showProgress(boolean visible) {
        mProgressView.setVisibility(visible);

        ControlBar bottomControlBar = (ControlBar) findViewById(R.id.bottomControlBar);
        // The register action is disabled exactly while the spinner shows, which is a second guard
        // against duplicate requests.
        bottomControlBar.enableAction(mRegisterActionId, !visible);
    }

    private void checkAndRegister() {
        // The flag is tested first, so no validation dialogs appear while an attempt is already
        // running.
        if (!mIsRegistrationStarted && checkUserInput()) {
            mIsRegistrationStarted = true;

            if (mAgreed) {
                startRegistration();
            } else {
                startActivityForResult(new Intent(UseAccountActivity.this,
                        TermsAndConditionsActivity.class), 0);
            }
        }
    }

    private boolean checkUserInput() {
        boolean valid = false;

        String email = mEmailEditText.getText().toString();

        if (!email.isEmpty() && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            String password = mPasswordEditText.getText().toString();

            if (password.isEmpty()) {
                showWarningDialog(R.string.ID_REGISTER_WARNING_PASSWORD_NEEDED, mPasswordEditText);
            } else {
                valid = true;
            }
        } else {
            showWarningDialog(R.string.ID_REGISTER_WARNING_EMAIL_NEEDED, mEmailEditText);
        }

        return valid;
    }

    /**
     * A null nextFocus, used for server errors, shows the dialog without moving focus or opening
     * the keyboard.
     */
    private void showWarningDialog(int message, EditText nextFocus) {
        SimpleDialog dialog =
                SimpleDialog.newInstance(R.string.ID_USE_ACCOUNT_DIALOG_WARNING_TITLE, message);
        dialog.show(getSupportFragmentManager(), null);

        if (nextFocus != null) {
            nextFocus.requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
                    showSoftInput(nextFocus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void startRegistration() {
        showProgress(true);
        mProgressView.setText(R.string.ID_USE_ACCOUNT_SPINNING_WHEEL_TITLE);

        // isRegistered() is read before authenticating, so onAuthenticated can tell whether this
        // device was already registered before this login.
        mAuthenticateCallbackHolder.set(new AuthenticateCallback(this, mStoreInstance.isRegistered()));
        mStoreInstance.authenticateUser(mEmailEditText.getText().toString(),
                mPasswordEditText.getText().toString(), mAuthenticateCallbackHolder.getNonRetained());
    }

    private void restorePurchases() {
        showProgress(true);
        mProgressView.setText(R.string.ID_CATEGORY_LIST_RESTORE_PURCHASES);
        // Same holder pattern as authentication, so a restore also survives recreation and is
        // re-attached in onResume.
        mUpdateLicensesCallbackHolder.set(new UpdateLicensesCallback(this));
        mStoreInstance.updateLicensesFromLicenseServer(mUpdateLicensesCallbackHolder.getNonRetained());
    }

    @Override
    public void onAuthenticated(LicensingClientErrorCodes result) {
        // Read before the holder is cleared two lines below.
        boolean wasRegistered = mAuthenticateCallbackHolder.getNonRetained().wasRegistered();
        showProgress(false);
        mAuthenticateCallbackHolder.set(null);

        if (result == LicensingClientErrorCodes.Success) {
            // A first registration goes straight on to restoring purchases. A device that was
            // already registered gets a dialog that restarts the app instead.
            if (!wasRegistered) {
                restorePurchases();
            } else {
                RestartWarningDialog dialog = new RestartWarningDialog();
                dialog.show(getSupportFragmentManager(), null);
            }
        } else {
            Logger.w(TAG, "Registration FAILURE: " + result.toString());
            showWarningDialog(getErrorString(result), null);
        }

        // Reset in every outcome. When a restore has just started, its spinner still keeps the
        // register button disabled.
        mIsRegistrationStarted = false;
    }

    @Override
    public void onLicensesUpdated(LicensingClientErrorCodes result) {
        showProgress(false);
        mUpdateLicensesCallbackHolder.set(null);

        if (result == LicensingClientErrorCodes.Success) {
            // RESULT_OK is reported to the caller only after both login and license restore
            // succeed.
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            Logger.w(TAG, "Restore purchases FAILURE: " + result.toString());
            // The failure dialog's OK button also finishes with RESULT_OK, since the sign-in
            // itself succeeded.
            UpdateLicensesFailedDialog.newInstance(getErrorString(result))
                    .show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Maps a licensing code to a message string id, defaulting to the general-problem text. For
     * example, PasswordTooShort and PasswordTooWeak both give the weak-password text.
     * GeneralFailure keeps the default silently, while any code not listed is logged as an error
     * and also gets the default.
     */
    public static int getErrorString(LicensingClientErrorCodes code) {
        int errorString = R.string.ID_REGISTER_ERROR_GENERAL_PROBLEM;

        switch (code) {
            case ServerNonResponsive:
                errorString = R.string.ID_REGISTER_ERROR_SERVER_DOWN;
                break;

            case NetworkError:
                errorString = R.string.ID_REGISTER_ERROR_NETWORK_PROBLEM;
                break;

            case LoginFailed:
                errorString = R.string.ID_REGISTER_ERROR_LOGIN_FAILED;
                break;

            case PasswordTooShort:
            case PasswordTooWeak:
                errorString = R.string.ID_REGISTER_ERROR_WEAK_PASSWORD;
                break;

            case UserAlreadyExists:
                errorString = R.string.ID_REGISTER_ERROR_USER_EXISTS_ALREADY;
                break;

            case GeneralFailure:
                break;

            default:
                Logger.e(TAG, "Unexpected error: " + code.toString());
                break;
        }

        return errorString;
    }

    @Override
    public void onCarConnectivityChanged(boolean isConnected) {
        // Clicking the stored close action reuses the close listener from FlowHandler rather than
        // duplicating its logic.
        if (isConnected) {
            // Close the activity once the car connects
            ControlBar topControlBar = (ControlBar) this.findViewById(R.id.topControlBar);
            topControlBar.findViewById(mCloseBtnId).performClick();
        } else {
            // Only the disconnect case falls through to the base class handling.
            super.onCarConnectivityChanged(isConnected);
        }
    }

    /**
     * Reports a failed license restore and finishes the host activity when dismissed.
     */
    public static class UpdateLicensesFailedDialog extends BaseDialogFragment {
        /**
         * The error string id is kept in the fragment arguments, so the dialog can rebuild its
         * text after recreation.
         */
        private static final String BUNDLE_ERROR = "error";

        public static UpdateLicensesFailedDialog newInstance(int error) {
            UpdateLicensesFailedDialog instance = new UpdateLicensesFailedDialog();
            Bundle bundle = new Bundle();
            bundle.putInt(BUNDLE_ERROR, error);
            instance.setArguments(bundle);
            return instance;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The same string id is used as both title and message.
            builder.setTitle(getArguments().getInt(BUNDLE_ERROR));
            builder.setMessage(getArguments().getInt(BUNDLE_ERROR));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            });
            return builder.create();
        }
    }

    /**
     * Shown after a successful login on a device that was already registered, to send the user
     * back through MainActivity.
     */
    public static class RestartWarningDialog extends BaseDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ID_USE_ACCOUNT_DIALOG_WARNING_TITLE)
                    .setMessage(R.string.ID_USE_ACCOUNT_DIALOG_WARNING_MESSAGE)
                    .setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restarting an app
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            // Custom action handed to MainActivity; how MainActivity reacts to it
                            // depends on that class.
                            intent.setAction("com.melvera.SmartGPS.MainActivity.Finish");
                            // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing
                            // MainActivity in the task, including this screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            getActivity().startActivity(intent);
                        }
                    });

            return builder.create();
        }
    }
}
