/*
 * Entry activity with no layout that immediately launches RegistrationActivity without finishing
 * itself, so it stays beneath it on the back stack.
 */
package com.payment.fahrerapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this,RegistrationActivity.class));
    }
}
