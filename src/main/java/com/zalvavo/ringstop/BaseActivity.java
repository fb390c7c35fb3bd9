package com.zalvavo.ringstop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zalvavo.ringstop.service.AlarmService;

/**
 * Base of the app's screens: the saved settings, the options menu (save and share), dialogs with
 * coloured buttons and the restart of the alarm service.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The app's saved settings: first run, last alarm options and last snooze delay.
     */
    public static SharedPreferences getSaves(Context context) {
        return context.getSharedPreferences("saves", Context.MODE_PRIVATE);
    }

    /**
     * Builds and shows the dialog with its buttons in the accent colour.
     */
    public static Dialog setButtonsColor(AlertDialog.Builder builder) {
        return setButtonsColor(builder.create());
    }

    /**
     * Shows the dialog with its buttons in the accent colour and returns it.
     */
    public static Dialog setButtonsColor(AlertDialog dialog) {
        dialog.show();
        int color = dialog.getContext().getResources().getColor(R.color.accent);
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL})
            dialog.getButton(which).setTextColor(color);
        return dialog;
    }

    /**
     * Starts AlarmService, which schedules the next alarm.
     */
    public static void recallAlarmService(Context context) {
        context.startService(new Intent(context, AlarmService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts as Back, so the editors' save prompt still shows.
                onBackPressed();
                return true;
            case R.id.menu_item_share:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                startActivity(Intent.createChooser(share, getString(R.string.share)));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
