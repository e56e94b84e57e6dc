/*
 * Chooses whether Message getters reload a related model or reuse it.
 */
package co.prisator.marcopolo.backend.models;

public enum ModelGet {
    QUERY,
    CACHED
}
