package com.melvera.SmartGPS.Activity;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Base of the app's preference screens, as BaseActivity is of the others: logs the life
 * cycle, lets the volume keys change the music stream, keeps to landscape while a car (mySPIN) is
 * connected at creation and ignores the back key while one is connected.
 */
public class BasePreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.v("Lifecycle", getClass().getSimpleName() + " onCreate");
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && MySpinServerSDK.sharedInstance().isConnected()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
