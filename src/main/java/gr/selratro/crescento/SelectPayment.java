/*
 * Dialog fragment holding a context, a nonce and a position that starts at -1.
 */
package gr.selratro.crescento;

import android.content.Context;
import android.support.v4.app.DialogFragment;

public class SelectPayment extends DialogFragment {

	Context con;
	String nonce;
	int position = -1;

}
