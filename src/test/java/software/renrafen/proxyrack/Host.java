package software.renrafen.proxyrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowVpnService;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import software.renrafen.proxyrack.service.ToyVpnService;
import software.renrafen.proxyrack.service.VpnControllerService;
import software.renrafen.proxyrack.vpn.OpenVPNService;

/**
 * Does the Android system's part that Robolectric leaves to its caller: starts the activities and
 * services that the app's intents name (implicit ones through the manifest), binds the services,
 * hands results back to the activity that asked for them, and destroys what finished. Intents
 * that no component of the app answers, such as a browser's, are kept in {@link #outside}.
 */
public class Host {

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen parent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Screen parent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.requestCode = requestCode;
        }
    }

    /** The services that the app binds, with the action that each bind names. */
    private static final Map<Class<? extends Service>, String> BIND_ACTIONS = new HashMap<>();

    static {
        BIND_ACTIONS.put(VpnControllerService.class, null);
        BIND_ACTIONS.put(ToyVpnService.class, ToyVpnService.START_SERVICE);
        BIND_ACTIONS.put(OpenVPNService.class, OpenVPNService.START_SERVICE);
    }

    public final List<Intent> outside = new ArrayList<>();
    /** Every activity started so far, in order. */
    public final List<Class<? extends Activity>> opened = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final List<Screen> screens = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();

    public Host() {
        // View animations run as the platform runs them, in drawing; Robolectric's own stepping
        // never ends the main screen's location pulse, which restarts itself when it ends.
        ShadowView.setUseRealViewAnimations(true);
        try {
            // The permissions that the manifest asks for are granted at install, and the providers
            // that it declares start with the app's process.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
            shadowApp.grantPermissions(info.requestedPermissions);
            for (ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (Class<? extends Service> type : BIND_ACTIONS.keySet()) {
            bindable(type);
        }
    }

    /** Starts the launcher activity of the manifest, as a tap on the app's icon does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return top();
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
    }

    /** Runs what the app has queued, and what that starts, until nothing is left to do. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (!step()) {
                return;
            }
        }
    }

    /** Settles until the condition holds, giving the app's background threads time to answer. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends a broadcast as the system does, to the receivers that the manifest declares. */
    public void systemBroadcast(Intent intent) throws ReflectiveOperationException {
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            android.content.BroadcastReceiver receiver = (android.content.BroadcastReceiver)
                    Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
        }
        settle();
    }

    private boolean step() {
        boolean worked = false;
        Intent started;
        while ((started = shadowApp.getNextStartedService()) != null) {
            Service service = started.getComponent() == null ? null : services.get(started.getComponent().getClassName());
            if (service == null) {
                outside.add(started);
            } else if (!started.filterEquals(bindIntent(service.getClass()))) {
                // Robolectric lists binds among the started services; a bind starts nothing.
                service.onStartCommand(started, 0, 1);
            }
            worked = true;
        }
        for (Service service : new ArrayList<>(services.values())) {
            if (shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                bindable(service.getClass());
                worked = true;
            }
        }
        Intent stopped;
        while ((stopped = shadowApp.getNextStoppedService()) != null) {
            Service service = services.get(stopped.getComponent().getClassName());
            service.onDestroy();
            bindable(service.getClass());
            worked = true;
        }
        List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; (next = nextStartedActivity()) != null; ) {
            starts.add(0, next);
        }
        for (ShadowActivity.IntentForResult next : starts) {
            start(next.intent, next.requestCode);
            worked = true;
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen screen = screens.get(i);
            if (screen.controller.get().isFinishing()) {
                finish(screen);
                worked = true;
            }
        }
        return worked;
    }

    private void start(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                outside.add(intent);
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Screen parent = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        Intent consent = VpnService.prepare(app);
        if (consent != null && consent.filterEquals(intent)) {
            // The system's VPN consent dialog: the user allows the app's VPN.
            ShadowVpnService.setPrepareResult(null);
            shadowOf(parent.controller.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            outside.add(intent);
            return;
        }
        if (parent != null && !parent.controller.get().isFinishing()) {
            parent.controller.pause();
        }
        opened.add(type);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        Screen screen = new Screen(controller, parent, requestCode);
        screens.add(screen);
        controller.create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
    }

    private void finish(Screen screen) {
        screens.remove(screen);
        Activity activity = screen.controller.get();
        screen.controller.pause().stop().destroy();
        Screen parent = screen.parent;
        if (parent != null && screens.contains(parent)) {
            if (screen.requestCode >= 0) {
                shadowOf(parent.controller.get()).callOnActivityResult(screen.requestCode,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (!parent.controller.get().isFinishing() && screens.get(screens.size() - 1) == parent) {
                parent.controller.resume();
            }
        }
    }

    private ShadowActivity.IntentForResult nextStartedActivity() {
        try {
            Method next = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
            next.setAccessible(true);
            return (ShadowActivity.IntentForResult) next.invoke(Shadow.extract(InstrumentationRegistry.getInstrumentation()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Intent bindIntent(Class<? extends Service> type) {
        return new Intent(app, type).setAction(BIND_ACTIONS.get(type));
    }

    private void bindable(Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        Intent intent = bindIntent(type);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }
}
