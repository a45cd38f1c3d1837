// Stand-in for the error-reporter library's ReportingActivity: a plain Activity here.
package de.quist.app.errorreporter;

import android.app.Activity;

public class ReportingActivity extends Activity {
}
