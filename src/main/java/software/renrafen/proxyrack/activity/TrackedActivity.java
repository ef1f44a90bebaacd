package software.renrafen.proxyrack.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public class TrackedActivity extends AppCompatActivity {
}
