/*
 * Tests profile import end to end: each case writes a CA file and a profile into the cache, runs
 * ImportProfileTask on the profile's file URI, and waits for the task's callback to hand back an
 * id. It then loads that profile through ProfileManager and checks the parsed server and the
 * verdict of checkProfile.
 */
package software.renrafen.proxyrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import software.renrafen.proxyrack.task.ImportProfileTask;
import software.renrafen.proxyrack.vpn.ProfileManager;
import software.renrafen.proxyrack.vpn.VpnProfile;

@RunWith(RobolectricTestRunner.class)
public class ProfileImportTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void write(File file, String text) throws IOException {
        try (Writer out = new FileWriter(file)) {
            out.write(text);
        }
    }

    private VpnProfile importProfile(String text) throws Exception {
        File dir = new File(context.getCacheDir(), "VpnSettings");
        dir.mkdirs();
        // The same CA file is written for every case, so whether the profile's text has a ca line
        // decides between no_error_found and no_ca_found.
        write(new File(dir, "ca.crt"), "-----BEGIN CERTIFICATE-----\nAA==\n-----END CERTIFICATE-----\n");
        File profile = new File(dir, "profile.ovpn");
        write(profile, text);
        // A one-element array, because a lambda may capture only effectively final locals; the
        // callback stores the id in its slot.
        String[] uuid = new String[1];
        new ImportProfileTask(id -> uuid[0] = id, context).execute(Uri.fromFile(profile).toString());
        // Polls for up to 10 seconds and idles the main looper on each pass, so work posted to it
        // runs; if time runs out, uuid[0] is still null.
        for (long end = System.currentTimeMillis() + 10000; uuid[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ProfileManager.get(context, uuid[0]);
    }

    @Test
    public void profileNeedsItsRemoteAndCa() throws Exception {
        VpnProfile full = importProfile("client\nproto tcp-client\nremote 127.0.0.1 11194\nca ca.crt\n");
        assertEquals("127.0.0.1", full.mServerName);
        assertEquals(11194, full.mServerPort);
        assertEquals(R.string.no_error_found, full.checkProfile(context));
        // The CA file is present, but this text has no ca line; the next case keeps the CA and
        // drops the remote instead.
        assertEquals(R.string.no_ca_found, importProfile("remote 127.0.0.1 11194\n").checkProfile(context));
        assertEquals(R.string.no_remote_defined, importProfile("ca ca.crt\n").checkProfile(context));
    }
}
