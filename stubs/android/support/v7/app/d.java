// Stand-in for MainActivity's base class from the support library (no package serves this name):
// a plain Activity.
package android.support.v7.app;

import android.app.Activity;

public class d extends Activity {
}
