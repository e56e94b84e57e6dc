/*
 * Reads stored preferences to choose which skip reason to log at startup; each path through
 * initializeExperiment only writes an info log and changes no state.
 */
package co.prisator.marcopolo.backend.logging;

import co.prisator.marcopolo.backend.utils.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Experiment {

    private static Logger Log = LoggerFactory.getLogger(Experiment.class);

    public static void initializeExperiment() {
        Preferences pref = Preferences.getInstance();

        String experimentNumber = pref.getString("EXPERIMENT_NUMBER");
        // A missing experiment number, or one equal to "012", falls through to the invited or
        // existing-user check; any other stored value logs the upgrading-user message.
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
