/*
 * Stand-in for androidx.activity's ActivityResultLauncher: what registerForActivityResult hands
 * back; launch starts the contract's intent for a result.
 */
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {

    /** Starts the activity the contract makes from input. */
    public abstract void launch(I input);
}
