// Stand-in for the error-reporter library's ReportingFragmentActivity: a plain support
// FragmentActivity here.
package de.quist.app.errorreporter;

import android.support.v4.app.FragmentActivity;

public class ReportingFragmentActivity extends FragmentActivity {
}
