/*
 * A two-button dialog from R.layout.dialog_rate that reports which button was pressed to a
 * listener passed to the constructor. The listener is stored first, and the buttons are bound to
 * it in onCreate, when the layout is set. A null listener would fail only at click time, not at
 * construction.
 */
package com.melnovio.meter.pro.speedcounter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.melnovio.meter.pro.speedcounter.R;

/**
 * Asks for a rating on back from the main screen: Rate or Later. Each button dismisses the
 * dialog, then notifies the caller.
 */
public class DialogRate extends Dialog {

    /**
     * Exactly one of the two methods is called per button press.
     */
    public interface OnButtonClicked {
        void rateClicked();

        void laterClicked();
    }

    private OnButtonClicked onButtonClicked;

    public DialogRate(@NonNull Context context, OnButtonClicked onButtonClicked) {
        super(context);
        this.onButtonClicked = onButtonClicked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate);
        findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is gone before rateClicked runs, so the store page the caller opens
                // is not covered by it.
                dismiss();
                onButtonClicked.rateClicked();
            }
        });
        findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onButtonClicked.laterClicked();
            }
        });
    }
}
