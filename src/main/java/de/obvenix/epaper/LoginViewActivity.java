/*
 * Activity that only shows the activity_login_view layout; nothing else is set up in onCreate.
 */
package de.obvenix.epaper;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class LoginViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_view);
    }

}
