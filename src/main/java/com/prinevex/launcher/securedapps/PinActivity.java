/*
 * Handles only intents whose action is ACTION_NEW_PIN; any other launch finishes before a layout
 * is set. On save, the input must have at least MIN_PIN_LENGTH characters, all of them digits.
 * Otherwise a toast explains the rule and nothing is stored. A valid PIN is written under KEY_PIN
 * into the same preferences file that SecuredAppsActivity uses, and then the screen closes.
 */
package com.prinevex.launcher.securedapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prinevex.launcher.R;

/**
 * For ACTION_NEW_PIN: the user enters a new PIN that guards the protected apps, and it is saved.
 */
public class PinActivity extends AppCompatActivity {
    public static final String ACTION_NEW_PIN = "action.new.pin";
    static final String KEY_PIN = "pin";
    static final int MIN_PIN_LENGTH = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ACTION_NEW_PIN.equals(getIntent().getAction())) {
            finish();
            return;
        }
        setContentView(R.layout.activity_pin);
        final EditText input = findViewById(R.id.pin_input);
        findViewById(R.id.pin_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = input.getText().toString();
                // Examples: "12a4" fails the digit check, "123" fails the length check, and "0000"
                // passes both.
                if (pin.length() < MIN_PIN_LENGTH || !pin.matches("[0-9]+")) {
                    Toast.makeText(PinActivity.this, "The PIN needs at least " + MIN_PIN_LENGTH + " digits",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                getSharedPreferences(SecuredAppsActivity.PREFS, MODE_PRIVATE).edit().putString(KEY_PIN, pin).apply();
                Toast.makeText(PinActivity.this, "PIN saved", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
