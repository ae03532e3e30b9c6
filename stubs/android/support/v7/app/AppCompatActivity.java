// Stand-in for MainActivity's base class from the support library (published only as an AAR,
// which Maven leaves off the compile class path): a plain Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
