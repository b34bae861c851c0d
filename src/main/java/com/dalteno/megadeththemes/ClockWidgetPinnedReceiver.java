package com.dalteno.megadeththemes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Automatically pinned clock widget broadcast receiver class
 */
public class ClockWidgetPinnedReceiver extends BroadcastReceiver {

  public ClockWidgetPinnedReceiver() { }


  /**
   * Runs on the callback broadcast after a widget is pinned, and only shows a short confirmation.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // Confirm successful installation of pinned widget with a message
    Toast.makeText(context, R.string.auto_pinned_widget_done, Toast.LENGTH_SHORT).show();
  }

}
