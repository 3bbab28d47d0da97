package com.drararix.taxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.SearchManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TabHost;

import com.drararix.taxi.activity.MainActivity;
import com.drararix.taxi.nedreromeriketaxi.R;
import com.drararix.taxi.service.CurrentLocationService;
import com.drararix.taxi.service.OrderUpdateService;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.xmlpull.v1.XmlPullParser;

import standin.TaxiCentral;

/**
 * The host's part that Robolectric leaves to the tests and the start: the stand-in central behind
 * the JVM's HTTP proxy setting, the app's real services, and the screens that the app starts.
 */
public class Host {

    public static OrderUpdateService orderUpdateService;
    public static ActivityController<MainActivity> mainController;

    /*
     * Robolectric's own shadows of the tab classes only record the tabs. These empty shadows, named in
     * robolectric.properties, take their place, so the platform's tabs run and start their screens.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    /**
     * Robolectric's showDialog asks only onCreateDialog(int); the platform asks onCreateDialog(int,
     * Bundle), whose default asks onCreateDialog(int). This puts the platform's order back.
     */
    @Implements(Activity.class)
    public static class PlatformDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;
        private boolean creating;

        @Implementation
        protected Dialog onCreateDialog(int id) {
            if (creating) {
                return null;
            }
            creating = true;
            try {
                return ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, null));
            } finally {
                creating = false;
            }
        }
    }

    /** The tabs' screens are the app's own, never an SDK sandbox's, which Robolectric can't tell. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /**
     * The system draws the shown windows frame after frame, between the main thread's messages;
     * Robolectric draws none. This draws them before each message that the main thread runs, so that
     * what the app's views keep from their last draw is there when the message runs.
     */
    @Implements(Handler.class)
    public static class Frames {
        @RealObject
        private Handler handler;

        @Implementation
        protected void dispatchMessage(Message message) {
            if (handler.getLooper() == Looper.getMainLooper()) {
                for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                    if (window.isShown() && window.getWidth() > 0 && window.getHeight() > 0) {
                        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                                Bitmap.Config.ARGB_8888)));
                    }
                }
            }
            reflector(HandlerDispatch.class, handler).dispatchMessage(message);
        }
    }

    @ForType(Handler.class)
    interface HandlerDispatch {
        @Direct
        void dispatchMessage(Message message);
    }

    public static void start() throws Exception {
        int port = TaxiCentral.start(System.getProperty("standin.data", "stubs/central/data"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Application app = RuntimeEnvironment.getApplication();
        orderUpdateService = Robolectric.buildService(OrderUpdateService.class).create().get();
        CurrentLocationService location = Robolectric.buildService(CurrentLocationService.class).create().get();
        for (Service service : new Service[] {orderUpdateService, location}) {
            Intent intent = new Intent(app, service.getClass());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    /** Starts the stand-in, the services and the app, as its launcher would. */
    public static MainActivity main() throws Exception {
        start();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mainController.get();
    }

    /** Another screen covered the app and is gone: MainActivity and its tab pause and resume. */
    public static void backToMain() {
        mainController.pause().resume();
        idle();
    }

    /** Selects a tab, as a tap on it would, and answers its screen. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tab(MainActivity main, String tag) {
        main.getTabHost().setCurrentTabByTag(tag);
        idle();
        return (T) main.getLocalActivityManager().getActivity(tag);
    }

    /** Hands a screen that is on top a new intent, as the search box does. */
    public static void newIntent(Activity activity, Intent intent) {
        new Instrumentation().callActivityOnNewIntent(activity, intent);
        idle();
    }

    /**
     * The intent that the search box sends for a picked suggestion row: the searchable configuration's
     * action, with the row's query and extra data where the row has them.
     */
    public static Intent picked(Cursor row) throws Exception {
        XmlResourceParser searchable = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.searchable);
        while (searchable.next() != XmlPullParser.START_TAG) {
        }
        Intent intent = new Intent(searchable.getAttributeValue("http://schemas.android.com/apk/res/android",
                "searchSuggestIntentAction"));
        int query = row.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        int data = row.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
        if (query >= 0 && row.getString(query) != null) {
            intent.putExtra(SearchManager.QUERY, row.getString(query));
        }
        if (data >= 0 && row.getString(data) != null) {
            intent.putExtra(SearchManager.EXTRA_DATA_KEY, row.getString(data));
        }
        return intent;
    }

    /** Launches the screen that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Launches the screen that the app started last. */
    public static <T extends Activity> T next() throws Exception {
        return launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Hands a finished screen's result back to the screen that started it for one. */
    public static void result(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** Runs the services started so far and the alarm broadcast that starts them again, once each. */
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        if (alarm != null) {
            alarmManager.cancel(alarm.operation);
            Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
            ((BroadcastReceiver) Class.forName(broadcast.getComponent().getClassName()).newInstance())
                    .onReceive(app, broadcast);
        }
        Method onHandleIntent = OrderUpdateService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(OrderUpdateService.class.getName())) {
                onHandleIntent.invoke(orderUpdateService, intent);
            }
        }
        idle();
    }

    /** Runs what the main thread has to do, a frame's time included, so views are laid out. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Idles the main looper until the background work that it waits for has come back. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }

        assertTrue(condition.getAsBoolean());
    }
}
