/*
 * A Capacitor WebView whose text inputs keep the keyboard from switching to its fullscreen extract
 * editor.
 */
package lt.ag.miskogis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.getcapacitor.CapacitorWebView;

public class NoExtractCapacitorWebView extends CapacitorWebView {

	public NoExtractCapacitorWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		// The flags are ORed in after super fills outAttrs, so the parent's options are kept and
		// only these bits are added.
		outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
		return connection;
	}
}
