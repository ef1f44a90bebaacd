/*
 * Launches the app in Robolectric and checks which screen the preferences alone lead to. With none
 * set, it opens the login screen. With the logged-in flag, a stored server list and a saved server
 * name, it opens the main screen, showing that name split into city and country.
 */
package software.renrafen.proxyrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import software.renrafen.proxyrack.activity.LoginActivity;
import software.renrafen.proxyrack.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void nobodyLoggedInOpensLogin() {
        Host host = new Host();
        assertTrue(host.launch() instanceof LoginActivity);
    }

    @Test
    public void loggedInShowsSavedLocation() {
        // Writes the logged-in flag and a one-server list under the literal keys, then the saved
        // name under MainActivity.SERVER_NAME.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isUserLoggedIn", true)
                .putString("jsonServersKey", "{\"servers\":[{\"name\":\"Amsterdam, Netherlands\",\"access\":true,"
                        + "\"geo\":{\"latitude\":52.37,\"longitude\":4.89},\"ips\":[\"127.0.0.1\"]}]}")
                .putString(MainActivity.SERVER_NAME, "Amsterdam, Netherlands")
                .apply();
        Host host = new Host();
        MainActivity main = (MainActivity) host.launch();
        // The saved name "Amsterdam, Netherlands" is shown split at the comma, with "Amsterdam" as
        // city and "Netherlands" as country.
        assertEquals("Amsterdam", ((TextView) main.findViewById(R.id.server_city_text)).getText().toString());
        assertEquals("Netherlands", ((TextView) main.findViewById(R.id.server_country_text)).getText().toString());
    }
}
