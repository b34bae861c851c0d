/*
 * Shows the help screen, where two cards each hold a button that opens a system battery settings
 * screen. Each button gets a click listener only on API levels that have its settings action; on
 * older levels its whole card is hidden instead. The Context saved in onAttach starts the settings
 * activities and shows the fallback toasts.
 */
package com.dalteno.megadeththemes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

public class FragmentHelp extends Fragment {

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so the click
     * listeners find it set.
     */
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_help, container, false);

        //region -- Battery saver button for >= API 22 --

        final CardView batterySaverContainer = view.findViewById(R.id.containerBatterySaver);
        final Button batterySaverButton = view.findViewById(R.id.buttonBatterySaver);

        // LOLLIPOP_MR1 is API 22, the level that added ACTION_BATTERY_SAVER_SETTINGS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            batterySaverButton.setOnClickListener(v ->
            {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);

                // A device may have no activity for this action. Catching
                // ActivityNotFoundException shows a short toast instead of letting the click crash
                // the app.
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.help_battery_saver_settings_not_found, Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            // The whole card is hidden, not just the button, so the layout shows no text for a
            // setting it cannot open.
            batterySaverContainer.setVisibility(View.GONE);
        }

        //endregion
        //region -- Battery optimization button for >= API 23 --

        final CardView batteryOptimizationContainer = view.findViewById(R.id.containerBatteryOptimization);
        final Button batteryOptimizationButton = view.findViewById(R.id.buttonBatteryOptimization);

        // M is API 23, the level that added ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS. Below it
        // this card is hidden in the same way as the battery saver card.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            batteryOptimizationButton.setOnClickListener(v ->
            {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.help_battery_optimization_settings_not_found, Toast.LENGTH_SHORT).show();
                }
            });
        }
        else {
            batteryOptimizationContainer.setVisibility(View.GONE);
        }

        //endregion

        return view;
    }
}
