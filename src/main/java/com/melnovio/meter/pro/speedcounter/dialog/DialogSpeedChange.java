/*
 * Dialog for editing the speed limit: it opens with the "max" value saved in the "speed"
 * preferences, and passes the entered text back through OnButtonClicked. OK forwards only
 * non-empty text and otherwise shows a toast; Cancel closes the dialog and reports it. The dialog
 * does not save anything itself, so storing or checking the number is up to the caller's
 * okClicked.
 */
package com.melnovio.meter.pro.speedcounter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melnovio.meter.pro.speedcounter.R;

public class DialogSpeedChange extends Dialog {

    public interface OnButtonClicked {
        void okClicked(String s);

        void cancelClicked();
    }

    private EditText limited;
    private OnButtonClicked onButtonClicked;

    public DialogSpeedChange(@NonNull Context context, OnButtonClicked onButtonClicked) {
        super(context);
        this.onButtonClicked = onButtonClicked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_limited);
        SharedPreferences preferences = getContext().getSharedPreferences("speed", Context.MODE_PRIVATE);
        // With no saved limit the field starts at 50.
        int max = preferences.getInt("max", 50);
        limited = findViewById(R.id.limited);
        limited.setText(max + "");
        limited.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("TAG", "onTextChanged: " + s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the caller may open other
                // UI from cancelClicked.
                dismiss();
                onButtonClicked.cancelClicked();
            }
        });
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empty text is refused here; any other string reaches okClicked as typed, so
                // the caller must parse it.
                if (!limited.getText().toString().equals("")) {
                    dismiss();
                    onButtonClicked.okClicked(limited.getText().toString());
                } else {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.null_num), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
