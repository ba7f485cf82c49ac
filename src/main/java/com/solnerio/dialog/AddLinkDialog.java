package com.solnerio.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnerio.model.Link;
import com.solnerio.util.TextUtil;
import com.wemail.R;

public class AddLinkDialog extends DialogFragment {
    private EditText descriptionInput;
    private EditText addressInput;
    /**
     * Starts true and is cleared only when an initial description is given or the user types a
     * description different from the address.
     */
    private boolean addressFollowsDescription = true;
    private LinkDialogListener listener;
    private CharSequence initialDescription;
    private String initialAddress;
    private static final String ARG_DESCRIPTION = "initial_description";
    private static final String ARG_ADDRESS = "initial_address";

    /**
     * The values go both to the constructor and into the arguments Bundle, and onCreateDialog
     * reads them back from that Bundle.
     */
    public static AddLinkDialog newInstance(CharSequence initialDescription, String initialAddress) {
        AddLinkDialog dialog = new AddLinkDialog(initialDescription, initialAddress);
        Bundle args = new Bundle();
        args.putCharSequence(ARG_DESCRIPTION, initialDescription);
        args.putString(ARG_ADDRESS, initialAddress);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Used when the fragment is created without newInstance; the fields then start null, and
     * onCreateDialog fills them from any arguments.
     */
    public AddLinkDialog() {
        this(null, null);
    }

    private AddLinkDialog(CharSequence initialDescription, String initialAddress) {
        this.initialDescription = initialDescription;
        this.initialAddress = initialAddress;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            initialDescription = args.getCharSequence(ARG_DESCRIPTION);
            initialAddress = args.getString(ARG_ADDRESS);
        }
        // Build the dialog and set up the button click handlers
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(TextUtils.isEmpty(initialAddress) ? R.string.add_link : R.string.edit_link)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Send the positive button event back to the listener
                                if (listener != null) {
                                    // The description is passed as a CharSequence, so any styling
                                    // it holds reaches the Link, while the address becomes a plain
                                    // string.
                                    Link newLink = new Link(descriptionInput.getText(), addressInput.getText().toString());
                                    listener.onLinkSubmitted(newLink);
                                }
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Send the negative button event back to the listener
                                if (listener != null) {
                                    // A null link tells the listener that the user cancelled.
                                    listener.onLinkSubmitted(null);
                                }
                            }
                        });
        if (!TextUtils.isEmpty(initialAddress)) {
            builder.setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onLinkRemoved();
                    }
                }
            });
        }

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Set custom layout to this dialog
        View mainView = inflater.inflate(R.layout.add_link_dialog, null);
        TextView descriptionLabel = (TextView) mainView.findViewById(R.id.description_label);
        descriptionInput = (EditText) mainView.findViewById(R.id.description_input);
        TextView addressLabel = (TextView) mainView.findViewById(R.id.address_label);
        addressInput = (EditText) mainView.findViewById(R.id.address_input);

        TextUtil.setRobotoRegular(descriptionLabel);
        TextUtil.setRobotoRegular(descriptionInput);
        TextUtil.setRobotoRegular(addressLabel);
        TextUtil.setRobotoRegular(addressInput);

        // URL spans are removed from the given Spannable itself, so the caller's text loses its
        // links as well.
        if (!TextUtils.isEmpty(initialDescription)) {
            if (initialDescription instanceof Spannable) {
                for (URLSpan urlSpan : ((Spannable) initialDescription).getSpans(0, initialDescription.length(), URLSpan.class)) {
                    ((Spannable) initialDescription).removeSpan(urlSpan);
                }
            }
            descriptionInput.setText(initialDescription);
            addressFollowsDescription = false;
        }
        if (!TextUtils.isEmpty(initialAddress)) {
            addressInput.setText(initialAddress);
        } else {
            addressInput.setText("http://");
        }
        // The watchers are added only after the fields are filled, because updateOkButton needs
        // getDialog(), which is not yet available inside onCreateDialog.
        descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the description turns following back on. Text equal to the address
                // keeps the current state, which is what happens when the address watcher copies
                // the address in.
                if (s.length() == 0) {
                    addressFollowsDescription = true;
                } else if (!s.toString().equals(addressInput.getText().toString())) {
                    addressFollowsDescription = false;
                }
                updateOkButton();
            }
        });
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (addressFollowsDescription) {
                    // This setText runs the description watcher, which sees matching text and
                    // leaves following on.
                    descriptionInput.setText(addressInput.getText());
                }
                updateOkButton();
            }
        });

        builder.setView(mainView);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the OK button's state once the dialog is shown, since the fill-in steps in
        // onCreateDialog ran before the watchers were attached.
        updateOkButton();
    }

    public void setListener(LinkDialogListener listener) {
        this.listener = listener;
    }

    private void updateOkButton() {
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .setEnabled(isInputValid());
    }

    private boolean isInputValid() {
        return !TextUtils.isEmpty(addressInput.getText())
                && !TextUtils.isEmpty(descriptionInput.getText())
                && !addressInput.getText().toString().equals("http://");
    }

    public interface LinkDialogListener {
        void onLinkSubmitted(Link link);

        void onLinkRemoved();
    }
}
