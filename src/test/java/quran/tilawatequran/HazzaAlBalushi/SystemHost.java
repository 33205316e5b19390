package quran.tilawatequran.HazzaAlBalushi;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The system's part that Robolectric leaves out, shared by the tests and StartHarness. Robolectric
 * records started and bound services without running them; here one real instance per service
 * class runs each started intent (onStartCommand, then an IntentService's onHandleIntent on the
 * calling thread, in order), and a bind gets that instance's onBind binder, which Robolectric then
 * hands to the connection on the main looper. The test Application (App, set in
 * robolectric.properties) installs this before anything binds and starts each test afresh;
 * ManagedDialogs (also set there) runs the framework's managed dialogs.
 */
public final class SystemHost {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    // Intents that Robolectric also lists as started because they were bound
    private static final List<Intent> bound = new ArrayList<>();
    /**
     * Shared by all services, so each onStartCommand gets a higher id than the one before.
     */
    private static int startId;

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            services.clear();
            bound.clear();
            // A new process has a new LocalBroadcastManager: no receiver of an earlier test hears this one
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            // nor the app's own statics: cache maps, the running player, the managers' playlists
            ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
            ReflectionHelpers.setStaticField(AudioService.class, "running", null);
            for (Class<?> manager : new Class<?>[] {Podcast33051_PlaylistManager.class, Audio354930_PlaylistManager.class,
                    Audioplayer_1605463371_c4255ad78c_PlaylistManager.class, Audioplayer_1605463386_4ca6313be3_PlaylistManager.class,
                    Audioplayer_1605463402_b3e7ea5cb9_PlaylistManager.class}) {
                ReflectionHelpers.setStaticField(manager, "currentPlaylist", null);
            }
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            // Swaps Robolectric's map of bind answers for Binds, so the first lookup of an intent
            // can fill in a real service's binder.
            ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent", new Binds());
        }
    }

    // Robolectric's answers to bindService, keyed by intent: filled on the first bind of each one
    private static class Binds extends HashMap<Object, Object> {
        @Override
        public Object getOrDefault(Object key, Object none) {
            Intent intent = ((Intent.FilterComparison) key).getIntent();
            // Every bind is noted, because Robolectric also queues the bound intent as started;
            // run() skips it once.
            bound.add(intent);
            // Only the first bind of an intent calls onBind; later binds get the stored answer.
            if (!containsKey(key)) {
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        intent, intent.getComponent(), service(classOf(intent)).onBind(intent));
            }
            return super.getOrDefault(key, none);
        }
    }

    /** Runs the main looper and every started service until nothing is left to do. */
    public static void run() {
        while (true) {
            // Idling first lets callbacks posted to the main looper start more services before the
            // queue is read.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            // A bind does not run onStartCommand, so intents queued only by binding are passed
            // over.
            if (!wasBound(intent)) {
                Service service = service(classOf(intent));
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // onHandleIntent is protected, hence reflection; it runs here, so its work is
                    // done before the next loop.
                    ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
                }
            }
        }
    }

    /** The instance that runs the class's intents and binds, created on first use. */
    public static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate once; the instance is then reused for every start and bind of
            // this class.
            service = Robolectric.buildService(type).create().get();
            if (service instanceof IntentService) {
                // run() hands the intents over itself, so the worker thread gets none
                ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).quit();
            }
            services.put(type, service);
        }
        return type.cast(service);
    }

    private static boolean wasBound(Intent intent) {
        for (int i = 0; i < bound.size(); i++) {
            // Matched by identity, the same object Robolectric queued, and removed so one bind
            // skips one start only.
            if (bound.get(i) == intent) {
                bound.remove(i);
                return true;
            }
        }
        return false;
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            // Only explicit intents work: getComponent() must be set, and an unknown class becomes
            // an IllegalStateException.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The framework's own managed dialogs: Robolectric's ShadowActivity prepares a dialog only when
     * it first creates it and lets removeDialog leave it showing.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct runs Activity's own code past this shadow, so onPrepareDialog runs on every
            // show, not only the first.
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }
}
