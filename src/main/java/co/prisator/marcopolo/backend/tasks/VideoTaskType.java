/*
 * Kinds of video task, sent as the TASK extra in VideoTask's broadcasts.
 */
package co.prisator.marcopolo.backend.tasks;

public enum VideoTaskType {
    THUMB_UPLOAD,
    VIDEO_PREP,
    VIDEO_UPLOAD,
    THUMB_DOWNLOAD,
    VIDEO_DOWNLOAD
}
