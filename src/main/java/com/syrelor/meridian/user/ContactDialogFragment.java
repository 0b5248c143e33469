package com.syrelor.meridian.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syrelor.meridian.StringRecord;
import com.syrelor.meridian.litetuition.R;

public class ContactDialogFragment extends DialogFragment {

    private View dialogView;

    /**
     * Public static constructor
     */
    public static ContactDialogFragment newInstance(StringRecord contact) {
        // The contact goes in the arguments Bundle so it is restored when the fragment is
        // recreated.
        ContactDialogFragment dialog = new ContactDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("contact", contact);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * dialogView must be inflated before this runs.
     */
    private void bindContact(StringRecord contact) {
        // get contact details view components
        TextView textName = (TextView) dialogView.findViewById(R.id.transaction_contact_name);
        TextView textAddressStreet = (TextView) dialogView.findViewById(R.id.transaction_contact_address_street);
        TextView textAddressCity = (TextView) dialogView.findViewById(R.id.transaction_contact_address_name);
        TextView textAddressCountry = (TextView) dialogView.findViewById(R.id.transaction_contact_address_country);
        TextView textPhone = (TextView) dialogView.findViewById(R.id.transaction_contact_phone);

        textName.setText(contact.getName());
        // check if there is any address string (limit to just street for checking)
        if (contact.getAddressStreet() != null) {
            // The city and country lines are shown whenever the street is non-null, even if they
            // are null themselves.
            textAddressStreet.setText(contact.getAddressStreet());
            textAddressCity.setText(contact.getAddressCity());
            textAddressCountry.setText(contact.getAddressCountry());
        } else {
            // GONE rather than INVISIBLE, so the hidden lines take no space.
            textAddressStreet.setVisibility(View.GONE);
            textAddressCity.setVisibility(View.GONE);
            textAddressCountry.setVisibility(View.GONE);
        }
        // check if there is any phone (limit to just the first phone field for checking)
        if (contact.getPhoneNumber() != null) {
            // The phone type is not checked; it is joined after " | " as given.
            textPhone.setText(contact.getPhoneNumber() + " | " + contact.getPhoneType());
        } else {
            textPhone.setVisibility(View.GONE);
        }
    }

    /**
     * Arguments must come from newInstance. Without a "contact" entry, bindContact fails on a null
     * record.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class to build dialog
        StringRecord contact = getArguments().getParcelable("contact");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Null parent because the AlertDialog supplies the container.
        dialogView = inflater.inflate(getResources().getLayout(R.layout.dialog_transaction_contact), null);
        bindContact(contact);

        builder.setView(dialogView);

        // add buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() rather than dismiss(), so any cancel listener on the dialog also runs.
                ContactDialogFragment.this.getDialog().cancel();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
