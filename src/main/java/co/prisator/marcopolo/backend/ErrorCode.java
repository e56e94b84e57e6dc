/*
 * Outcome categories: success, plus client, server and unrecoverable errors.
 */
package co.prisator.marcopolo.backend;

public enum ErrorCode {
    SUCCESS,
    CLIENT_ERROR,
    SERVER_ERROR,
    UNRECOVERABLE_ERROR
}
