/*
 * Status codes carried by Error. They cover success (NO_ERROR), bad parameters or data,
 * interrupted work, connection failures and timeouts, memory exhaustion and unimplemented
 * features, wrong call order, GIF and OpenGL failures, missing or too-small files, end of file,
 * requests to retry, and an unknown catch-all. Callers compare the code from Error.getCode against
 * these constants instead of relying on the message text.
 */
package co.prisator.hbmx;

/**
 * TRY_AGAIN marks a request that can be repeated, unlike the other failure codes.
 */
public enum ErrorCode {
    
    /**
     * No error has occurred
     */
    NO_ERROR,
    
    /**
     * An invalid parameter is passed into one of the API functions
     */
    INVALID_PARAMETER,
    
    /**
     * The input data is not in the expected format.
     */
    INVALID_DATA_FORMAT,
    
    /**
     * The requested action cannot be completed because it was interrupted
     */
    PROCESS_INTERRUPTED,
    
    /**
     * A connection could not be established because the network servers are
     * unreachable or are not responding.
     */
    FAILED_TO_CONNECT,
    
    /**
     * The requested action cannot be completed because it is not implemented
     * in the current APIs.
     */
    NOT_IMPLEMENTED,
    
    /**
     * A memory allocation failed because of insufficient memory
     */
    OUT_OF_MEMORY,
    
    /**
     * The requested action timed out because it did not complete in the time
     * allocated to it.
     */
    TIMEOUT,
    
    /**
     * The order of the calls is incorrect for the requested action and results in a
     * non-operational error.
     */
    ERROR_STATEMENT,
    
    /**
     * Failed to initialize required GIF resources.
     */
    GIF_INITIALIZATION_FAILED,
    
    /**
     * Target file could not be located.
     */
    FILE_NOT_FOUND,
    
    /**
     * Invalid request
     */
    INVALID_REQUEST,
    
    /**
     * Encountered end of file
     */
    END_OF_FILE,
    
    /**
     * File too small
     */
    FILE_TOO_SMALL,
    
    /**
     * Request must be retried
     */
    TRY_AGAIN,
    
    /**
     * Unknown error
     */
    UNKNOWN_ERROR,
    
    /**
     * An OpenGL error has occurred
     */
    OPENGL_ERROR,
}
