/*
 * A two-button dialog built from R.layout.dialog_delete that passes the user's choice to a
 * listener given in the constructor. The buttons are looked up and wired only in onCreate, so they
 * work once the dialog has been shown. The listener is kept for the dialog's lifetime and must not
 * be null when a button is clicked.
 */
package com.melnovio.meter.pro.speedcounter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.melnovio.meter.pro.speedcounter.R;

/**
 * Confirms deleting a trip: OK or Cancel. Each button dismisses the dialog, then notifies the
 * caller.
 */
public class DialogDelete extends Dialog {

    /**
     * Exactly one of these methods runs per click.
     */
    public interface OnButtonClicked {
        void onOkClicked();

        void onCancelClicked();
    }

    private OnButtonClicked onButtonClicked;

    public DialogDelete(@NonNull Context context, OnButtonClicked onButtonClicked) {
        super(context);
        this.onButtonClicked = onButtonClicked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the caller already sees this dialog closed,
                // so it can open another dialog or screen from the callback.
                dismiss();
                onButtonClicked.onOkClicked();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onButtonClicked.onCancelClicked();
            }
        });
    }
}
