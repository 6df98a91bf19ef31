package com.selvonix.ace8android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvonix.ace8android.fragment.section.NavigationContent;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app (MainActivity) under Robolectric and takes commands on standard input, one a
 * line, to use it:
 * <pre>
 * tap ID|TEXT        click the view with that id name or visible text (ID/ID: a view inside another)
 * type ID TEXT       type the text into the field with that id name (or "hint") and press Done
 * drawer TITLE       pick a navigation drawer item
 * menu TITLE         pick an options menu item
 * back               press back
 * wait SECONDS       let SECONDS of real time pass while the main looper runs
 * screen             print the visible screen
 * shot FILE.png      save a screenshot
 * app PACKAGE ACTION an app that handles ACTION is installed (e.g. a barcode scanner)
 * result CODE [KEY=VALUE ...]  the activity started last for a result ends with CODE (OK, CANCELED
 *                    or a number) and these string extras
 * longpress LAT LNG  a long press on the open map
 * grant PERMISSION.. the user grants these permissions
 * bluetooth NAME MAC ADDRESS  a paired Bluetooth device whose line goes to the stand-in device at
 *                    ADDRESS
 * ble NAME MAC ADDRESS  a Bluetooth LE device in range whose line goes to the stand-in device at ADDRESS
 * usb ADDRESS       the USB box is plugged in; its line goes to the stand-in device at ADDRESS
 * usb allow|deny    the user answers Android's prompt for the USB permission
 * quit
 * </pre>
 * Another activity of the app that it starts opens over MainActivity until back closes it and
 * MainActivity gets its result. Google Play services are the stand-in {@link PlayServicesStandIn}.
 */
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.out.println("FAILED: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h1400dp-mdpi", shadows = {PlayServicesStandIn.Availability.class,
            PlayServicesStandIn.SignIn.class, PlayServicesStandIn.SignedInAccount.class,
            PlayServicesStandIn.Credential.class, PlayServicesStandIn.MapFragment.class, PlayServicesStandIn.Map.class,
            PlayServicesStandIn.Camera.class, BluetoothStandIn.class, UsbStandIn.class,
            UsbStandIn.Connection.class})
    public static class Session {

        private Intent lastStarted;
        /** The app's other activity that is open over MainActivity, and the intent that opened it. */
        private ActivityController<? extends Activity> over;
        private Intent overIntent;

        @Test
        public void run() throws Exception {
            PlayServicesStandIn.reset();
            AppHost.start();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            printScreen();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                if (line.equals("quit")) {
                    break;
                }
                try {
                    execute(line);
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
                // Lets animations (the drawer's, a dialog's) run to their end.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                reportStarted();
            }
        }

        private void execute(String line) throws Exception {
            String[] parts = line.split("\\s+", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "tap":
                    click(find(argument));
                    break;
                case "type": {
                    // A key of several words (a field's hint) is quoted.
                    String[] field = argument.startsWith("\"")
                            ? argument.substring(1).split("\"\\s*", 2) : argument.split("\\s+", 2);
                    TextView textView = (TextView) find(field[0]);
                    textView.requestFocus();
                    textView.setText(field.length > 1 ? field[1] : "");
                    textView.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    break;
                }
                case "drawer":
                    selectDrawerItem(argument);
                    break;
                case "menu":
                    selectMenuItem(argument);
                    break;
                case "back":
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    } else if (over != null) {
                        over.get().onBackPressed();
                        if (over.get().isFinishing()) {
                            shadowOf(activity()).receiveResult(overIntent, shadowOf(over.get()).getResultCode(),
                                    shadowOf(over.get()).getResultIntent());
                            over.pause().stop().destroy();
                            over = null;
                        }
                    } else {
                        activity().onBackPressed();
                    }
                    break;
                case "wait":
                    long end = System.currentTimeMillis() + (long) (Double.parseDouble(argument) * 1000);
                    while (System.currentTimeMillis() < end) {
                        Thread.sleep(100);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    }
                    break;
                case "screen":
                    printScreen();
                    break;
                case "shot":
                    View root = roots().get(roots().size() - 1);
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                            Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(bitmap));
                    try (FileOutputStream out = new FileOutputStream(argument)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("saved " + argument);
                    break;
                case "app": {
                    String[] app = argument.split("\\s+");
                    AppHost.installApp(app[0], app[1]);
                    break;
                }
                case "result": {
                    String[] words = argument.split("\\s+");
                    Intent data = new Intent();
                    for (int i = 1; i < words.length; i++) {
                        String[] extra = words[i].split("=", 2);
                        data.putExtra(extra[0], extra[1]);
                    }
                    int code = words[0].equals("OK") ? Activity.RESULT_OK
                            : words[0].equals("CANCELED") ? Activity.RESULT_CANCELED : Integer.parseInt(words[0]);
                    shadowOf(activity()).receiveResult(lastStarted, code, data);
                    break;
                }
                case "grant":
                    shadowOf(activity().getApplication()).grantPermissions(argument.split("\\s+"));
                    break;
                case "bluetooth": {
                    String[] device = argument.split("\\s+");
                    BluetoothStandIn.pair(device[0], device[1], device[2]);
                    break;
                }
                case "usb":
                    if (argument.equals("allow") || argument.equals("deny")) {
                        UsbStandIn.answerPermission(argument.equals("allow"));
                    } else {
                        UsbStandIn.plugIn(argument);
                    }
                    break;
                case "ble": {
                    String[] device = argument.split("\\s+");
                    BluetoothStandIn.inRangeLe(device[0], device[1], device[2]);
                    break;
                }
                case "longpress": {
                    String[] point = argument.split("\\s+");
                    PlayServicesStandIn.longPress(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
                    break;
                }
                default:
                    System.out.println("unknown command: " + parts[0]);
            }
        }

        /** What the app handed to Android: activities it started (a chooser's intent), and toasts. */
        private void reportStarted() throws ClassNotFoundException {
            Intent started;
            while ((started = shadowOf(activity()).getNextStartedActivity()) != null) {
                lastStarted = started;
                if (started.getComponent() != null
                        && started.getComponent().getClassName().startsWith(MainActivity.class.getPackage().getName() + ".")
                        && !started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    overIntent = started;
                    over = Robolectric.buildActivity(
                            Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                }
                Intent intent = Intent.ACTION_CHOOSER.equals(started.getAction())
                        ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
                System.out.println("started: " + (intent.getComponent() != null ? intent.getComponent().getClassName()
                        : intent.getAction() + " " + intent.getData() + " " + intent.getType()));
            }
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null) {
                System.out.println("toast: " + toast);
                ShadowToast.reset();
            }
        }

        /** The activity's window, then a dialog shown over it. */
        private List<View> roots() {
            List<View> roots = new ArrayList<>();
            roots.add((over != null ? over.get() : activity()).getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
            return roots;
        }

        private View find(String key) {
            int slash = key.indexOf('/');
            if (slash > 0) {
                View outer = find(key.substring(0, slash));
                View inner = find(outer, key.substring(slash + 1));
                if (inner == null) {
                    throw new IllegalArgumentException("no view " + key);
                }
                return inner;
            }
            List<View> roots = roots();
            for (int i = roots.size() - 1; i >= 0; i--) {
                View view = find(roots.get(i), key);
                if (view != null) {
                    return view;
                }
            }
            throw new IllegalArgumentException("no view " + key);
        }

        private View find(View view, String key) {
            if (view == null || view.getVisibility() != View.VISIBLE) {
                return null;
            }
            if (key.equals(idName(view))
                    || (view instanceof TextView && key.equalsIgnoreCase(shownText((TextView) view)))) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = find(group.getChildAt(i), key);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        /** Clicks the view, or the list row or clickable parent that holds it. */
        private void click(View view) {
            if (view == null) {
                throw new IllegalArgumentException("no such view");
            }
            if (!view.isEnabled()) {
                throw new IllegalArgumentException("the view is disabled");
            }
            View target = view;
            while (target != null) {
                ViewParent parent = target.getParent();
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    int position = list.getPositionForView(target);
                    list.performItemClick(target, position, list.getItemIdAtPosition(position));
                    return;
                }
                if (target.isClickable()) {
                    target.performClick();
                    return;
                }
                target = parent instanceof View ? (View) parent : null;
            }
            view.performClick();
        }

        /** The app's activity; it recreates itself, e.g. when the R&D mode is toggled. */
        private static MainActivity activity() {
            return AppHost.newest();
        }

        private void selectDrawerItem(String title) {
            AdapterView<?> drawer = (AdapterView<?>) activity().findViewById(R.id.navigation_drawer);
            for (int i = 0; i < drawer.getCount(); i++) {
                Object item = drawer.getItemAtPosition(i);
                if (item instanceof NavigationContent
                        && title.equalsIgnoreCase(activity().getString(((NavigationContent) item).getTitleResource()))) {
                    drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, drawer.getItemIdAtPosition(i));
                    return;
                }
            }
            throw new IllegalArgumentException("no drawer item " + title);
        }

        private void selectMenuItem(String title) {
            Menu menu = shadowOf(activity()).getOptionsMenu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                    activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                    return;
                }
            }
            throw new IllegalArgumentException("no menu item " + title);
        }

        private String idName(View view) {
            if (view.getId() == View.NO_ID || view.getId() == 0) {
                return null;
            }
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** A field's text, or its hint while it is empty. */
        private String shownText(TextView view) {
            String text = view.getText().toString().trim();
            return text.isEmpty() && view.getHint() != null ? view.getHint().toString() : text;
        }

        private void printScreen() {
            AppCompatActivity shown = over != null ? (AppCompatActivity) over.get() : activity();
            System.out.println("title: " + shown.getSupportActionBar().getTitle() + " | "
                    + shown.getSupportActionBar().getSubtitle());
            for (View root : roots()) {
                print(root, 0);
            }
        }

        private void print(View view, int depth) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            StringBuilder line = new StringBuilder();
            String id = idName(view);
            if (view instanceof TextView && !shownText((TextView) view).isEmpty()) {
                line.append(" \"").append(shownText((TextView) view)).append('"');
            }
            if (view instanceof Checkable && ((Checkable) view).isChecked()) {
                line.append(" [checked]");
            }
            if (!view.isEnabled()) {
                line.append(" [disabled]");
            }
            if (id != null || line.length() > 0) {
                StringBuilder indent = new StringBuilder();
                for (int i = 0; i < depth; i++) {
                    indent.append("  ");
                }
                System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "") + line);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), depth + 1);
                }
            }
        }
    }
}
