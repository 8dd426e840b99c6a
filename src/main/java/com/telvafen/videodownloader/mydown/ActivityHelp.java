/*
 * Shows the help layout full screen and closes it when the view with id close is tapped. The
 * browser activity opens this screen by itself at startup and again from its drawer.
 */
package com.telvafen.videodownloader.mydown;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.telvafen.videodownloader.R;

public class ActivityHelp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() ends only this screen, so the user returns to whichever activity
                // started it.
                finish();
            }
        });
    }
}
