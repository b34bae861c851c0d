package com.dalteno.megadeththemes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher entry, also opened by the widget's "open app" tap action: opens the main screen.
 */
public class ActivitySplash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ActivityMain.class));
        finish();
    }
}
