package com.ralnevan.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.stubs.server.PlatformServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the platform server stand-in once per test class (each class runs in its own JVM), gives
 * every test a fresh SDK state and a game activity, and waits for the SDK's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    public static final String APP_KEY = "ralnevan-demo";

    protected static PlatformServer server;

    protected Activity activity;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = PlatformServer.start();
        }
    }

    @Before
    public void freshSdk() throws Exception {
        Class<?> p = Ralnevan.__private.class;
        ((AtomicBoolean) field(p, "initialized").get(null)).set(false);
        for (String name : new String[] {"sessionHandler", "eventReporterSessionFactory", "sessionReporter",
                "analyticsActivity", "appContext", "sessionConfig", "currentActivity"}) {
            field(p, name).set(null, null);
        }
        ((List<?>) field(p, "loginListeners").get(null)).clear();
        ((List<?>) field(p, "logoutListeners").get(null)).clear();
        Ralnevan.__private.loginInFlight.set(false);
        AtomicBoolean uiVisible = (AtomicBoolean) field(Ralnevan.__private.RalnevanUIBoolean.class, "value")
                .get(Ralnevan.__private.uiVisible);
        uiVisible.set(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The SDK's registered login listeners (Ralnevan.__private.loginListeners). */
    protected static List<?> loginListeners() throws Exception {
        return (List<?>) field(Ralnevan.__private.class, "loginListeners").get(null);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Initializes the SDK as the game does, against the stand-in, and waits for its start-up calls. */
    protected void initialize() throws Exception {
        Ralnevan.getInstance().initialize(activity, ServerMode.SANDBOX, APP_KEY, "1.0", "consumer-key", "consumer-secret");
        settle();
    }

    /** Registers a user on the stand-in and signs in with it through the SDK. */
    protected void signIn(String name, String password) throws Exception {
        final AtomicReference<SimpleAPIStatus> result = new AtomicReference<SimpleAPIStatus>();
        Ralnevan.__private.registerNewUser(name, password, name + "@example.com", 1,
                new Ralnevan.__private.RegisterUserCallback() {
                    @Override
                    public void onRegisterNewUserResult(SimpleAPIStatus status, Error error) {
                        result.set(status);
                    }
                });
        await(() -> result.get() != null);
        assertTrue("sign-in as " + name + " failed", result.get() == SimpleAPIStatus.success);
        settle();
    }

    /** Runs the main looper until the condition holds, waiting for background work; fails after 10 s. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until a callback has set the reference and returns its value. */
    protected static <T> T awaitSet(AtomicReference<T> ref) {
        await(() -> ref.get() != null);
        return ref.get();
    }

    /** The code of an Error a callback gave (as an Object, so tests can keep results in arrays). */
    protected static int code(Object error) {
        return ((Error) error).getCode();
    }

    /** Adds a registered user (password "secret") to the stand-in only; returns its id. */
    protected static String addServerUser(String name) throws Exception {
        String id = server.newId();
        server.users.put(id, new org.json.JSONObject().put("id", id).put("nickname", name).put("gamertag", name)
                .put("email", name + "@example.com").put("grade", 2).put("password", "secret"));
        return id;
    }

    /** Waits for the game activity to start an activity, which must be of the type; builds and shows it. */
    protected <T extends Activity> org.robolectric.android.controller.ActivityController<T> startedActivity(Class<T> type) {
        AtomicReference<android.content.Intent> started = new AtomicReference<android.content.Intent>();
        await(() -> started.compareAndSet(null, shadowOf(activity).getNextStartedActivity()) && started.get() != null);
        android.content.Intent intent = started.get();
        assertTrue("expected " + type.getSimpleName() + ", started " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Lets pending background work and the main looper run for a short while. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
    }
}
