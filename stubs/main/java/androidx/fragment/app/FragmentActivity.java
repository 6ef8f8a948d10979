// Stand-in for androidx.fragment's FragmentActivity, which no registry here serves: a plain
// Activity, enough for the app's code that is written against it.
package androidx.fragment.app;

import android.app.Activity;

/**
 * Empty body: there is no getSupportFragmentManager or fragment hosting here, unlike androidx's
 * FragmentActivity.
 */
public class FragmentActivity extends Activity {
}
