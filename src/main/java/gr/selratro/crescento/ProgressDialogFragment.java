/*
 * Builds a progress dialog whose look is chosen by an int option stored in the fragment's
 * arguments. Options 1, 0 and -1 give an indeterminate spinner, differing only in message. Any
 * other value gives a horizontal bar that starts at 0 and has that value as its maximum.
 */
package gr.selratro.crescento;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class ProgressDialogFragment extends DialogFragment {



    /**
     * The option goes into the arguments bundle so onCreateDialog can read it back, including when
     * the system recreates the fragment.
     */
    public static ProgressDialogFragment newInstance(int option) {
        Bundle args = new Bundle();
        args.putInt("option", option);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing key falls back to 0, the please-wait spinner.
        int option = getArguments().getInt("option", 0);
        ProgressDialog progressDialog = new ProgressDialog(getActivity(), getTheme());
        // Options 1 and 0 keep this dialog, not cancelable; -1 and the bar build a new one below.
        progressDialog.setCancelable(false);
        if (option == 1) {
            progressDialog.setTitle("");
            progressDialog.setMessage(getString(R.string.find_your_location));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else if (option == 0) {
            progressDialog.setTitle("");
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else if (option == -1) {
            progressDialog = new ProgressDialog(getActivity(), getTheme());
            progressDialog.setTitle("");
            progressDialog.setMessage(getString(R.string.order_send_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        } else {
            // Any other option lands here; for example, 30 yields a bar reading 0 of 30, with no
            // title set.
            progressDialog = new ProgressDialog(getActivity(), getTheme());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(option);
        }
        return progressDialog;

    }

}
