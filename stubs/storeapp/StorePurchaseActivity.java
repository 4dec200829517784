// Stand-in for an app store's purchase screen (the stores are other apps that can't be had here).
package storeapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Nobody pays here: however the screen is left, the user has canceled. */
public class StorePurchaseActivity extends Activity {

    private static final int BILLING_RESULT_USER_CANCELED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", BILLING_RESULT_USER_CANCELED));
    }
}
