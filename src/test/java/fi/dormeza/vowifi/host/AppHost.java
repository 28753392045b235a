package fi.dormeza.vowifi.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric, as the phone's activity manager and its
 * user would do it: starts the launcher that the manifest names, lets the app's time run, starts
 * each activity the app asks for (with singleTop / CLEAR_TOP delivering onNewIntent to a running
 * instance), returns results to the activity that asked for them, and answers permission requests
 * with grant. Intents for other apps are only recorded.
 */
public final class AppHost {
    /** One running activity of the app. */
    public static final class Screen {
        public final Intent intent;
        public final ActivityController<? extends Activity> controller;
        public final Activity activity;
        final Screen caller;

        Screen(Intent intent, ActivityController<? extends Activity> controller, Screen caller) {
            this.intent = intent;
            this.controller = controller;
            this.activity = controller.get();
            this.caller = caller;
        }
    }

    private static final long STEP_MS = 50;

    private final List<Screen> stack = new ArrayList<>();
    private final List<Intent> external = new ArrayList<>();
    private final Map<Object, Boolean> answered = new IdentityHashMap<>();
    private File screenshotDir;
    private boolean print;
    private int shots;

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
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        for (ResolveInfo info : app().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.endsWith("." + launcher)) {
                Intent intent = new Intent(main).setPackage(null)
                        .setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                open(intent);
                follow();
                return this;
            }
        }
        throw new IllegalArgumentException("no launcher " + launcher + " in the manifest");
    }

    /** Lets the app run for the given time of its clock, following what it starts. */
    public AppHost run(long ms) {
        for (long t = 0; t < ms; t += STEP_MS) {
            follow();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            try {
                Thread.sleep(2); // engine threads run on real time
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        follow();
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

    /** Clicks the shown view (in a popup or dialog first, then on the top screen) with that text or description. */
    public AppHost click(String text) {
        View view = findView(text);
        if (view == null) {
            throw new AssertionError("nothing shown with text '" + text + "'; shown: " + visibleTexts());
        }
        tap(view, false);
        return run(STEP_MS);
    }

    /** Long-presses the shown view (in a dialog first, then on the top screen) with that text. */
    public AppHost longClick(String text) {
        View view = findView(text);
        if (view == null) {
            throw new AssertionError("nothing shown with text '" + text + "'; shown: " + visibleTexts());
        }
        tap(view, true);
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

    /**
     * A touch on the view reaches the innermost (long-)clickable view that holds it, or, inside a
     * list whose row is not clickable itself, the list's item click or long press.
     */
    private static void tap(View view, boolean longPress) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (longPress ? v.isLongClickable() : v.isClickable()) {
                if (longPress) {
                    v.performLongClick();
                } else {
                    v.performClick();
                }
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                if (longPress) {
                    list.showContextMenuForChild(v);
                } else {
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                return;
            }
        }
        view.performClick();
    }

    /** The shown view with that text or content description, or null. */
    public View findView(String text) {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        Collections.reverse(roots);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            roots.add(0, popup.getContentView());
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

    private static View findView(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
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

    /** The texts shown on the top screen, in its shown dialogs and in a shown popup menu. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), texts);
        }
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            collect(popup.getContentView(), texts);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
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
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                open(intent);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen screen = stack.get(i);
                if (screen.activity.isFinishing() || screen.activity.isDestroyed()) {
                    close(screen);
                    changed = true;
                    break;
                }
            }
            for (Screen screen : new ArrayList<>(stack)) {
                ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
                if (request != null && !answered.containsKey(request)) {
                    answered.put(request, true);
                    shadowOf(app()).grantPermissions(request.requestedPermissions);
                    int[] results = new int[request.requestedPermissions.length];
                    screen.activity.onRequestPermissionsResult(request.requestCode,
                            request.requestedPermissions, results);
                    changed = true;
                }
            }
            if (changed) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return this;
    }

    private void open(Intent intent) {
        PackageManager pm = app().getPackageManager();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = pm.resolveActivity(intent, 0);
            component = info == null ? null
                    : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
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
        Screen running = null;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).activity.getClass() == cls && !stack.get(i).activity.isFinishing()) {
                running = stack.get(i);
                break;
            }
        }
        if (running != null && (clearTop || (singleTop && running.activity == top()))) {
            for (int i = stack.size() - 1; stack.get(i) != running; i--) {
                stack.get(i).activity.finish();
                close(stack.get(i));
            }
            running.controller.newIntent(intent);
            if (print) {
                System.out.println("== " + cls.getSimpleName() + " (new intent)");
            }
            return;
        }
        Screen caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (caller != null && !caller.activity.isFinishing()) {
            caller.controller.pause();
        }
        Screen screen = new Screen(intent, Robolectric.buildActivity(cls, intent), caller);
        stack.add(screen);
        screen.controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        if (caller != null && !caller.activity.isFinishing() && !caller.activity.isDestroyed()) {
            caller.controller.stop();
        }
        show(screen);
    }

    private void close(Screen screen) {
        boolean wasTop = screen.activity == top();
        stack.remove(screen);
        if (!screen.activity.isDestroyed()) {
            screen.controller.pause().stop().destroy();
        }
        if (screen.caller != null && stack.contains(screen.caller)) {
            ShadowActivity finished = shadowOf(screen.activity);
            try {
                shadowOf(screen.caller.activity).receiveResult(screen.intent, finished.getResultCode(),
                        finished.getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without a request code: nothing to return
            }
        }
        if (wasTop && !stack.isEmpty()) {
            Screen below = stack.get(stack.size() - 1);
            if (!below.activity.isFinishing()) {
                below.controller.restart().resume();
                show(below);
            }
        }
    }

    private void show(Screen screen) {
        if (!print || screen.activity.isFinishing()) {
            return;
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen.activity.getClass().getSimpleName());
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
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View window = dialog.getWindow().getDecorView();
            if (dialog.isShowing() && window.getWidth() > 0) {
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
