/*
 * Drives Settings' registration and purchase screens under Robolectric through the Phone rule.
 * Each new screen is reached the same way: take the intent the current one started, stop the
 * current one, then open the new one. Going back reverses this: close the top screen, then restart
 * and resume the one beneath it. Dialog checks read ShadowAlertDialog's latest dialog, so each
 * check must come after the action that shows that dialog. A form that passes its checks leads to
 * the terms page first, so agree must run before the licence server's answer can be read.
 */
package com.melvera.SmartGPS.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.melvera.SmartGPS.MainActivity;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.host.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * Settings' My registration and My purchases, against the licence server's stand-in, which
 * refuses every request: the user stays unregistered and nothing becomes licensed.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

    /**
     * Every helper goes through this rule: it launches and opens screens, runs pending work with
     * idle, and gives the application used for strings, preferences and the store.
     */
    @Rule
    public final Phone mPhone = new Phone();

    @Test
    public void signInAndANewAccountCheckTheirFieldsAndShowTheLicenceServersRefusal() throws Exception {
        final ActivityController<? extends Activity> settings = settings(mPhone.launch());

        // Sign in: an invalid address is refused at once; a valid one goes on to the terms.
        final ActivityController<? extends Activity> signIn = register(settings, 0);
        // The address has no @, so the Register press should stop at the email warning, before the
        // terms page is started.
        type(signIn, R.id.emailEditText, "driver.example.com");
        type(signIn, R.id.passwordEditText, "secret");
        assertWarning(signIn, R.string.ID_USE_ACCOUNT_BUTTON_REGISTER, R.string.ID_REGISTER_WARNING_EMAIL_NEEDED);
        // Only the email changes; the password typed above stays, so this press passes the checks
        // and starts the terms page that agree then handles.
        type(signIn, R.id.emailEditText, "driver@example.com");
        Phone.press(signIn.get(), mPhone.application.getString(R.string.ID_USE_ACCOUNT_BUTTON_REGISTER));
        agree(signIn);
        assertEquals(mPhone.application.getString(R.string.ID_REGISTER_ERROR_LOGIN_FAILED), message());
        // Back, then close, so the sign-in screen finishes before Settings is restarted and
        // resumed for the next choice.
        signIn.get().onBackPressed();
        mPhone.close(signIn);
        settings.restart().resume();

        // A new account: each field in turn, then the terms and the refusal.
        final ActivityController<? extends Activity> create = register(settings, 1);
        // Every assertWarning presses this same button, and the test expects one warning per
        // press, in this order: first name, family name, the email "ann@" with no domain, a
        // missing password, and then a confirmation that differs by one letter.
        final int button = R.string.ID_CREATE_ACCOUNT_BUTTON_CREATE;
        assertWarning(create, button, R.string.ID_CREATE_ACCOUNT_WARNING_FIRSTNAME_NEEDED);
        type(create, R.id.firstNameEditText, "Ann");
        assertWarning(create, button, R.string.ID_CREATE_ACCOUNT_WARNING_FAMILYNAME_NEEDED);
        type(create, R.id.familyNameEditText, "Driver");
        type(create, R.id.emailEditText, "ann@");
        assertWarning(create, button, R.string.ID_REGISTER_WARNING_EMAIL_NEEDED);
        type(create, R.id.emailEditText, "ann@example.com");
        assertWarning(create, button, R.string.ID_REGISTER_WARNING_PASSWORD_NEEDED);
        type(create, R.id.passwordEditText, "secret");
        type(create, R.id.confirmPasswordEditText, "secrets");
        assertWarning(create, button, R.string.ID_CREATE_ACCOUNT_WARNING_CONFIRM_PASSWORD);
        type(create, R.id.confirmPasswordEditText, "secret");
        Phone.press(create.get(), mPhone.application.getString(button));
        agree(create);
        assertEquals(mPhone.application.getString(R.string.ID_REGISTER_ERROR_GENERAL_PROBLEM), message());
        // Even after the terms were agreed and the request was refused, the store must hold no
        // registration.
        assertFalse(store().isRegistered());
    }

    @Test
    public void aUserWithATokenSeesTheCategoriesAProductListAndTheRefusalOfARestore() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        // commit writes synchronously, so the token is stored before Settings opens and the
        // Purchases header runs as it would for a signed-in user.
        PreferenceManager.getDefaultSharedPreferences(mPhone.application).edit()
                .putString(mPhone.application.getString(R.string.PREF_KEY_REGISTRATION_USER_TOKEN), "token").commit();
        final ActivityController<? extends Activity> settings = settings(main);
        header(settings, R.string.ID_SETTINGS_HEADER_PURCHASES);

        // The categories, each with its name.
        final ActivityController<? extends Activity> categories = mPhone.next(settings);
        final ListView list = categories.get().findViewById(android.R.id.list);
        // The list must have exactly one row per name in this array, and each name must appear
        // somewhere in the screen's text.
        final String[] names = mPhone.application.getResources().getStringArray(R.array.ID_CATEGORY_LIST_FAMILY_NAME);
        assertEquals(names.length, list.getAdapter().getCount());
        for (String name : names) {
            assertTrue(name, Phone.texts(categories.get().getWindow().getDecorView()).contains(name));
        }

        // The first category's products, under its title: none, as the licence server lists none.
        mPhone.idle(1000);
        // performItemClick returns true only when a click listener took the tap, so this also
        // proves the row is clickable; the idle just before lets the list finish loading.
        assertTrue(list.performItemClick(null, 0, 0));
        final ActivityController<? extends Activity> products = mPhone.next(categories);
        assertTrue(Phone.texts(products.get().getWindow().getDecorView())
                .contains(mPhone.application.getString(R.string.ID_SUBSCRIPTION_NAVIGATION_SCREEN)));
        assertEquals(0, ((ListView) products.get().findViewById(android.R.id.list)).getAdapter().getCount());
        // Back, close, then restart and resume categories, so the restore button is pressed on a
        // resumed screen.
        products.get().onBackPressed();
        mPhone.close(products);
        categories.restart().resume();

        // Restore purchases: the licence server's refusal; nothing is licensed.
        Phone.press(categories.get(), mPhone.application.getString(R.string.ID_CATEGORY_LIST_RESTORE_PURCHASES));
        // Runs the queued work so the refusal dialog is showing before message reads it.
        mPhone.idle(0);
        assertEquals(mPhone.application.getString(R.string.ID_REGISTER_ERROR_LOGIN_FAILED), message());
        // isLicensed takes the resource id of a product list; both lists and the feature check
        // must stay unlicensed after the refused restore.
        assertFalse(store().isLicensed(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST));
        assertFalse(store().isLicensed(R.array.ID_PHANTOMALERT_FEATURE_PRODUCT_LIST));
        assertFalse(SkuSpecific.isJLRInControlFeatureAvailable(store()));
    }

    private StoreInstance store() {
        return ((MainApplication) mPhone.application).getStoreInstance();
    }

    /** Settings, from the main map's control bar. */
    private ActivityController<? extends Activity> settings(ActivityController<MainActivity> main) throws Exception {
        // The control bar's button is found by its drawable inside the handle; performClick
        // returns true only if a listener handled the click.
        assertTrue(Phone.button(main.get().findViewById(R.id.handle), R.drawable.adp_controlbar_settings_bton).performClick());
        return mPhone.next(main);
    }

    /** Taps the settings header with this title. */
    private void header(ActivityController<? extends Activity> settings, int title) {
        // Lets pending work run first, so the headers are in place before one is tapped.
        mPhone.idle(1000);
        mPhone.header(settings.get(), title);
    }

    /** My registration, then the choice at this place in the dialog: the screen it opens. */
    private ActivityController<? extends Activity> register(ActivityController<? extends Activity> settings, int choice) throws Exception {
        header(settings, R.string.ID_SETTINGS_HEADER_REGISTRATION);
        // The registration header shows a dialog rather than a screen; its title confirms the
        // menu, and the choice picks the row (0 signs in and 1 creates an account in the test
        // above).
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mPhone.application.getString(R.string.ID_REGISTRATION_MENU_TITLE), shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.getListView().performItemClick(null, choice, 0));
        return mPhone.next(settings);
    }

    private static void type(ActivityController<? extends Activity> screen, int field, String text) {
        ((EditText) screen.get().findViewById(field)).setText(text);
    }

    /** The button is pressed and a warning with this message is shown. */
    private void assertWarning(ActivityController<? extends Activity> screen, int button, int warning) {
        Phone.press(screen.get(), mPhone.application.getString(button));
        mPhone.idle(0);
        assertEquals(mPhone.application.getString(warning), message());
        // Dismissed so the form is back in front for the next field and press.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The terms that a screen opens: Agree, and the screen gets their answer. */
    private void agree(ActivityController<? extends Activity> screen) throws Exception {
        // The terms intent is read while the screen is still running, then the screen is stopped
        // as Android would stop it beneath the terms page.
        final Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        screen.pause().stop();
        final ActivityController<? extends Activity> terms = mPhone.open(intent);
        Phone.press(terms.get(), mPhone.application.getString(R.string.ID_TERMS_CONDITIONS_BUTTON_AGREE));
        mPhone.close(terms);
        screen.restart();
        // The result arrives between restart and resume, in the order Android uses. It carries the
        // terms' own result code and no data; the idle after it lets the screen's request run and
        // show its dialog.
        shadowOf(screen.get()).receiveResult(intent, shadowOf(terms.get()).getResultCode(), null);
        screen.resume();
        mPhone.idle(0);
    }
}
