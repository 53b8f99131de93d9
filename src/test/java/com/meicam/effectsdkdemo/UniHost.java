/*
 * Acts as the uni-app host for tests and for replaying scripted call lines. The constructor reads
 * package.json's plug-in list, resets each plug-in class's statics, and builds the module with its
 * SDK instance set by reflection. It also builds the component and makes it the Activity's
 * content. call() finds a @UniJSMethod by name, runs it on this thread or a new one as the
 * annotation asks, then pumps Robolectric's main looper until a final payload, a quiet keep-alive
 * payload or an opened screen ends the wait. Every payload and event goes through record(), so log
 * is one ordered history that awaitReplies and the tests read; start() sets startOnly so a call
 * can overlap the next.
 */
package com.meicam.effectsdkdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.meicam.sdk.NvsStreamingContext;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the uni-app host's part under Robolectric: it reads the plug-in's registration
 * (package.json), creates the module and the component in a host Activity, invokes the module's
 * {@link UniJSMethod}s by name as uni-app does, and runs the main looper until a call answers.
 */
public class UniHost {
    /**
     * For each plug-in class, maps every static field to its first-seen value, or to a copy of a
     * final collection's contents; being static itself, it lasts across hosts.
     */
    private static final Map<Class<?>, Map<Field, Object>> INITIAL_STATICS = new HashMap<>();
    public static final String BUNDLE_URL = "file:///android_asset/apps/__UNI__VELTATIX/www/index.html";

    public final Activity activity;
    public final UniModule module;
    public final UniComponent<?> component;
    /** Every payload and event, in the order they arrived. */
    public final List<String> log = new ArrayList<>();
    /** The screen the last call opened for a result; {@link #returnResult} hands its result back. */
    public ShadowActivity.IntentForResult opened;
    private final PrintStream out;
    /**
     * True only inside start(); it makes call() return right after launching the method.
     */
    private boolean startOnly;

    public UniHost(PrintStream out) throws Exception {
        this.out = out;
        // setup() takes the Activity through its lifecycle to resumed, so views can be attached to
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(activity, BUNDLE_URL);
        // The relative path resolves against the working directory, so the tests must run from the
        // folder that holds package.json.
        JSONObject registration = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8));
        JSONArray plugins = registration.getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins");
        // Each host is a fresh app start: the SDK and the plug-in's static state begin anew.
        NvsStreamingContext.close();
        UniModule createdModule = null;
        UniComponent<?> createdComponent = null;
        for (int i = 0; i < plugins.size(); i++) {
            JSONObject plugin = plugins.getJSONObject(i);
            Class<?> pluginClass = Class.forName(plugin.getString("class"));
            // Statics are reset before the instance is constructed, so constructors see the
            // starting state rather than what an earlier test left.
            restoreStatics(pluginClass);
            if ("module".equals(plugin.getString("type"))) {
                createdModule = (UniModule) pluginClass.getConstructor().newInstance();
                // The SDK instance is placed into UniModule's private mUniSDKInstance field, since
                // the module is built with its no-argument constructor.
                Field instanceField = UniModule.class.getDeclaredField("mUniSDKInstance");
                instanceField.setAccessible(true);
                instanceField.set(createdModule, instance);
            } else if ("component".equals(plugin.getString("type"))) {
                createdComponent = (UniComponent<?>) pluginClass
                        .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                        .newInstance(instance, new AbsVContainer(), new AbsComponentData());
                // Events go straight into the log; with circular-reference detection off, fastjson
                // writes repeated objects in full instead of as $ref links, so tests can read the
                // detail directly.
                createdComponent.setEventListener((type, params) -> record("event " + type + " " + JSON.toJSONString(params, SerializerFeature.DisableCircularReferenceDetect)));
                // The host view becomes the Activity's content, attaching it to a window so
                // touches dispatched to it take effect.
                activity.setContentView(createdComponent.getHostView());
            }
        }
        // If package.json lists no module or no component, the matching field stays null.
        module = createdModule;
        component = createdComponent;
    }

    /**
     * The plug-in keeps its state in static fields, which outlive a test in Robolectric's shared
     * class loader: the first host records their starting values and every later one puts them back.
     */
    @SuppressWarnings("unchecked")
    private static void restoreStatics(Class<?> pluginClass) throws Exception {
        // The first host seen for a class records the values; every later host writes them back.
        Map<Field, Object> initial = INITIAL_STATICS.get(pluginClass);
        boolean first = initial == null;
        if (first) {
            initial = new HashMap<>();
            INITIAL_STATICS.put(pluginClass, initial);
        }
        for (Field field : pluginClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            if (Modifier.isFinal(field.getModifiers())) {
                // A final collection keeps its object and gets its first contents back: a cache
                // empties, a constant table (CAPTURE_COLOR_FX_TAG_KEYS) stays whole.
                Object value = field.get(null);
                // A final field that is neither a Collection nor a Map is left untouched.
                if (value instanceof Collection) {
                    if (first) {
                        // The snapshot is a copy, so the clear() below on the live collection does
                        // not empty it as well.
                        initial.put(field, new ArrayList<>((Collection<?>) value));
                    }
                    ((Collection<?>) value).clear();
                    ((Collection<Object>) value).addAll((Collection<?>) initial.get(field));
                } else if (value instanceof Map) {
                    if (first) {
                        initial.put(field, new HashMap<>((Map<?, ?>) value));
                    }
                    ((Map<?, ?>) value).clear();
                    ((Map<Object, Object>) value).putAll((Map<?, ?>) initial.get(field));
                }
            } else if (first) {
                // A non-final static is stored by reference and later put back as that same
                // reference, not a copy.
                initial.put(field, field.get(null));
            } else {
                field.set(null, initial.get(field));
            }
        }
    }

    /**
     * Runs one line of a calls file: the method's name, then its JSON options. The name "touch"
     * is no JS call: it touches the component's host view (options action, x, y).
     */
    public JSONObject run(String line) throws Exception {
        // A line with no space is a bare name called with empty options; for example, 'touch
        // {"action":0,"x":5,"y":6}' presses down at (5, 6).
        String trimmed = line.trim();
        int space = trimmed.indexOf(' ');
        String name = space < 0 ? trimmed : trimmed.substring(0, space);
        JSONObject options = space < 0 ? new JSONObject() : JSON.parseObject(trimmed.substring(space + 1));
        if ("touch".equals(name)) {
            touch(options.getIntValue("action"), options.getFloatValue("x"), options.getFloatValue("y"));
            // A touch has no callback to answer, so null is returned.
            return null;
        }
        return call(name, options);
    }

    /** A finger on the component's host view at (x, y); action is a MotionEvent action. */
    public void touch(int action, float x, float y) {
        // Down time and event time are both now and the meta state is 0, which makes this a
        // single-finger event.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        component.getHostView().dispatchTouchEvent(event);
        // The event goes back to the pool after dispatch, then the looper runs so whatever the
        // view posted is logged.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Invokes the module's method and answers its final payload. A call that only keeps its
     * callback alive (progress, a recording that goes on) answers its last keep-alive payload once
     * two seconds of looper time have passed without a final one. A call that opens a screen for
     * a result answers null at once (see {@link #opened}).
     */
    public JSONObject call(String name, JSONObject options) throws Exception {
        Method method = null;
        // getMethods sees only public methods, inherited ones included; if several carry the name
        // and the annotation, the last one found is used.
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(name) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("No @UniJSMethod " + name);
        }
        // answer[0] holds the first final payload and answer[1] the latest keep-alive one; the
        // array is also the lock, since the callback may fire on the worker thread.
        final Object[] answer = new Object[2];
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                record(name + " -> " + JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect));
                synchronized (answer) {
                    // Only the first final payload becomes the answer; later ones still reach the
                    // log.
                    if (answer[0] == null) {
                        answer[0] = data;
                    }
                }
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                record(name + " ~> " + JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect));
                synchronized (answer) {
                    answer[1] = data;
                }
            }
        };
        final Method target = method;
        final Throwable[] failure = new Throwable[1];
        // Whatever the method throws arrives wrapped in InvocationTargetException and is kept here
        // for the waiting loop to rethrow.
        Runnable invocation = () -> {
            try {
                target.invoke(module, options, callback);
            } catch (Throwable error) {
                failure[0] = error;
            }
        };
        // uiThread methods run here on the test's main thread; the others run on a new named
        // thread while this one pumps the looper.
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            invocation.run();
        } else {
            new Thread(invocation, "uni-js-" + name).start();
        }
        // In start() mode the payloads reach the log only when the looper is run later.
        if (startOnly) {
            return null;
        }
        // Counted in looper time: 10 ms per pass once a keep-alive payload exists. After 200 such
        // passes, two seconds with no final payload, the latest keep-alive payload is the answer.
        long keepAliveWaitMs = 0;
        // A wall-clock limit of 30 s bounds calls that never answer; a recorded failure ends the
        // loop early.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline && failure[0] == null) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (answer) {
                if (answer[0] != null) {
                    return (JSONObject) answer[0];
                }
                if (answer[1] != null && keepAliveWaitMs >= 2_000) {
                    return (JSONObject) answer[1];
                }
            }
            // A call that opened a screen for a result answers once that result comes back.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                opened = started;
                // The log line names the started Activity's short class name and its extras, so
                // scripts can see what was opened.
                record(name + " opened " + started.intent.getComponent().getShortClassName() + " " + started.intent.getExtras());
                return null;
            }
            // The short real sleep gives a worker thread time to post before the looper clock
            // moves on by 10 ms.
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (answer[1] != null) {
                keepAliveWaitMs += 10;
            }
        }
        if (failure[0] != null) {
            throw new IllegalStateException(name + " threw", failure[0]);
        }
        throw new IllegalStateException(name + " did not answer");
    }

    /** Hands the opened screen's result to the module, as the uni-app host does with its Activity's results. */
    public void returnResult(Activity screen) {
        // Needs an earlier call that set opened; its request code is what tells the module which
        // request this result belongs to.
        module.onActivityResult(opened.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Invokes the module's method without running the looper, so that the next call comes while
     * this one goes on; its payloads reach the log as the looper runs.
     */
    public void start(String name, JSONObject options) throws Exception {
        // Reset in finally, so an exception thrown by call() cannot leave later calls in
        // start-only mode.
        startOnly = true;
        try {
            call(name, options);
        } finally {
            startOnly = false;
        }
    }

    /** Runs the main looper until the named call has answered the given number of times, and answers the last payload. */
    public JSONObject awaitReplies(String name, int count) throws InterruptedException {
        // Each pass scans the whole log for final ("->") payloads of this name, so replies from
        // earlier calls with the same name count too. A count of 1 means the first one ever
        // logged.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            idleFor(10);
            List<String> replies = new ArrayList<>();
            synchronized (log) {
                for (String line : log) {
                    if (line.startsWith(name + " -> ")) {
                        // name.length() + 4 skips the name and " -> ", leaving the JSON.
                        replies.add(line.substring(name.length() + 4));
                    }
                }
            }
            if (replies.size() >= count) {
                return JSON.parseObject(replies.get(count - 1));
            }
            Thread.sleep(2);
        }
        throw new IllegalStateException(name + " did not answer " + count + " times");
    }

    /** Runs the main looper for the given looper time, so late callbacks and events arrive. */
    public void idleFor(long millis) {
        // Advances the looper's clock by the given time and runs whatever became due, without any
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void record(String line) {
        // Synchronized because worker-thread callbacks record alongside the main thread; the echo
        // to out happens outside the lock.
        synchronized (log) {
            log.add(line);
        }
        if (out != null) {
            out.println(line);
        }
    }
}
