package fi.dormeza.vowifi.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The host's part of running the app under Robolectric, as the phone's activity manager and its
 * user would do it: starts the launcher that the manifest names, lets the app's time run, starts
 * each activity the app asks for (with singleTop / CLEAR_TOP delivering onNewIntent to a running
 * instance, NEW_TASK with CLEAR_TASK starting its task anew), returns results to the activity that
 * asked for them, and answers permission requests with grant. Intents for other apps are only
 * recorded.
 */
public final class AppHost {
    /** One running activity of the app. */
    public static final class Screen {
        public final Intent intent;
        public final ActivityController<? extends Activity> controller;
        public final Activity activity;
        final Screen caller;
        final int requestCode;
        final String task;
        boolean paused;
        boolean stopped;

        Screen(Intent intent, int requestCode, ActivityController<? extends Activity> controller, Screen caller,
               String task) {
            this.intent = intent;
            this.requestCode = requestCode;
            this.task = task;
            this.controller = controller;
            this.activity = controller.get();
            this.caller = caller;
        }
    }

    private static final long STEP_MS = 50;

    private final List<Screen> stack = new ArrayList<>();
    private final List<Intent> external = new ArrayList<>();
    private final Map<Object, Boolean> answered = new IdentityHashMap<>();
    private Activity anyActivity; // Robolectric's record of started activities is reached through one
    private Bitmap frame;
    private File screenshotDir;
    private boolean print;
    private int shots;

    /**
     * The display shows a frame each 15 ms of the app's clock, as a phone's does (Robolectric would
     * otherwise run the frames one after another without end while a screen keeps asking for them).
     */
    public AppHost() {
        ShadowChoreographer.setPaused(true);
    }

    /** Prints each new screen's name and texts and saves its picture in dir (null: no pictures). */
    public AppHost report(boolean print, File screenshotDir) {
        this.print = print;
        this.screenshotDir = screenshotDir;
        return this;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity of the manifest whose class name ends with the given name. */
    public AppHost launch(String launcher) {
        startProviders();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        for (ResolveInfo info : app().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + launcher)) {
                Intent intent = new Intent(main).setPackage(null)
                        .setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                open(intent, -1);
                follow();
                return this;
            }
        }
        throw new IllegalArgumentException("no launcher " + launcher + " in the manifest");
    }

    /**
     * Another app's intent (a share, a view): the phone starts what it resolves to among the
     * activities of the app's manifest, in a new task.
     */
    public AppHost start(Intent intent) {
        startProviders();
        open(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        return follow();
    }

    /** Creates the app's content providers, as the phone does when it starts the app's process. */
    private static void startProviders() {
        try {
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                app().getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app run for the given time of its clock, following what it starts. */
    public AppHost run(long ms) {
        for (long t = 0; t < ms; t += STEP_MS) {
            follow();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            draw();
            try {
                Thread.sleep(2); // engine threads run on real time
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        follow();
        return this;
    }

    /** The time of one frame passes, and the display draws it. */
    private void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        draw();
    }

    /** The display draws the top window; scrolling and its animations advance as it draws. */
    private void draw() {
        View view = top() == null ? null : top().getWindow().getDecorView();
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0 || !view.isDirty()) {
            return;
        }
        if (frame == null || frame.getWidth() != view.getWidth() || frame.getHeight() != view.getHeight()) {
            frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        }
        view.draw(new Canvas(frame));
    }

    /**
     * Lets the app run until done holds, for work the app's background threads do in real time
     * (copies, lookups); fails after 20 s of real time.
     */
    public AppHost runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still waiting; shown: " + visibleTexts());
            }
            run(STEP_MS);
        }
        return this;
    }

    /** The activity on top, or null. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** The running activity of that class, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> cls) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (cls.isInstance(stack.get(i).activity)) {
                return (T) stack.get(i).activity;
            }
        }
        return null;
    }

    public List<Screen> screens() {
        return Collections.unmodifiableList(stack);
    }

    /** Intents the app sent to other apps (dialer, settings, pickers), oldest first. */
    public List<Intent> externalIntents() {
        return external;
    }

    /** Delivers a result to the activity on top as if an outside activity it started returned it. */
    public AppHost deliverResult(Intent started, int resultCode, Intent data) {
        shadowOf(top()).receiveResult(started, resultCode, data);
        return follow();
    }

    /**
     * Clicks the shown view (in a popup menu first, then in a dialog, then on the top screen) with
     * that text or description, as a tap does: a view that takes no clicks passes the tap to the
     * clickable view around it, or to the row of the list it is in.
     */
    public AppHost click(String text) {
        View view = findView(text);
        if (view == null) {
            throw new AssertionError("nothing shown with text '" + text + "'; shown: " + visibleTexts());
        }
        // A tap on the text of a list row goes to the row: the list reports the item's click.
        for (View row = view; !row.isClickable() && row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return run(STEP_MS);
            }
        }
        // A tap on a label that takes no clicks goes to the nearest clickable view that holds it.
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        (target.isClickable() ? target : view).performClick();
        return run(STEP_MS);
    }

    /** Long-presses the shown view with that text, as a long touch does: the innermost view that
     * takes long clicks gets it, or inside a list whose row takes none, the list (its context menu). */
    public AppHost longClick(String text) {
        View view = findView(text);
        if (view == null) {
            throw new AssertionError("nothing shown with text '" + text + "'; shown: " + visibleTexts());
        }
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.isLongClickable()) {
                v.performLongClick();
                return run(STEP_MS);
            }
            if (v.getParent() instanceof AdapterView) {
                ((AdapterView<?>) v.getParent()).showContextMenuForChild(v);
                return run(STEP_MS);
            }
        }
        view.performLongClick();
        return run(STEP_MS);
    }

    /** The user presses Back on the top screen. */
    public AppHost back() {
        top().onBackPressed();
        return run(STEP_MS);
    }

    /** Picks the item with that title from the top screen's toolbar menu (its overflow). */
    public AppHost menu(String title) {
        MenuItem item = menuItem(title);
        if (item == null || !item.isVisible() || !item.isEnabled()) {
            throw new AssertionError("no enabled menu item '" + title + "'");
        }
        toolbar(top().getWindow().getDecorView()).getMenu().performIdentifierAction(item.getItemId(), 0);
        return run(STEP_MS);
    }

    /** The item with that title in the top screen's toolbar menu, or null. */
    public MenuItem menuItem(String title) {
        follow();
        Toolbar toolbar = top() == null ? null : toolbar(top().getWindow().getDecorView());
        Menu menu = toolbar == null ? null : toolbar.getMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar found = toolbar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view on screen with that text or content description, or null. */
    public View findView(String text) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : dialogs(top())) {
            roots.add(0, dialog.getWindow().getDecorView());
        }
        WindowManager windows = app().getSystemService(WindowManager.class);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (window.getClass().getName().startsWith(PopupWindow.class.getName())) {
                roots.add(0, window); // a popup menu
            }
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        for (View root : roots) {
            View found = findView(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The view showing the text on the top screen, scrolled into view first as the user would (a
     * list row by row); fails if nothing shows it.
     */
    public View scrollTo(String text) {
        View window = top().getWindow().getDecorView();
        View hidden = find(window, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        for (int i = 0; hidden != null && findView(text) == null && i < 10; i++) { // a re-layout may undo a scroll
            hidden.requestRectangleOnScreen(new Rect(0, 0, hidden.getWidth(), hidden.getHeight()), true);
            run(200);
        }
        AbsListView list = (AbsListView) find(window, v -> v instanceof AbsListView);
        for (int i = 0; findView(text) == null && list != null && i < list.getCount(); i++) {
            list.setSelection(i);
            run(STEP_MS);
        }
        View view = findView(text);
        if (view == null) {
            throw new AssertionError("nothing shown with text '" + text + "'; shown: " + visibleTexts());
        }
        return view;
    }

    private static View find(View view, Predicate<View> what) {
        if (what.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), what);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findView(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || text.contentEquals(String.valueOf(view.getContentDescription())))
                && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts shown on the top screen and in its shown dialogs. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), texts);
        }
        for (Dialog dialog : dialogs(top())) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The dialogs shown over the activity's window, oldest first. */
    public static List<Dialog> dialogs(Activity activity) {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // a context menu's dialog has the application's context, on the activity's window
            boolean onWindow = activity != null && dialog.getWindow().getAttributes().token != null
                    && dialog.getWindow().getAttributes().token == activity.getWindow().getDecorView().getWindowToken();
            if (dialog.isShowing() && (context == activity || onWindow) && activity != null) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Starts what the app asked for, closes finished screens and answers permission requests. */
    public AppHost follow() {
        boolean changed = true;
        while (changed) {
            changed = false;
            // Robolectric hands out the most recent start first; the phone starts them in order.
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            ShadowActivity.IntentForResult next;
            if (anyActivity == null) {
                anyActivity = Robolectric.buildActivity(Activity.class).get();
            }
            while ((next = shadowOf(anyActivity).getNextStartedActivityForResult()) != null) {
                shadowOf(app()).getNextStartedActivity();
                started.add(0, next);
            }
            for (ShadowActivity.IntentForResult start : started) {
                open(start.intent, start.requestCode);
                changed = true;
            }
            for (Screen screen : new ArrayList<>(stack)) {
                if (screen.activity.isFinishing() || screen.activity.isDestroyed()) {
                    close(screen);
                    changed = true;
                }
            }
            for (Screen screen : new ArrayList<>(stack)) {
                ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
                if (request != null && !answered.containsKey(request)) {
                    answered.put(request, true);
                    shadowOf(app()).grantPermissions(request.requestedPermissions);
                    // returned as the system's permission dialog returns it (all granted)
                    Intent data = new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                                    new int[request.requestedPermissions.length]);
                    shadowOf(screen.activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                            request.requestCode, Activity.RESULT_OK, data);
                    changed = true;
                }
            }
            changed |= uncover(top() == null ? null : stack.get(stack.size() - 1));
            if (changed) {
                frame();
            }
        }
        return this;
    }

    private void open(Intent intent, int requestCode) {
        PackageManager pm = app().getPackageManager();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = pm.resolveActivity(intent, 0);
            component = info == null ? null
                    : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // the system's permission dialog: answered in follow()
        }
        if (component == null || !component.getPackageName().equals(app().getPackageName())) {
            external.add(intent);
            if (print) {
                System.out.println("-> to another app: " + intent);
            }
            return;
        }
        ActivityInfo info;
        Class<? extends Activity> cls;
        try {
            info = pm.getActivityInfo(component, 0);
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException("not in the manifest or the build: " + component, e);
        }
        int flags = intent.getFlags();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        Screen caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // A new task goes to the task of the activity's affinity; otherwise the caller's task.
        String task = caller == null || (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                ? (info.taskAffinity != null ? info.taskAffinity : info.packageName) : caller.task;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            // the task is cleared first: its activities finish and the new one starts it again
            for (Screen screen : new ArrayList<>(stack)) {
                if (screen.task.equals(task)) {
                    screen.activity.finish();
                    close(screen);
                }
            }
            caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }
        Screen running = null;
        Screen taskTop = null;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (screen.task.equals(task) && !screen.activity.isFinishing()) {
                taskTop = taskTop == null ? screen : taskTop;
                if (screen.activity.getClass() == cls) {
                    running = screen;
                    break;
                }
            }
        }
        if (running != null && (clearTop || (singleTop && running == taskTop))) {
            for (int i = stack.size() - 1; stack.get(i) != running; i--) {
                if (stack.get(i).task.equals(task)) {
                    stack.get(i).activity.finish();
                    close(stack.get(i));
                }
            }
            toFront(task);
            if (caller != null && caller != running) {
                cover(caller, true);
            }
            boolean hidden = running.stopped;
            cover(running, false); // a resumed activity is paused to get its new intent, then resumed
            running.controller.newIntent(intent);
            if (!uncover(running)) {
                frame();
            }
            if (!hidden) {
                show(running, " (new intent)"); // uncover() has shown a hidden one
            }
            return;
        }
        if (caller != null) {
            cover(caller, false);
        }
        Screen screen = new Screen(intent, requestCode, Robolectric.buildActivity(cls, intent), caller, task);
        anyActivity = screen.activity;
        screen.controller.create();
        if (screen.activity.isFinishing()) {
            screen.paused = screen.stopped = true; // finished in onCreate: never started nor shown
            close(screen);
            return;
        }
        toFront(task);
        stack.add(screen);
        screen.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        frame();
        if (caller != null) {
            cover(caller, true);
        }
        show(screen, "");
    }

    /** Moves the screens of the task, in their order, above all others. */
    private void toFront(String task) {
        List<Screen> moved = new ArrayList<>();
        for (Screen screen : stack) {
            if (screen.task.equals(task)) {
                moved.add(screen);
            }
        }
        stack.removeAll(moved);
        stack.addAll(moved);
    }

    /** A screen leaves the foreground: paused, and stopped once another one covers it. */
    private static void cover(Screen screen, boolean stop) {
        if (screen.activity.isDestroyed()) {
            return;
        }
        if (!screen.paused) {
            screen.controller.pause();
            screen.paused = true;
        }
        if (stop && !screen.stopped) {
            screen.controller.stop();
            screen.stopped = true;
        }
    }

    /** The screen on top comes back to the foreground; returns whether it had to. */
    private boolean uncover(Screen screen) {
        if (screen == null || !screen.paused || screen.activity.isFinishing()) {
            return false;
        }
        boolean wasStopped = screen.stopped;
        if (screen.stopped) {
            screen.controller.restart();
            screen.stopped = false;
        }
        screen.controller.resume();
        screen.paused = false;
        frame();
        if (wasStopped) {
            show(screen, "");
        }
        return true;
    }

    private void close(Screen screen) {
        stack.remove(screen);
        if (!screen.activity.isDestroyed()) {
            cover(screen, true);
            screen.controller.destroy();
        }
        if (screen.requestCode >= 0 && screen.caller != null && stack.contains(screen.caller)) {
            ShadowActivity finished = shadowOf(screen.activity);
            shadowOf(screen.caller.activity).receiveResult(screen.intent, finished.getResultCode(),
                    finished.getResultIntent());
        }
    }

    private void show(Screen screen, String note) {
        if (!print || screen.activity.isFinishing()) {
            return;
        }
        System.out.println("== " + screen.activity.getClass().getSimpleName() + note);
        for (String text : visibleTexts()) {
            System.out.println("   " + text.replace('\n', ' '));
        }
        if (screenshotDir != null) {
            File file = new File(screenshotDir, String.format("%02d-%s.png", ++shots,
                    screen.activity.getClass().getSimpleName()));
            save(screen.activity, file);
            System.out.println("   (picture: " + file + ")");
        }
    }

    /** Saves a picture of the activity's window, with its shown dialogs drawn over it, as PNG. */
    public static void save(Activity activity, File file) {
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        for (Dialog dialog : dialogs(activity)) {
            View window = dialog.getWindow().getDecorView();
            if (window.getWidth() > 0) {
                canvas.drawColor(0x80000000);
                canvas.save();
                canvas.translate((view.getWidth() - window.getWidth()) / 2f,
                        (view.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
