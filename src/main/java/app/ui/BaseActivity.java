/*
 * Registers each activity with the shared DataLoader when it is created, and gives the loader the
 * application context when that same activity is destroyed.
 */
package app.ui;

import app.data.DataLoader;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    private AppCompatActivity host = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, so anything the framework triggers during creation
        // already sees this activity as current.
        DataLoader.Companion.getInstance().setCurrentActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The loader keeps no destroyed activity: the application context takes its place.
        if (DataLoader.getAppContext() == this) {
            DataLoader.Companion.getInstance().setCurrentActivity(getApplicationContext());
        }
        super.onDestroy();
    }
}
