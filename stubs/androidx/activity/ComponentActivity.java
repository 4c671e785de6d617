/*
 * Stand-in for androidx.activity's ComponentActivity: an android.app.Activity that offers
 * registerForActivityResult. Each registration gets its own request code; launch starts the
 * contract's intent with startActivityForResult, and the result that comes back through
 * onActivityResult is parsed by the contract and handed to the callback.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;

public class ComponentActivity extends Activity {

    /** Request codes of registrations start here, above the codes the app picks itself. */
    private static final int FIRST_REQUEST_CODE = 0x10000;

    /** Registrations in order; a registration's index plus FIRST_REQUEST_CODE is its code. */
    private final List<Registration<?>> registrations = new ArrayList<>();

    /**
     * Registrations are made in the same order by every instance (field initializers or
     * onCreate), so a recreated activity gets the codes its predecessor launched with.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        final int requestCode = FIRST_REQUEST_CODE + registrations.size();
        registrations.add(new Registration<>(contract, callback));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(ComponentActivity.this, input),
                        requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int i = requestCode - FIRST_REQUEST_CODE;
        if (i >= 0 && i < registrations.size()) {
            registrations.get(i).deliver(resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** One contract with its callback. */
    private static final class Registration<O> {
        private final ActivityResultContract<?, O> contract;
        private final ActivityResultCallback<O> callback;

        Registration(ActivityResultContract<?, O> contract, ActivityResultCallback<O> callback) {
            this.contract = contract;
            this.callback = callback;
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }
}
