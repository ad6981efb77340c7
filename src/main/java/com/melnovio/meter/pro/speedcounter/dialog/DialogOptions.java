/*
 * A two-entry menu dialog inflated from R.layout.dialog_options that sends the chosen entry to a
 * listener given at construction. Clicks are wired in onCreate, so the entries respond only after
 * the dialog is first shown. The listener is held for the dialog's lifetime and is called from the
 * view's click handler, on the main thread.
 */
package com.melnovio.meter.pro.speedcounter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.melnovio.meter.pro.speedcounter.R;

/**
 * The toolbar menu: History or Settings. Each button dismisses the dialog, then notifies the
 * caller.
 */
public class DialogOptions extends Dialog {

    /**
     * One method runs per click, after the menu is already dismissed.
     */
    public interface OnButtonClicked {
        void onHistoryClicked();

        void onSettingsClicked();
    }

    private OnButtonClicked onButtonClicked;

    public DialogOptions(@NonNull Context context, OnButtonClicked onButtonClicked) {
        super(context);
        this.onButtonClicked = onButtonClicked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_options);
        findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the menu first keeps it from staying on top of the History or Settings
                // screen the callback may start.
                dismiss();
                onButtonClicked.onHistoryClicked();
            }
        });
        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onButtonClicked.onSettingsClicked();
            }
        });
    }
}
