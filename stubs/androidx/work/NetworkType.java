/*
 * Stand-in for androidx.work's NetworkType: the network a work request needs before it runs.
 */
package androidx.work;

public enum NetworkType {
    /** Any connected network. */
    CONNECTED
}
