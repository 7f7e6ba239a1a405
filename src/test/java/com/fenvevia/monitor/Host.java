/*
 * Keeps the activity back stack and the running services as Robolectric controllers and replays
 * what the app asked of the platform. follow() is the core: in rounds it drains the activity and
 * service intents recorded by ShadowApplication, destroys finished activities and self-stopped
 * services, grants the top activity's pending permission request and gives its shown SurfaceViews
 * surfaces, idling the main looper between rounds until a round changes nothing. top, pump,
 * waitFor, click and drag all end in follow, so a test always looks at a settled state. shown and
 * matches find views by their text across the dialog, the top activity and the overlay windows,
 * and screen renders those texts for assertions.
 */
package com.fenvevia.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's host part, shared by the launcher and the tests: starts activities and services
 * the way the platform would, follows what the app itself starts and stops, runs the main looper.
 */
public final class Host {
    /**
     * Ordered oldest first; the last entry is the top activity.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Keyed by class name, one controller per service, so a second start reuses the same running
     * instance.
     */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The toast count at the previous screen() call, so each toast is reported only once.
     */
    int toasts;
    /** The surfaces the window system gave the top activity's shown SurfaceViews (Robolectric gives none). */
    public final Map<SurfaceView, Surface> surfaces = new HashMap<>();

    /** The newest host: what the launcher's call commands reach the screens through. */
    public static Host last;

    public Host() {
        // A static field: the most recently constructed Host replaces any earlier one.
        last = this;
        // the media stand-in: the host's MediaPlayer plays the recordings on disk
        media.MediaFiles.install();
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The activity on top, or null. */
    public Activity top() {
        follow();
        // Runs follow() first, so an activity that has just finished is no longer counted as top.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Starts a component by class name: an activity, a service, or a class with main(String[]). */
    public Object start(String className) throws Exception {
        Class<?> cls = Class.forName(className);
        Intent intent = new Intent().setComponent(new ComponentName(app(), cls));
        Object started;
        // Activities are checked before services; any other class must have a public
        // main(String[]) or getMethod throws.
        if (Activity.class.isAssignableFrom(cls)) started = startActivity(intent);
        else if (Service.class.isAssignableFrom(cls)) started = startService(intent);
        else {
            Method main = cls.getMethod("main", String[].class);
            // main runs on its own thread because it ends in Looper.loop() and never returns.
            Thread t = new Thread(() -> {
                // app_process gives a program's main thread a looper; main ends in Looper.loop()
                Looper.prepare();
                // A failure in main is only printed; the thread ends and the caller still gets it
                // back.
                try { main.invoke(null, (Object) new String[0]); } catch (Exception e) { e.printStackTrace(); }
            }, className);
            // Daemon, so a program still looping cannot keep the test JVM running.
            t.setDaemon(true);
            t.start();
            started = t;
        }
        // Whatever the new component started or posted while coming up is handled before
        // returning.
        pump();
        return started;
    }

    /** The activity the manifest names MAIN/LAUNCHER. */
    public String launcher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // Takes the first match; with no launcher activity, get(0) throws.
        return app().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
    }

    @SuppressWarnings("unchecked")
    Activity startActivity(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through its lifecycle to resumed and visible before it is
        // pushed on the stack.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        activities.add(c);
        return c.get();
    }

    @SuppressWarnings("unchecked")
    Service startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        // Only the first start creates the service; later ones just deliver another start command,
        // as the platform does.
        if (c == null) {
            c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, c);
        }
        // The start id is always 1, whichever start this is.
        c.withIntent(intent).startCommand(0, 1);
        return c.get();
    }

    /** Hands on what the app started, stopped or finished since the last call. */
    public void follow() {
        try {
            ShadowApplication sa = shadowOf(app());
            // At most 20 rounds, so components that keep starting one another cannot loop forever;
            // a round that moves nothing ends it early.
            for (int i = 0; i < 20; i++) {
                boolean moved = false;
                Intent next;
                while ((next = sa.getNextStartedActivity()) != null) {
                    // the permission dialog is the platform's: answerPermissions plays it
                    if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) startActivity(next);
                    moved = true;
                }
                // An intent naming no component is for another package (BydController's android.car probe binds one)
                while ((next = sa.getNextStartedService()) != null) if (next.getComponent() != null) { startService(next); moved = true; }
                // Stops the app requested; destroy returns false for a service that is not
                // running, which then counts as no change.
                while ((next = sa.getNextStoppedService()) != null) { moved |= destroy(next.getComponent().getClassName()); }
                // Iterates over a copy, because destroy removes entries from the map.
                for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
                    if (shadowOf(e.getValue().get()).isStoppedBySelf()) moved |= destroy(e.getKey());
                }
                // Walks from the top down so removing index j does not shift entries still to be
                // visited.
                for (int j = activities.size() - 1; j >= 0; j--) {
                    if (activities.get(j).get().isFinishing()) {
                        // Finished activities are paused, stopped and destroyed in platform order.
                        activities.remove(j).pause().stop().destroy();
                        moved = true;
                    }
                }
                // Only the top activity's request is answered.
                if (!activities.isEmpty()) moved |= answerPermissions(activities.get(activities.size() - 1).get());
                moved |= surfaces();
                if (!moved) break;
                // Lets callbacks posted by this round's changes run before the next round checks
                // again.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped, since follow() is called from methods that declare
            // none.
            throw new RuntimeException(e);
        }
    }

    /** The user allows what the activity asked for. */
    boolean answerPermissions(Activity a) {
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // Only the first requested permission is checked; once it is granted the same request is
        // not answered again in later rounds.
        if (r == null || a.checkSelfPermission(r.requestedPermissions[0]) == PackageManager.PERMISSION_GRANTED) return false;
        shadowOf(app()).grantPermissions(r.requestedPermissions);
        // A zeroed int array reports PERMISSION_GRANTED, which is 0, for every requested
        // permission.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[r.requestedPermissions.length]);
        return true;
    }

    /** Gives each shown SurfaceView of the top activity a surface; takes it back once it is no longer shown. */
    boolean surfaces() {
        List<SurfaceView> shown = new ArrayList<>();
        // Only the top activity's views count; SurfaceViews under other activities lose their
        // surfaces.
        if (!activities.isEmpty()) surfaceViews(activities.get(activities.size() - 1).get().getWindow().getDecorView(), shown);
        boolean moved = false;
        // Destroys before creating, iterating over a copy because surfaceDestroyed removes the
        // key.
        for (SurfaceView v : new ArrayList<>(surfaces.keySet())) if (!shown.contains(v)) { surfaceDestroyed(v); moved = true; }
        for (SurfaceView v : shown) if (!surfaces.containsKey(v)) { surfaceCreated(v); moved = true; }
        return moved;
    }

    static void surfaceViews(View v, List<SurfaceView> out) {
        // An invisible view hides its whole subtree, so a SurfaceView inside a GONE parent counts
        // as not shown.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof SurfaceView) out.add((SurfaceView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surfaceViews(((ViewGroup) v).getChildAt(i), out);
    }

    public void surfaceCreated(SurfaceView v) {
        // A Surface built on a new SurfaceTexture gives the callbacks a real surface object.
        Surface s = new Surface(new SurfaceTexture(false));
        surfaces.put(v, s);
        // Each callback gets a holder whose getSurface returns this same surface.
        for (SurfaceHolder.Callback c : callbacks(v)) c.surfaceCreated(holder(s));
    }

    public void surfaceDestroyed(SurfaceView v) {
        Surface s = surfaces.remove(v);
        // Callbacks see the surface before it is released.
        for (SurfaceHolder.Callback c : callbacks(v)) c.surfaceDestroyed(holder(s));
        s.release();
    }

    static List<SurfaceHolder.Callback> callbacks(SurfaceView v) {
        // Copied so a callback may remove itself while the list is being walked.
        return new ArrayList<>(shadowOf(v).getFakeSurfaceHolder().getCallbacks());
    }

    static SurfaceHolder holder(Surface s) {
        return new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() { return s; }
        };
    }

    boolean destroy(String name) {
        // Returns whether a service was running, which feeds follow's change flag.
        ServiceController<? extends Service> c = services.remove(name);
        if (c != null) c.destroy();
        return c != null;
    }

    /** Runs the main looper, then what the app started meanwhile. */
    public void pump() {
        // Runs pending main-looper work first, then hands on whatever that work started.
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /** Lets time pass: real time for worker threads, the same on the main looper's clock. */
    public void waitFor(long millis) throws InterruptedException {
        // Steps of 100 ms, so the wait rounds up to a whole step: waitFor(150) sleeps 200 ms and
        // waitFor(0) does nothing.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            // The main looper's clock advances by the same step, so delayed posts fire in step
            // with worker threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
        }
    }

    /** Clicks the shown view the name names (see shown). */
    public void click(String text) {
        // shown() throws IllegalArgumentException when no view matches.
        shown(text).performClick();
        pump();
    }

    /**
     * The shown view a name names, on the shown dialog or the top activity, then on the overlay
     * windows, in screen order: its text, or its class's simple name (SeekBar). A view whose text is
     * exactly the name goes before one whose text only starts with it; NAME#N is the Nth of them.
     */
    public View shown(String name) {
        // A numeric suffix after the last # selects the Nth match: "OK#2" gives n 2 and name "OK";
        // a leading # or a non-digit suffix stays part of the name.
        int n = 1, hash = name.lastIndexOf('#');
        if (hash > 0 && name.substring(hash + 1).matches("\\d+")) {
            n = Integer.parseInt(name.substring(hash + 1));
            name = name.substring(0, hash);
        }
        List<View> exact = new ArrayList<>(), starts = new ArrayList<>();
        // A showing dialog replaces the activity as the first window searched; the overlays are
        // searched in either case.
        View main = dialog() != null ? dialog() : top() == null ? null : top().getWindow().getDecorView();
        if (main != null) matches(main, name, exact, starts);
        for (View o : overlays()) matches(o, name, exact, starts);
        // Exact matches from all windows come before any prefix match, so an exact match on an
        // overlay beats a prefix match on the activity.
        exact.addAll(starts);
        if (exact.size() < n) throw new IllegalArgumentException("no view named " + name + (n > 1 ? "#" + n : ""));
        return exact.get(n - 1);
    }

    static void matches(View v, String name, List<View> exact, List<View> starts) {
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        // The class's simple name also counts as an exact match, for example "SeekBar".
        if (name.equals(text) || v.getClass().getSimpleName().equals(name)) exact.add(v);
        else if (text != null && text.startsWith(name)) starts.add(v);
        // Children are searched even under a view that matched, in depth-first order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) matches(((ViewGroup) v).getChildAt(i), name, exact, starts);
    }

    /** The overlay windows (TYPE_APPLICATION_OVERLAY) the app added to the window manager. */
    public List<View> overlays() {
        List<View> out = new ArrayList<>();
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(WindowManager.class));
        for (View v : wm.getViews()) {
            // Views added with any other window type are left out.
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) out.add(v);
        }
        return out;
    }

    /** A finger put on the named view, moved by dx, dy and lifted (0, 0 is a tap); a view out of sight is scrolled to first. */
    public void drag(String text, int dx, int dy) {
        View v = shown(text), root = v.getRootView();
        // Asks the parents to scroll the view into sight before its position is read.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Touches the view's centre in window coordinates, which is why the events go to the root
        // view.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // All events share the same down time; the move and the up come 100 and 200 ms later.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // With a zero offset no move is sent, so the gesture is a plain tap.
        if (dx != 0 || dy != 0) root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        pump();
    }

    /** The shown dialog's window (it takes the clicks over the activity's), or null. */
    static View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts, and only while it is still showing.
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    /**
     * Depth-first, returns the first visible TextView whose text starts with text, or null when
     * none does or v itself is not visible.
     */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The texts on the top activity's screen and the overlay windows, one a line. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        if (a != null) texts(a.getWindow().getDecorView(), sb);
        if (dialog() != null) {
            // The dialog's texts follow the activity's under a marker line.
            sb.append("[Dialog]\n");
            texts(dialog(), sb);
        }
        for (View o : overlays()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) o.getLayoutParams();
            // Each overlay is headed with its window position, so tests can read where it sits.
            sb.append("[overlay at ").append(lp.x).append(',').append(lp.y).append("]\n");
            texts(o, sb);
        }
        // A toast shown since the last screen (the app's status messages)
        if (ShadowToast.shownToastCount() > toasts) sb.append("[Toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        toasts = ShadowToast.shownToastCount();
        return sb.toString();
    }

    void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        // A SurfaceView that has been given a surface is listed with that surface.
        if (surfaces.containsKey(v)) sb.append("[SurfaceView] ").append(surfaces.get(v)).append('\n');
        if (v instanceof SeekBar) sb.append("[SeekBar] ").append(((SeekBar) v).getProgress()).append('/').append(((SeekBar) v).getMax()).append('\n');
        // TextViews with empty text are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append('[').append(v.getClass().getSimpleName()).append("] ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
