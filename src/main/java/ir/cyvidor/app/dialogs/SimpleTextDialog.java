/*
 * Shows a single-line text field, prefilled and titled from the fragment arguments, and calls the
 * listener on OK or cancel. The listener reads the entered text back through getText.
 */
package ir.cyvidor.app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ir.cyvidor.app.R;

/** Asks for one line of text. */
public class SimpleTextDialog extends DialogFragment {
    /**
     * Text and title travel in the fragment arguments, which the fragment keeps when it is
     * recreated.
     */
    private static final String ARG_TEXT = "text";
    private static final String ARG_TITLE = "title";

    public interface SimpleDialogListener {
        void onDialogPositiveClick(SimpleTextDialog dialog);

        void onDialogNegativeClick(SimpleTextDialog dialog);
    }

    private SimpleDialogListener mListener;
    private EditText mEditText;

    public static SimpleTextDialog newInstance(String text, String title) {
        SimpleTextDialog dialog = new SimpleTextDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        args.putString(ARG_TITLE, title);
        dialog.setArguments(args);
        return dialog;
    }

    public void setDialogListener(SimpleDialogListener listener) {
        mListener = listener;
    }

    /**
     * mEditText exists only after onCreateDialog, so call this from the button callbacks or later,
     * not before the dialog is built.
     */
    public String getText() {
        return mEditText.getText().toString();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new field is made each time the dialog is built and is filled from the arguments.
        mEditText = new EditText(requireContext());
        mEditText.setSingleLine();
        mEditText.setText(requireArguments().getString(ARG_TEXT));
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString(ARG_TITLE))
                .setView(mEditText)
                .setPositiveButton(R.string.ok, (d, which) -> {
                    // The listener is optional; without one the buttons just close the dialog.
                    if (mListener != null) mListener.onDialogPositiveClick(this);
                })
                .setNegativeButton(R.string.cancel, (d, which) -> {
                    if (mListener != null) mListener.onDialogNegativeClick(this);
                })
                .create();
    }
}
