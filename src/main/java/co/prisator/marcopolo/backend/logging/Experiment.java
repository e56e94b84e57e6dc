package co.prisator.marcopolo.backend.logging;

import co.prisator.marcopolo.backend.utils.Preferences;

import org.a.c_2;
import org.a.d;

public class Experiment {

    private static c_2 Log = d.a(Experiment.class);

    public static void initializeExperiment() {
        Preferences pref = Preferences.getInstance();

        String experimentNumber = pref.getString("EXPERIMENT_NUMBER");
        if (experimentNumber != null && !experimentNumber.equals("012")) {
            Log.info("Skipping experiment for upgrading user");
        } else {
            boolean experimentsEnabled = false;
            if (pref.getBoolean("USER_INVITED") || pref.getBoolean("EXISTING_USER")) {
                experimentsEnabled = true;
            }

            if (!experimentsEnabled) {
                Log.info("Skipping experiment - experiments disabled for this version");
                return;
            }

            Log.info("Skipping experiment for logged in or invited user");
        }
    }
}
