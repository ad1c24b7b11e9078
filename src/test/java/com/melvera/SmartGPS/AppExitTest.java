package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

import com.melvera.host.Phone;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Leaving the app from the main map: Back and the close dialog's OK, or the Exit action of the
 * notification that NavigatorService shows once the engine is ready. Either way the engine is
 * shut down and released, and NavigatorService and EngineService stop.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExitTest {

    @Rule
    public final Phone mPhone = new Phone();

    @Test
    public void backAndOkInTheCloseDialogReleaseTheEngineAndStopTheServices() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        final EngineManager engineManager = EngineManager.getEngineManager();
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        mPhone.idle(0);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.get().getString(R.string.ID_NAVIGATION_EXIT_TITLE), shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        mPhone.idle(0);
        assertExited(main, engineManager);
    }

    @Test
    public void theNotificationsExitActionReleasesTheEngineAndStopsTheServices() throws Exception {
        final ActivityController<MainActivity> main = mPhone.launch();
        final EngineManager engineManager = EngineManager.getEngineManager();
        final Notification notification = shadowOf((NotificationManager) mPhone.application
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationBarIds.GUIDANCE_RUNNING.ordinal());
        assertNotNull(notification);
        final Notification.Action exit = notification.actions[0];
        assertEquals(main.get().getString(R.string.ID_SERVICE_NOTIFICATION_NAVIGATION_SERVICES_EXIT_TEXT), exit.title.toString());
        final Intent intent = shadowOf(exit.actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Android hands a CLEAR_TOP intent to the running MainActivity (onNewIntent) only when it
        // is single top; a standard one would be finished and made anew.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, mPhone.application.getPackageManager()
                .getActivityInfo(intent.getComponent(), 0).launchMode);
        main.newIntent(intent);
        assertExited(main, engineManager);
    }

    /** Android tears the finishing activity down and stops the services it was told to stop. */
    private void assertExited(ActivityController<MainActivity> main, EngineManager engineManager) throws Exception {
        assertTrue(main.get().isFinishing());
        mPhone.close(main);
        final MainApplication application = (MainApplication) mPhone.application;
        assertNull(application.getEngine());
        assertEquals(MainApplication.EngineLoadState.NONE, application.getEngineLoadState());
        assertNull(engineManager.getEngine());
        assertNull(mPhone.service(NavigatorService.class));
        assertNull(mPhone.service(EngineService.class));
    }
}
