/*
 * Parses an OpenVPN config file off the main thread and fills a new VpnProfile named after the
 * file. The "remote" line gives server and port, and the "ca" line names a file, resolved beside
 * the config, whose text becomes the CA. The profile is saved through ProfileManager whether or
 * not parsing finished. Its UUID then reaches the callback in onPostExecute.
 */
package software.renrafen.proxyrack.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import software.renrafen.proxyrack.vpn.ProfileManager;
import software.renrafen.proxyrack.vpn.VpnProfile;

/**
 * Reads a downloaded OpenVPN profile (with the CA file that its "ca" line names beside it) into a
 * VpnProfile, saves it and hands its UUID to the callback on the main thread.
 */
public class ImportProfileTask extends AsyncTask<String, Void, String> {

    public interface ImportProfileCallback {
        void finished(String uuid);
    }

    private final ImportProfileCallback callback;
    private final Context context;

    public ImportProfileTask(ImportProfileCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        // The parameter is a URI string of which only the path is used, so it must name a file on
        // the device's file system.
        File file = new File(Uri.parse(params[0]).getPath());
        VpnProfile profile = new VpnProfile(file.getName());
        try {
            for (String line : readLines(file).split("\n")) {
                // Trimming first keeps split from making an empty first word out of leading
                // spaces; a blank line gives one empty word and matches nothing.
                String[] words = line.trim().split("\\s+");
                // Example: "remote host1 443" sets server host1 and port 443; "remote host1"
                // leaves the port at VpnProfile's default; a later remote line overwrites an
                // earlier one.
                if (words[0].equals("remote") && words.length > 1) {
                    profile.mServerName = words[1];
                    if (words.length > 2) {
                        profile.mServerPort = Integer.parseInt(words[2]);
                    }
                } else if (words[0].equals("ca") && words.length > 1) {
                    // Its whole text, line breaks included, is kept as the CA.
                    profile.mCaCert = readLines(new File(file.getParentFile(), words[1]));
                }
            }
        } catch (IOException | NumberFormatException e) {
            // A read failure or a non-numeric port stops parsing at that line; the profile is
            // still saved with what was read up to there.
            Log.e("ImportProfileTask", "Reading " + file + ": " + e);
        }
        ProfileManager.saveProfile(context, profile);
        return profile.mUuid;
    }

    /**
     * A newline follows each line read, so the caller's split on newline gets the same lines back.
     */
    private static String readLines(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    @Override
    protected void onPostExecute(String uuid) {
        callback.finished(uuid);
    }
}
