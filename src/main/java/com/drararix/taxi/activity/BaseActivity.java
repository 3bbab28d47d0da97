package com.drararix.taxi.activity;

import android.app.Activity;
import android.app.AlertDialog;

import com.drararix.android.Logger;
import com.drararix.taxi.Constants;
import com.drararix.taxi.nedreromeriketaxi.R;

/**
 * Base for the pickup time and flight screens: the logger and the error dialog that they share.
 */
public class BaseActivity extends Activity {

	protected static final Logger logger = Logger.getLogger(BaseActivity.class.getName(), Constants.LOG_LEVEL);

	protected void displayErrorDialog(String errorMsg) {
		new AlertDialog.Builder(this).setMessage(errorMsg).setCancelable(true).setPositiveButton(R.string.ok, null).show();
	}
}
