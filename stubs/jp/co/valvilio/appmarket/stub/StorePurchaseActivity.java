/*
 * Stand-in for the app market's purchase screen, which is not here: it takes no payment and answers
 * RESULT_CANCELED at once.
 */
package jp.co.valvilio.appmarket.stub;

import android.app.Activity;
import android.os.Bundle;

public class StorePurchaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
