package no.zalnodor.free.turkompisenactivity.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import no.zalnodor.free.turkompisenactivity.R;

/**
 * Dialog listing the open-source libraries the app uses and their licences, as plain text.
 */
public class LicensesFragment extends DialogFragment {

    private static final String FRAGMENT_TAG = "licensesFragment";

    /**
     * Shows the dialog through the given (framework) fragment manager.
     */
    public static void displayLicensesFragment(FragmentManager fragmentManager) {
        LicensesFragment fragment = new LicensesFragment();
        fragment.show(fragmentManager, FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);
        builder.setTitle(R.string.licenses_title);
        builder.setMessage(R.string.licenses_text);
        // A null listener just closes the dialog.
        builder.setPositiveButton(R.string.close, null);
        return builder.create();
    }
}
