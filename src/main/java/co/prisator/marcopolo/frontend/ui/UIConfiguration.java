package co.prisator.marcopolo.frontend.ui;

/**
 * Possible UI configurations.
 */
public enum UIConfiguration {
    VIEW_CONVERSATION,
    RECORD_AND_SEND,              // record/send
    SELECT_CONVERSATION,
    PICK_RECIPIENTS,              // recipient picker
    PLAYBACK,
    PLAYBACK_GIF,
    RECORDING,                    // recording in progress
    PICK_FILTER,
}
