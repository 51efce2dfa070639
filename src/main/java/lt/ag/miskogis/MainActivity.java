/*
 * Capacitor host activity. It registers GisLocalApiPlugin before super.onCreate builds the bridge,
 * then makes the window resize for the soft keyboard.
 */
package lt.ag.miskogis;

import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerPlugin(GisLocalApiPlugin.class);
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
}
