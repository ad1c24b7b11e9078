package com.melvera.SmartGPS.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.R;

/**
 * Shows a title and a message in a dialog with an OK button, from any context, also one that is
 * about to finish; the activity closes with the dialog.
 */
public class DialogActivity extends Activity {

    private static final String EXTRA_TITLE = "DialogActivity.title";
    private static final String EXTRA_MESSAGE = "DialogActivity.message";

    public static void show(Context context, int titleId, int messageId) {
        Intent intent = new Intent(context, DialogActivity.class)
                .putExtra(EXTRA_TITLE, titleId)
                .putExtra(EXTRA_MESSAGE, messageId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, null);
        // An id of 0 (a start without extras) leaves that part out.
        int titleId = getIntent().getIntExtra(EXTRA_TITLE, 0);
        int messageId = getIntent().getIntExtra(EXTRA_MESSAGE, 0);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        if (messageId != 0) {
            builder.setMessage(messageId);
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        try {
            MySpinServerSDK.sharedInstance().registerDialog(dialog);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
        dialog.show();
    }
}
