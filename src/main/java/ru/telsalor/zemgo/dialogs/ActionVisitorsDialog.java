/*
 * Shows a one-time offer about visitors. Building the view records in Prefs that the offer was
 * shown. One button asks the host MainActivity to open screen code 6 with the flags true and
 * false, and the other closes the dialog.
 */
package ru.telsalor.zemgo.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.utils.Prefs;

public class ActionVisitorsDialog extends DialogFragment {
    private MainActivity mActivity;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background leaves only the layout's own shapes visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final View view = inflater.inflate(R.layout.action_visitors, null);

        // The flag is set each time the view is built, not just the first time.
        Prefs.setActionVisitors(true);

        mActivity = (MainActivity) getActivity();

        view.findViewById(R.id.buttonActionOnInvisible).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not dismissed here, so it remains open over the screen that opens.
                mActivity.openFragment(6, true, false);
            }
        });
        view.findViewById(R.id.buttonActionInvisibleClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;

    }
}
