package software.renrafen.proxyrack;

import android.app.Application;

public class ProxyRackApplication extends Application {

    /**
     * The store's public key for verifying purchases. None is shipped: it stays empty.
     */
    public static String getBase64Key() {
        return "";
    }
}
