/*
 * Plain Activity subclass that adds no fields, methods or behavior.
 */
package com.garlelin.activities;

import android.app.Activity;

public class GarlelinBaseActivity extends Activity {
}
