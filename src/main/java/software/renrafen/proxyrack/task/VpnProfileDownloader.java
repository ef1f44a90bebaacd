/*
 * Downloads a VPN profile and its CA certificate on a background thread and reports the result to
 * a listener on the UI thread. doInBackground fetches the profile first, then the certificate,
 * through the app's network API, and writes both into a folder under the app cache. Any failure
 * along the way only sets the error flag. onPostExecute reads that flag to choose between
 * successResult with the saved profile's file URI and finishWithError.
 */
package software.renrafen.proxyrack.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Call;

import software.renrafen.proxyrack.manager.NetworkManager;

public class VpnProfileDownloader extends AsyncTask<String, Void, Void> {

    private final static String VPN_SETTINGS_FOLDER = "VpnSettings";
    private static final int SETTINGS_PROFILE = 1;
    private static final int SETTINGS_CERTIFICATE = 2;

    private ProfileDownloaderListener downloadListener;

    private Uri profileUri;
    private boolean error;

    private Context context;

    public VpnProfileDownloader(ProfileDownloaderListener downloadListener, Context context) {

        this.downloadListener = downloadListener;
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {

        // Expects exactly two parameters: the profile URL first, then the certificate URL.
        String vpnProfile = params[0];
        String vpnCertificate = params[1];

        try {
            // An IOException thrown by the profile step skips the certificate step, while failures
            // handled inside getServerSettings only set the flag, so the certificate download
            // still runs.
            getServerSettings(vpnProfile, SETTINGS_PROFILE);
            getServerSettings(vpnCertificate, SETTINGS_CERTIFICATE);

        } catch (IOException e) {
            e.printStackTrace();
            showError();
        }
        return null;
    }

    private void getServerSettings(String url, int profileId) throws IOException {
        // Compile regular expression
        Pattern pattern = Pattern.compile("(/[^/]+/[^/]+/[^/]+)/?$");
        // Match regex against input
        Matcher matcher = pattern.matcher(url);

        if (matcher.find()) {

            String requestUri = matcher.group(1);
            Call<ResponseBody> call = NetworkManager.getApi(context).downloadFile(requestUri);

            try {

                // execute() blocks this background thread until the reply arrives; IOExceptions
                // other than the two caught below propagate to doInBackground, which sets the
                // flag.
                ResponseBody file = call.execute().body();
                if (file == null) {
                    showError();
                    return;
                }
                // Write failures do not throw; they come back as false and are turned into the
                // error flag here.
                if (!writeResponseBodyToDisk(file, profileId)) {
                    showError();
                }

            } catch (ConnectException ex) {
                ex.printStackTrace();
                showError();
            } catch (UnknownHostException e) {
                e.printStackTrace();
                showError();
            }

        } else {
            // log url that isnt matchable by the regexp
            Log.e("Ping Matcher doesn`t fd", url);
            showError();
        }
    }

    private void showError() {

        // Only ever set to true; the flag is read once, in onPostExecute, after both downloads
        // have finished.
        error = true;
    }

    private boolean writeResponseBodyToDisk(ResponseBody body, int profileId) {

        String downloadedFileName = null;
        boolean needToRecordUri = false;

        // The profile id picks a fixed file name, and only the profile's location is remembered
        // for the listener.
        switch (profileId) {

            case SETTINGS_PROFILE:
                downloadedFileName = "profile.ovpn";
                needToRecordUri = true;
                break;
            case SETTINGS_CERTIFICATE:
                downloadedFileName = "ca.crt";
                break;
        }

        // Both files go to the same subfolder of the cache dir, and FileOutputStream truncates, so
        // each new download replaces the previous file of that name.
        String path = context.getCacheDir() + File.separator + VPN_SETTINGS_FOLDER;

        File dir = new File(path);

        // Continues if the folder exists or could be created; otherwise nothing is written and
        // false is returned.
        if (dir.exists() || dir.mkdirs()) {

            File fileToDownload = new File(dir, downloadedFileName);

            // The URI is recorded before any bytes are written, so it is set even if the copy then
            // fails; in that case the error flag keeps it from being reported.
            if (needToRecordUri)
                profileUri = Uri.fromFile(fileToDownload);

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                // contentLength is -1 when the server sends no length, which only affects the
                // progress log line.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();

                try {
                    outputStream = new FileOutputStream(fileToDownload);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // Copies in 4096-byte chunks until read returns -1 at the end of the stream; a
                // read failure aborts with false.
                while (true) {

                    int read = 0;
                    try {
                        read = inputStream.read(fileReader);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    Log.d("writeResponseBodyToDisk", "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();

                return true;
            } catch (IOException e) {
                return false;
            } finally {
                // Both streams are closed on every exit from the try, including the early returns.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        serverSettingDownloaded();
    }

    /**
     * Runs on the UI thread via onPostExecute; success needs the error flag clear and a non-empty
     * profile URI.
     */
    private void serverSettingDownloaded() {

        if (!error) {

            if (!profileUri.toString().isEmpty())
                downloadListener.successResult(profileUri.toString());

        } else {
            downloadListener.finishWithError();
        }
    }

    public interface ProfileDownloaderListener {
        void successResult(String s);

        void finishWithError();
    }
}
