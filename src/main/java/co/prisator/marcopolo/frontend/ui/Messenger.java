/*
 * Lists the two messenger values, KIK and FBM, and nothing more.
 */
package co.prisator.marcopolo.frontend.ui;

public enum Messenger {
    KIK,
    FBM
}
