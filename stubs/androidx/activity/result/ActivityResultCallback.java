/*
 * Stand-in for androidx.activity's ActivityResultCallback: receives the result a contract parsed.
 */
package androidx.activity.result;

public interface ActivityResultCallback<O> {

    void onActivityResult(O result);
}
