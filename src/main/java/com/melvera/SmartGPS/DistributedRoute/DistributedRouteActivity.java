/*
 * Shows one dialog at a time about a shared route: either an offer of a newly received route or a
 * choice to resume navigation walking or driving. The static starters post a StartDialogRunner to
 * the main looper with a 500 ms delay. The runner stores the route in the application's
 * reference-countable drop, puts the resulting id and the dialog type in the intent, and starts
 * this activity. startDialog reads that intent and shows the matching fragment, and onNewIntent
 * dismisses the shown fragment before starting the next one. The dialog fragments finish the
 * activity when dismissed, but only while isCurrentDialog confirms they are still the shown one.
 */
package com.melvera.SmartGPS.DistributedRoute;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;

import com.melvera.SmartGPS.Activity.BaseActivity;
import com.melvera.SmartGPS.BaseDialogFragment;
import com.melvera.SmartGPS.GuidanceUtility;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.R;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.util.List;

/**
 * There is a list of operations maintained by this activity:
 * <ul>
 *     <li>Cancel shared route confirmation dialog.</li>
 *     <li>Resume navigation dialog.</li>
 *     <li>New shared route received dialog.</li>
 * </ul>
 */
public class DistributedRouteActivity extends BaseActivity {

    private static String LOG_TAG = DistributedRouteActivity.class.getSimpleName();
    /**
     * Used as the intent extra from the runner, the fragment argument set in startDialog and the
     * fragment's saved-state key, so one id travels through all three.
     */
    private static final String KEY_PERSISTENT_SHARED_ROUTE_ID = "DistributedRouteActivity.PersistentSharedRouteId";
    /**
     * Key under which onSaveInstanceState records the shown fragment so that onCreate can find it
     * again after recreation.
     */
    private static final String KEY_PERSISTENT_DIALOG_INSTANCE = "DistributedRouteActivity.PersistentDialogInstance";
    /**
     * The intent extra holds a serialized DialogToStart value, which startDialog switches on.
     */
    public final static String KEY_TYPE_OF_DIALOG_TO_START = "DistributedRouteActivity.TypeOfDialogToStart";

    /**
     * The fragment currently shown. onNewIntent clears it before dismissing, which tells the old
     * fragment's onDismiss not to finish the activity.
     */
    private BaseDialogFragment mDialog;

    /**
     * Starts this activity with the requested dialog type; posted with a delay
     * by the static starters below.
     */
    static private class StartDialogRunner implements Runnable {

        private Context mContext;
        private RouteDirector mRoute;
        private DialogToStart mDialogType;

        /**
         * The route is retained here so that it stays alive during the posted delay, until run
         * stores it.
         */
        StartDialogRunner(Context context, RouteDirector route, DialogToStart whatToStart) {
            mContext = context;
            mRoute = route;
            if (mRoute != null) {
                mRoute.retain();
            }
            mDialogType = whatToStart;
        }

        @Override
        public void run() {
            Intent intentForThisActivity = new Intent(mContext, DistributedRouteActivity.class);
            // NEW_TASK is needed because the starters accept any context, including ones that are
            // not an activity.
            intentForThisActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final MainApplication app = (MainApplication)mContext.getApplicationContext();
            intentForThisActivity.putExtra(KEY_TYPE_OF_DIALOG_TO_START, mDialogType);
            if (mRoute != null) {
                // A RouteDirector cannot be put in an intent, so it is stored in the drop and only
                // its long id is sent.
                long ID = app.getReferenceCountableDrop().store(mRoute);
                intentForThisActivity.putExtra(KEY_PERSISTENT_SHARED_ROUTE_ID, ID);
                // This balances the retain done in the constructor.
                mRoute.release();
            }
            mContext.startActivity(intentForThisActivity);
        }
    }

    /**
     * Shows a dialog offering the newly received shared route.
     * @param context Any context
     * @param route The received shared route.
     */
    static public void startOnNewSharedRouteReceivedDialog(Context context, RouteDirector route) {
        final StartDialogRunner onNewSharedRouteDialogStarter = new StartDialogRunner(context, route, DialogToStart.ON_NEW_ROUTE_DIALOG);
        // Posting to the main looper runs the start on the UI thread whichever thread calls this,
        // 500 ms later.
        new Handler(context.getMainLooper()).postDelayed(onNewSharedRouteDialogStarter, 500);
    }

    /**
     * Shows a dialog asking whether to resume navigation walking or driving.
     * @param context Any context
     */
    static public void startOnResumeRouteNavigationDialog(Context context) {
        // No route is passed, so no id extra is sent; the resume branch of startDialog does not
        // read one.
        final StartDialogRunner onNewSharedRouteDialogStarter = new StartDialogRunner(context, null,
                DialogToStart.ON_RESUME_DIALOG);
        new Handler(context.getMainLooper()).postDelayed(onNewSharedRouteDialogStarter, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the dialog fragment by itself, so only the
        // reference is looked up again; showing it here would add a second dialog.
        if (savedInstanceState == null) {
            startDialog();
        } else {
            // Restore the dialog fragment saved in onSaveInstanceState.
            mDialog = (BaseDialogFragment) getSupportFragmentManager().
                    getFragment(savedInstanceState, KEY_PERSISTENT_DIALOG_INSTANCE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keep a reference to the shown dialog fragment so it can be restored in onCreate.
        getSupportFragmentManager().putFragment(outState, KEY_PERSISTENT_DIALOG_INSTANCE, mDialog);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // mDialog is cleared before dismiss so the old fragment's onDismiss sees it is no longer
        // current and leaves the activity open; it also meets the null precondition of
        // startDialog.
        if (mDialog != null) {
            BaseDialogFragment oldDialog = mDialog;
            mDialog = null;
            oldDialog.dismiss();
        }
        // Replacing the intent lets startDialog read the new extras through getIntent.
        setIntent(intent);
        startDialog();
    }

    private void startDialog() {
        // Callers must have dropped any earlier fragment before a new one is created.
        Assert.assertNull(mDialog);
        switch ((DialogToStart)getIntent().getSerializableExtra(KEY_TYPE_OF_DIALOG_TO_START)) {
            case ON_NEW_ROUTE_DIALOG:
                // -1 is the default when the extra is absent, so any negative id means no stored
                // route.
                long persistentSharedRouteId = getIntent().getLongExtra(KEY_PERSISTENT_SHARED_ROUTE_ID, -1);
                if (persistentSharedRouteId < 0) {
                    Logger.e(LOG_TAG, "No persistent shared route received to create the activity. Abort");
                    // With no route there is nothing to offer, so the activity closes instead of
                    // showing an empty dialog.
                    finish();
                    break;
                }
                mDialog = new NewRouteReceivedDialog();
                Bundle bundle = new Bundle();
                // The id is passed as an argument so that onCreateDialog can find it on first
                // creation, when it has no saved state.
                bundle.putLong(KEY_PERSISTENT_SHARED_ROUTE_ID, persistentSharedRouteId);
                mDialog.setArguments(bundle);
                mDialog.show(getSupportFragmentManager(), null);
                break;

            case ON_RESUME_DIALOG:
                mDialog = new ResumeNavigationDialog();
                mDialog.show(getSupportFragmentManager(), null);
                break;
        }
    }

    /**
     * This function creates a route director for the given destinations list
     * and preset using the stored user preferences for everything else.
     * @return RouteDirector for the given preset
     */
    private static RouteDirector createRouteDirector(Context context,
                                                     List<Location> destinations,
                                                     RouteUserPreferences.Preset preset) {
        // Builds one preferences entry from the stored settings, overrides only its preset, and
        // asks the engine for a director over the given destinations. The returned route belongs
        // to the caller, who must release it, as changeActiveRoutePreset does.
        final MainApplication app = (MainApplication)context.getApplicationContext();
        Assert.assertNotNull(app);
        RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
        RouteUserPreferences newPrefs = GuidanceUtility.getRouteUserPreferences(
                PreferenceManager.getDefaultSharedPreferences(context), context);
        newPrefs.mPreset = preset;
        prefs.add(newPrefs);
        RouteDirector route = EngineManager.getEngineManager().getEngine().createRouteDirector(
                destinations, prefs, (short)0, null);
        return route;
    }

    private static void stopNavigation(Context context) {
        final MainApplication app = (MainApplication)context.getApplicationContext();
        // Setting a null active route ends guidance; participation in the shared route is then
        // turned off as well.
        app.getEngine().getActiveGuidanceManager().setActive((RouteDirector)null);
        app.getDistributedRouteManager().participate(false);
    }

    private static ContextThemeWrapper getContextThemeWrapper(BaseDialogFragment dialogFragment) {
        // The alert dialogs are built on the host activity wrapped in the day theme.
        return new ContextThemeWrapper(dialogFragment.getActivity(), R.style.Theme_Navman_Day);
    }

    /**
     * Tells whether the given dialog is still the one shown by its host; a replaced dialog must
     * not finish the activity.
     */
    private static boolean isCurrentDialog(BaseDialogFragment dialogFragment) {
        // A host other than this activity has no mDialog to compare with, so the answer is true;
        // otherwise the answer depends on whether the fragment is the same object as the host's
        // mDialog.
        return !(dialogFragment.getActivity() instanceof DistributedRouteActivity)
                || ((DistributedRouteActivity) dialogFragment.getActivity()).mDialog == dialogFragment;
    }

    public enum DialogToStart {
        ON_RESUME_DIALOG,
        ON_NEW_ROUTE_DIALOG,
    };

    /**
     * The negative button means walk and the positive button means drive; each one resumes the
     * active route if it is already in the chosen mode, or rebuilds it otherwise.
     */
    public static class ResumeNavigationDialog extends BaseDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final MainApplication app = (MainApplication)getActivity().getApplication();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContextThemeWrapper(this));
            builder.setMessage(R.string.ID_SHARED_ROUTE_RESUME_NAVIGATION_MESSAGE_TEXT);
            builder.setNegativeButton(R.string.ID_SHARED_ROUTE_RESUME_NAVIGATION_WALK_BUTTON_TEXT, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Engine engine = EngineManager.getEngineManager().getEngine();
                    ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();
                    // The route obtained from the guidance manager is released in the finally
                    // block on both branches, even if resuming or rebuilding throws.
                    RouteDirector routeDirector = activeGuidanceManager.getActive();
                    if (routeDirector != null) {
                        try {
                            // A route already in pedestrian mode only needs resuming; any other
                            // route is rebuilt with the pedestrian preset.
                            if (routeDirector.isInPedestrianMode()) {
                                activeGuidanceManager.resume();
                            } else {
                                changeActiveRoutePreset(app, routeDirector, RouteUserPreferences.Preset.PRESET_PEDESTRIAN);
                            }
                        } finally {
                            routeDirector.release();
                        }
                    } else {
                        Logger.w(LOG_TAG, "ResumeNavigationDialog: has no active route");
                    }
                }
            });
            builder.setPositiveButton(R.string.ID_SHARED_ROUTE_RESUME_NAVIGATION_DRIVE_BUTTON_TEXT, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Engine engine = EngineManager.getEngineManager().getEngine();
                    final ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();
                    final RouteDirector routeDirector = activeGuidanceManager.getActive();
                    if (routeDirector != null) {
                        try {
                            // For driving, a route in pedestrian mode is rebuilt with the preset
                            // from the stored user preferences; a route already in another mode is
                            // simply resumed.
                            if (!routeDirector.isInPedestrianMode()) {
                                activeGuidanceManager.resume();
                            } else {
                                final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app);
                                RouteUserPreferences newPrefs = GuidanceUtility.getRouteUserPreferences(sharedPrefs, app);
                                changeActiveRoutePreset(app, routeDirector, newPrefs.mPreset);
                            }
                        } finally {
                            routeDirector.release();
                        }
                    } else {
                        Logger.w(LOG_TAG, "ResumeNavigationDialog: has no active route");
                    }
                }
            });
            Dialog dialog = builder.create();
            // A touch outside the dialog cancels it, which leads to onCancel below.
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            ((MainApplication)getActivity().getApplication()).getDistributedRouteManager().participate(false);
            super.onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The activity may already be gone, and a dialog that has been replaced must not close
            // the host that now shows its successor.
            if (getActivity() != null && isCurrentDialog(this)) {
                getActivity().finish();
            }
            super.onDismiss(dialog);
        }

        /**
         * Copies the registered destinations of the current route into a new director with the
         * given preset and makes it active. The finally block releases this method's references to
         * the new route and to each destination, whether or not a step fails.
         */
        private void changeActiveRoutePreset(Context context,
                                             RouteDirector routeDirector,
                                             RouteUserPreferences.Preset preset) {
            Engine engine = EngineManager.getEngineManager().getEngine();
            RouteDirector newRoute = null;
            List<Location> destinations = null;
            try {
                destinations = routeDirector.getDestinations(true, Routing.CalcType.CALC_TYPE_REGISTERED);
                newRoute = createRouteDirector(context, destinations, preset);
                engine.getActiveGuidanceManager().setActive(newRoute);
            } finally {
                if (newRoute != null) {
                    newRoute.release();
                }
                if (destinations != null) {
                    for (Location loc : destinations) {
                        loc.release();
                    }
                }
            }
        }
    }

    /**
     * Lets the user either stop navigation or delete the shared route
     * and stop navigation.
     */
    public static class CancelSharedRouteDialog extends BaseDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final MainApplication app = (MainApplication)getActivity().getApplication();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContextThemeWrapper(this));
            // Neither button resumes navigation; both end it, and the positive one also completes
            // the shared route first.
            builder.setMessage(R.string.ID_SHARED_ROUTE_CANCEL_TITLE);
            builder.setNegativeButton(R.string.ID_SHARED_ROUTE_CANCEL_STOP_NAVIGATION_BUTTON_TEXT,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            stopNavigation(app);
                        }
                    });
            builder.setPositiveButton(R.string.ID_SHARED_ROUTE_CANCEL_DELETE_SHARED_ROUTE_BUTTON_TEXT,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Delete the shared route and stop the navigation
                            app.getDistributedRouteManager().completeRoute();
                            stopNavigation(app);
                        }
                    });
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Unlike the other dialogs, this one finishes any host of this activity type without
            // checking whether it is the current dialog.
            if (getActivity() instanceof DistributedRouteActivity) {
                getActivity().finish();
            }
            super.onDismiss(dialog);
        }
    }

    public static class NewRouteReceivedDialog extends BaseDialogFragment {

        /**
         * Obtained from the drop in onCreateDialog and released in onDestroy.
         */
        private RouteDirector mRoute;
        /**
         * Id under which the last onSaveInstanceState stored mRoute, or -1 when nothing is stored.
         */
        private long mSavedRouteId = -1;

        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            super.onSaveInstanceState(savedInstanceState);
            // An earlier save is released first so that repeated saves do not pile up stored
            // copies.
            releaseSavedRoute();
            // Stores mRoute so that the recreated fragment's onCreateDialog can retrieve it by
            // this id.
            long ID = ((MainApplication)getActivity().getApplication()).getReferenceCountableDrop().store(mRoute);
            mSavedRouteId = ID;
            savedInstanceState.putLong(KEY_PERSISTENT_SHARED_ROUTE_ID, ID);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reaching onResume means the fragment carried on without being recreated, so the copy
            // stored for recreation is no longer needed.
            releaseSavedRoute();
        }

        private void releaseSavedRoute() {
            // Retrieves the stored route by id, marks that nothing is stored with -1, and releases
            // the retrieved route when one is found.
            if (mSavedRouteId >= 0) {
                RouteDirector saved = (RouteDirector)((MainApplication)getActivity().getApplication())
                        .getReferenceCountableDrop().retrieve(mSavedRouteId);
                mSavedRouteId = -1;
                if (saved != null) {
                    saved.release();
                }
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // On first creation the id comes from the arguments set in startDialog; after
            // recreation it comes from the state saved in onSaveInstanceState.
            if (savedInstanceState == null) {
                // use the fragment creation arguments
                savedInstanceState = getArguments();
            }
            Assert.assertNotNull(savedInstanceState);
            long ID = savedInstanceState.getLong(KEY_PERSISTENT_SHARED_ROUTE_ID);
            Assert.assertFalse(ID < 0);
            final MainApplication app = (MainApplication)getActivity().getApplication();
            mRoute = (RouteDirector)app.getReferenceCountableDrop().retrieve(ID);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContextThemeWrapper(this));
            builder.setMessage(R.string.ID_SHARED_ROUTE_NEW_ROUTE_MESSAGE_TEXT);
            // Ignore has no listener because dismissal alone already finishes the activity through
            // onDismiss.
            builder.setNegativeButton(R.string.ID_SHARED_ROUTE_NEW_ROUTE_IGNORE_BUTTON_TEXT, null);
            builder.setPositiveButton(R.string.ID_SHARED_ROUTE_NEW_ROUTE_ACCEPT_BUTTON_TEXT, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Accepting passes the held route on; this fragment still releases its own
                    // hold in onDestroy.
                    DistributedRouteListener.processNewSharedRoute(app, mRoute);
                }
            });
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // As in the resume dialog, a replaced dialog or a detached fragment must not finish
            // the activity.
            if (getActivity() != null && isCurrentDialog(this)) {
                getActivity().finish();
            }
            super.onDismiss(dialog);
        }

        @Override
        public void onDestroy() {
            // Releases the hold taken when the route was retrieved in onCreateDialog.
            if (mRoute != null) {
                mRoute.release();
                mRoute = null;
            }
            // A finishing activity is recreated no more, so the route saved for it is let go.
            if (getActivity().isFinishing()) {
                releaseSavedRoute();
            }
            super.onDestroy();
        }
    }
}
