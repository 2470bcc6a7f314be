// Stand-in for the Flutter engine's Dart side and the person at the screen, on Robolectric as the Android host:
// it launches the manifest's launcher activity, sends Dart's method calls, answers and prints Android's calls to
// Dart, launches the activities that the app starts, and looks at, taps and leaves the top screen.
package flutter.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Holds one stack of screens, the Dart side's preset answers and the platform views it has
 * created. start installs the Dart side and the servers before launching the first screen. Most
 * actions end in settle, which idles the main looper, launches the activities the app started,
 * closes a finishing top activity, and prints new toasts, collector events and print jobs.
 */
public class Host {
    /** What came back to Dart for one call: "success <json>", "error ...", "notImplemented" or "no reply". */
    public static final class Reply {
        public String kind = "no reply";
        public Object value;
        public String text() { return value == null && !"success".equals(kind) ? kind : kind + " " + json(value); }
    }

    /** A screen on the host's stack: an activity of the app, or an outside intent that the host only shows. */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Intent outside;
        Activity caller;
        int requestCode = -1;
    }

    public final List<String> dartLog = new ArrayList<>();
    private final PrintStream out;
    private final Deque<Screen> screens = new ArrayDeque<>();
    private final Map<String, Object> answers = new HashMap<>();
    private final List<PlatformView> views = new ArrayList<>();
    private int toastsSeen;
    private int pushes;
    private int collected;
    private int printed;

    public Host(PrintStream out) {
        this.out = out;
    }

    /** Starts the app: the manifest's launcher activity, as the launcher would. */
    public Activity start() {
        servers.SubscriptionServer.start();
        // each activity gets its own context, whose outer context is the activity, as on a device (PrintManager)
        System.setProperty("robolectric.createActivityContexts", "true");
        DartExecutor.getInstance().setDartSide((channel, call, reply) -> {
            String line = "invoke " + channel + " " + call.method + " " + json(call.arguments);
            dartLog.add(line);
            print(line);
            // A method with no preset answer replies success with null, whereas in Flutter a
            // method that the Dart side does not handle gives notImplemented.
            reply.success(answers.get(channel + " " + call.method));
        });
        Application app = RuntimeEnvironment.getApplication();
        try {
            AnalyticsCollector.start(app);
        } catch (Exception e) {
            print("no analytics collector: " + e);
        }
        try {
            ConsentHost.start(app, out);
        } catch (Exception e) {
            print("no consent host: " + e);
        }
        PrintSpooler.install(app);
        try {
            PuzzleServer.start(app);
        } catch (Exception e) {
            print("no puzzle server: " + e);
        }
        try {
            ContentServer.start(app);
        } catch (Exception e) {
            print("no content server: " + e);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launch, null, -1);
        settle();
        return top();
    }

    public Activity top() {
        Screen screen = screens.peek();
        return screen == null || screen.controller == null ? null : screen.controller.get();
    }

    public void answer(String channel, String method, Object value) {
        answers.put(channel + " " + method, value);
    }

    /** A MethodCall from Dart; waits up to waitMs for the reply while the app's work runs (a later reply is printed). */
    public Reply call(String channel, String method, Object arguments, long waitMs) {
        final Reply reply = new Reply();
        final boolean[] replied = {false};
        final boolean[] late = {false};
        DartExecutor.getInstance().callFromDart(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) { set("success", result); }
            public void error(String code, String message, Object details) {
                set("error", code + " " + message + (details == null ? "" : " " + details));
            }
            public void notImplemented() { set("notImplemented", null); }
            private void set(String kind, Object value) {
                if (replied[0]) return;
                replied[0] = true;
                reply.kind = kind;
                reply.value = "error".equals(kind) ? null : value;
                if ("error".equals(kind)) reply.kind = "error " + value;
                if (late[0]) print("reply " + channel + " " + method + " " + reply.text());
            }
        });
        long end = System.currentTimeMillis() + waitMs;
        settle();
        while (!replied[0] && System.currentTimeMillis() < end) {
            pause(10);
            settle();
        }
        late[0] = true;
        return reply;
    }

    /** Delivers a push message with this data map to each messaging service that the manifest declares. */
    public void push(Map<String, String> data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RemoteMessage message = new RemoteMessage.Builder(app.getPackageName() + "@fcm.googleapis.com")
                .setMessageId("push-" + ++pushes).setData(data).build();
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo service : services == null ? new ServiceInfo[0] : services) {
            Class<?> type = Class.forName(service.name);
            if (!FirebaseMessagingService.class.isAssignableFrom(type)) continue;
            print("push to " + service.name);
            Robolectric.buildService(type.asSubclass(FirebaseMessagingService.class)).create().get()
                    .onMessageReceived(message);
        }
        settle();
    }

    /** Connects or disconnects the device's active network. */
    public void network(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Lets the main looper and background work run for about ms milliseconds. */
    public void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            pause(10);
            settle();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the app's work run until done holds, for at most 10 s (an AssertionError if it never does). */
    public void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) waitFor(20);
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Runs what is due on the main looper, then launches the activities that the app started. */
    public void settle() {
        // idleFor moves the looper's clock on only 10 ms per settle, so a delayed post runs only
        // after enough settles, however much real time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            Activity caller = top();
            int requestCode = -1;
            if (caller != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(caller).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    requestCode = shadowOf(caller).getNextStartedActivityForResult().requestCode;
                }
            }
            launch(next, caller, requestCode);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Screen screen = screens.peek();
        // Only the top screen is checked for finishing. On a device, an activity below it that
        // finishes would also leave the stack.
        if (screen != null && screen.controller != null && screen.controller.get().isFinishing()) {
            close();
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
        while (collected < AnalyticsCollector.received.size()) {
            print("collector " + AnalyticsCollector.received.get(collected++));
        }
        while (printed < PrintSpooler.jobs.size()) {
            print("print " + PrintSpooler.jobs.get(printed++));
        }
    }

    private void launch(Intent intent, Activity caller, int requestCode) {
        Screen screen = new Screen();
        screen.caller = caller;
        screen.requestCode = requestCode;
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        }
        Class<? extends Activity> activityClass = null;
        try {
            if (component != null) {
                activityClass = Class.forName(component.getClassName()).asSubclass(Activity.class);
            }
        } catch (ClassNotFoundException e) {
            activityClass = null;
        }
        // An intent that resolves to no class loadable here is only shown as an outside screen. On
        // a device, another app's activity would run, or startActivity would throw
        // ActivityNotFoundException when none resolves.
        if (activityClass == null) {
            screen.outside = intent;
            print("start outside " + intent.getAction() + " " + intent.getDataString() + " " + json(extras(intent)));
        } else {
            print("start " + activityClass.getName() + " " + json(extras(intent)));
            if (!screens.isEmpty() && screens.peek().controller != null) screens.peek().controller.pause();
            screen.controller = Robolectric.buildActivity(activityClass, intent);
            screens.push(screen);
            screen.controller.setup();
            return;
        }
        screens.push(screen);
    }

    /** Presses back on the top screen; a screen that finishes hands its result to the one that started it. */
    public void back() {
        Screen screen = screens.peek();
        if (screen == null) return;
        if (screen.controller == null) {
            close();
        } else {
            screen.controller.get().onBackPressed();
            settle();
        }
    }

    /** Presses home: the top screen goes to the background (paused and stopped); the app keeps running. */
    public void home() {
        Screen screen = screens.peek();
        if (screen != null && screen.controller != null) screen.controller.pause().stop();
        settle();
    }

    private void close() {
        Screen screen = screens.pop();
        // An outside screen always hands back RESULT_CANCELED with no data, as no other app runs
        // here to set a result.
        int resultCode = Activity.RESULT_CANCELED;
        Intent data = null;
        if (screen.controller != null) {
            Activity activity = screen.controller.get();
            resultCode = shadowOf(activity).getResultCode();
            data = shadowOf(activity).getResultIntent();
            screen.controller.pause().stop().destroy();
            print("closed " + activity.getClass().getName());
        } else {
            print("closed outside " + screen.outside.getAction());
        }
        Screen below = screens.peek();
        if (below != null && below.controller != null) {
            if (screen.requestCode >= 0 && screen.caller == below.controller.get()) {
                shadowOf(below.controller.get()).receiveResult(
                        screen.outside != null ? screen.outside : screen.controller.getIntent(), resultCode, data);
            }
            below.controller.resume();
        }
        settle();
    }

    /** The top screen's views: class, id name and visible text, one a line, indented by depth. */
    public String screen() {
        Activity activity = top();
        if (activity == null) return "outside screen";
        StringBuilder sb = new StringBuilder("screen " + activity.getClass().getName() + "\n");
        describe(activity.getWindow().getDecorView(), 1, sb);
        for (PlatformView view : views) describe(view.getView(), 1, sb);
        return sb.toString();
    }

    private void describe(View view, int depth, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        String name = idName(view);
        String text = view instanceof TextView ? ((TextView) view).getText().toString()
                : view instanceof WebView ? page((WebView) view) : null;
        if (name != null || (text != null && !text.isEmpty())) {
            sb.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
            if (name != null) sb.append(" #").append(name);
            if (text != null && !text.isEmpty()) sb.append(" \"").append(text).append('"');
            sb.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), depth + 1, sb);
        }
    }

    /** What a WebView shows: the HTML it was given (on one line), or the URL it loaded. */
    private static String page(WebView view) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
        if (data != null) return data.data.replaceAll("\\s+", " ");
        return view.getUrl();
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** Clicks the view with this id name (or tag) on the top screen (or a platform view). */
    public boolean tap(String idName) {
        View view = find(idName);
        if (view == null) return false;
        // performClick calls the click listener even when the view is disabled, and no touch
        // events are sent. On a device, a finger on a disabled view gives no click.
        view.performClick();
        settle();
        return true;
    }

    public View find(String idName) {
        Activity activity = top();
        List<View> roots = new ArrayList<>();
        if (activity != null) roots.add(activity.getWindow().getDecorView());
        for (PlatformView view : views) roots.add(view.getView());
        for (View root : roots) {
            View found = find(root, idName);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String idName) {
        if ((idName.equals(idName(view)) || idName.equals(view.getTag())) && view.getVisibility() == View.VISIBLE) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), idName);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Creates a registered platform view as the Dart widget would. */
    public PlatformView view(String viewType, Object params) {
        PlatformViewFactory factory = DartExecutor.getInstance().getPlatformViewFactory(viewType);
        if (factory == null) return null;
        PlatformView view = factory.create(top(), views.size(), factory.getCreateArgsCodec() == null ? params
                : factory.getCreateArgsCodec().decodeMessage(params));
        views.add(view);
        settle();
        return view;
    }

    /** Calls a JavaScript interface of the top screen's WebView as the page's script would. */
    public Object js(String name, String method, String arg) throws Exception {
        for (PlatformView platformView : views) {
            Object result = js(platformView.getView(), name, method, arg);
            if (result != NOT_FOUND) return result;
        }
        Object result = top() == null ? NOT_FOUND : js(top().getWindow().getDecorView(), name, method, arg);
        if (result == NOT_FOUND) throw new IllegalStateException("no WebView exposes " + name);
        return result;
    }

    /** Taps a link in a WebView of the top screen (or a platform view): the one whose page holds it, else the first. */
    public void link(String url) {
        List<WebView> webViews = new ArrayList<>();
        for (PlatformView view : views) webViews(view.getView(), webViews);
        if (top() != null) webViews(top().getWindow().getDecorView(), webViews);
        if (webViews.isEmpty()) throw new IllegalStateException("no WebView on screen");
        WebView target = webViews.get(0);
        for (WebView webView : webViews) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
            if (page != null && page.data != null && page.data.contains(url)) {
                target = webView;
                break;
            }
        }
        final Uri uri = Uri.parse(url);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebViewClient client = target.getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(target, request)) target.loadUrl(url);
        settle();
    }

    private static void webViews(View view, List<WebView> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) found.add((WebView) view);
        else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) webViews(group.getChildAt(i), found);
        }
    }

    /** Drags the seek bar with this id name on the top screen to the value and lets go. */
    public boolean seek(String idName, int value) {
        View view = find(idName);
        if (!(view instanceof SeekBar)) return false;
        SeekBar bar = (SeekBar) view;
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        if (listener != null) listener.onStartTrackingTouch(bar);
        // setProgress reports onProgressChanged with fromUser false, while a real drag reports
        // true.
        bar.setProgress(value);
        if (listener != null) listener.onStopTrackingTouch(bar);
        settle();
        return true;
    }

    /** Starts one of the app's activities with these extras, as the launcher or another app would. */
    public Activity open(String className, Map<String, Object> extras) {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), className);
        if (extras != null) for (Map.Entry<String, Object> e : extras.entrySet()) {
            if (e.getValue() instanceof Boolean) intent.putExtra(e.getKey(), (Boolean) e.getValue());
            else if (e.getValue() instanceof Integer) intent.putExtra(e.getKey(), (Integer) e.getValue());
            else intent.putExtra(e.getKey(), String.valueOf(e.getValue()));
        }
        launch(intent, null, -1);
        settle();
        return top();
    }

    private static final Object NOT_FOUND = new Object();

    private Object js(View view, String name, String method, String arg) throws Exception {
        if (view instanceof WebView) {
            Object target = shadowOf((WebView) view).getJavascriptInterface(name);
            if (target != null) {
                // Any public method with this name is called, with no argument or with arg, on the
                // main thread. A device's WebView exposes only @JavascriptInterface methods and
                // calls them on a background thread.
                for (Method m : target.getClass().getMethods()) {
                    if (!m.getName().equals(method)) continue;
                    Object result = m.getParameterCount() == 0 ? m.invoke(target) : m.invoke(target, arg);
                    settle();
                    return result;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Object result = js(group.getChildAt(i), name, method, arg);
                if (result != NOT_FOUND) return result;
            }
        }
        return NOT_FOUND;
    }

    private void print(String line) {
        if (out != null) out.println(line);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Map<String, Object> extras(Intent intent) {
        Map<String, Object> map = new HashMap<>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) for (String key : bundle.keySet()) map.put(key, String.valueOf(bundle.get(key)));
        return map;
    }

    /** Parses a script's JSON value (object, array, string, number, true/false/null) as Dart would send it. */
    public static Object parse(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            Object value = new JSONTokener(text.trim()).nextValue();
            return value == JSONObject.NULL ? null : value;
        } catch (Exception e) {
            return text.trim();
        }
    }

    public static String json(Object value) {
        return String.valueOf(toJson(value));
    }

    private static Object toJson(Object value) {
        if (value == null) return "null";
        if (value instanceof String) return JSONObject.quote((String) value);
        Object wrapped = JSONObject.wrap(value);
        if (wrapped instanceof JSONObject || wrapped instanceof JSONArray) return wrapped.toString();
        return String.valueOf(value);
    }
}
