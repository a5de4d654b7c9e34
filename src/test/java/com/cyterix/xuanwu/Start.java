/*
 * Runs the app from a command line in Robolectric. main passes the arguments through a system
 * property to a single JUnit test, run. run parses them, launches the first screen, relaunches
 * after storing an older tool version if asked, opens a file, and replays page calls on the newest
 * open MainActivity. After each step settle polls report, which idles the main looper and prints
 * what changed on each screen and any new toasts and dialogs. report also types text into an input
 * dialog and builds every activity the app started. The static helpers are shared with the other
 * tests.
 */
package com.cyterix.xuanwu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebViewEngine;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start. Robolectric stands in for Android here, and this class plays the host's part: it
 * launches BeginActivity as the launcher does (a fresh install each run), opens a given file with
 * ACTION_VIEW as a file manager's "open with" does, types given text into a dialog that asks for
 * it, passes page calls to the running MainActivity's plugin manager as cordova.exec on the page
 * would, follows every activity that the app starts and prints what a person would see.
 *
 * Start [--screen NAME [--background]] [--tool-version N] [--open FILE] [--type TEXT]
 *       [ready | shareFile PATH | zipAndShareDir PATH]...
 *
 * --type last on the line types nothing. --screen starts that activity of the app instead of the
 * launcher's, as "am start -n" does, and --background gives it the extra cdvStartInBackground;
 * --tool-version N leaves the tool version that an older install stored, and launches again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // JUnitCore cannot pass arguments to a test, so they travel in a system property joined by
        // newlines; an argument holding a newline would be split in two.
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when run passed; each failure's trace goes to stderr first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Every activity built so far, finished ones included, in start order.
     */
    private final List<Activity> screens = new ArrayList<>();
    /**
     * The last line printed for each view, web view or activity, so show prints only changes.
     */
    private final Map<Object, String> shown = new HashMap<>();
    /**
     * How many of the shown toasts have been printed already.
     */
    private int toasts;
    /**
     * The last dialog reported, so each one is printed and typed into only once.
     */
    private AlertDialog dialog;
    /**
     * The --type text; null leaves input dialogs alone.
     */
    private String text;

    @Test
    public void run() throws Exception {
        // With no property, the split gives one empty string, which the final else-if skips.
        Iterator<String> args = Arrays.asList(System.getProperty("start.args", "").split("\n")).iterator();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, BeginActivity.class);
        List<String[]> calls = new ArrayList<>();
        String open = null;
        String toolVersion = null;
        while (args.hasNext()) {
            String arg = args.next();
            if (arg.equals("--screen")) {
                // This replaces the launch intent, so --background applies only if it comes after
                // --screen; NAME is a simple class name in the app package.
                launch = new Intent().setClassName(app, "com.cyterix.xuanwu." + args.next());
            } else if (arg.equals("--background")) {
                launch.putExtra("cdvStartInBackground", true);
            } else if (arg.equals("--tool-version")) {
                toolVersion = args.next();
            } else if (arg.equals("--open")) {
                open = args.next();
            } else if (arg.equals("--type")) {
                text = args.hasNext() ? args.next() : "";
            } else if (arg.equals("ready")) {
                calls.add(new String[]{arg});
            } else if (arg.length() > 0) {
                // Any other word is an action taking one argument, empty at the end of the line;
                // "shareFile game/game.js" gives {shareFile, game/game.js}.
                calls.add(new String[]{arg, args.hasNext() ? args.next() : ""});
            }
        }
        start(launch);
        if (toolVersion != null) {
            System.out.println("== an older install left tool version " + toolVersion);
            // Written after the first launch, so only the second launch sees the older tool
            // version.
            app.getSharedPreferences("nonamexuanwu", Context.MODE_PRIVATE).edit().putLong("toolVersion", Long.parseLong(toolVersion)).commit();
            start(launch);
        }
        if (open != null) {
            System.out.println("== open with: " + open);
            // setClass targets BeginActivity directly instead of resolving the view intent.
            start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open).getAbsoluteFile())).setClass(app, BeginActivity.class));
        }
        for (String[] call : calls) {
            System.out.println("== page calls " + String.join(" ", call));
            Activity main = null;
            // Keeps the last unfinished MainActivity, which is the newest because screens is in
            // start order.
            for (Activity screen : screens) {
                if (screen instanceof MainActivity && !screen.isFinishing()) {
                    main = screen;
                }
            }
            if (main == null) {
                System.out.println("no game screen is open");
            } else {
                exec(main, call[0], Arrays.copyOfRange(call, 1, call.length));
                // Settles after each call so its effects print before the next call.
                settle();
            }
        }
        System.out.println("== files under the storage root");
        File root = storageRoot();
        // The prefix drops the root path and its separator, so paths print relative to the root;
        // only files print, and empty folders print nothing.
        print(root, root.getPath().length() + 1);
    }

    private void start(Intent intent) throws Exception {
        // The intent's component names the class to build; setup runs it through resume, and
        // screens keeps it for report.
        screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
        settle();
    }

    /** Shows what changes until nothing has for a while. */
    private void settle() throws Exception {
        // quiet holds the time of the last change; polling stops after 1500 ms without one, or
        // after 60 s in all.
        long quiet = System.currentTimeMillis();
        long end = quiet + 60000;
        while (System.currentTimeMillis() - quiet < 1500 && System.currentTimeMillis() < end) {
            if (report()) {
                quiet = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
    }

    private boolean report() throws Exception {
        idle();
        boolean changed = false;
        for (Activity screen : new ArrayList<>(screens)) {
            String name = screen.getClass().getSimpleName();
            TextView messages = screen.findViewById(R.id.messages);
            WebView webView = webView(screen);
            // Each line is compared with what was last printed for that object, so an unchanged
            // screen prints nothing.
            changed |= show(messages, name + " shows:\n" + (messages == null ? "" : messages.getText()));
            changed |= show(webView, name + "'s web view loads " + (webView == null ? "" : shadowOf(webView).getLastLoadedUrl()));
            // Finishing is reported ahead of moved to the back.
            changed |= show(screen, name + (screen.isFinishing() ? " closed" : shadowOf(screen).isTaskMovedToBack() ? " moved to the back" : " open"));
        }
        List<Toast> shownToasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Prints toasts beyond the count already printed, counting each as a change; the text is
        // read from the toast shadow's text field.
        for (; toasts < shownToasts.size(); toasts++, changed = true) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shownToasts.get(toasts)), "text"));
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog is printed once; with --type set and an EditText as its view, the text is
        // typed and the positive button pressed, and any start that causes is handled just below.
        if (latest != null && latest != dialog) {
            dialog = latest;
            changed = true;
            System.out.println("dialog: " + shadowOf(latest).getTitle());
            if (text != null && shadowOf(latest).getView() instanceof EditText) {
                System.out.println("types \"" + text + "\" and presses " + latest.getButton(AlertDialog.BUTTON_POSITIVE).getText());
                ((EditText) shadowOf(latest).getView()).setText(text);
                latest.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        Intent started;
        // Drains every recorded start; intents naming a component are built and settled, which
        // nests report calls, while choosers and other implicit intents are only printed.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            changed = true;
            System.out.println("starts " + describe(started));
            if (started.getComponent() != null) {
                start(started);
            }
        }
        return changed;
    }

    private boolean show(Object what, String now) {
        // A null object means the screen has no such view, so nothing prints.
        if (what == null || now.equals(shown.get(what))) {
            return false;
        }
        shown.put(what, now);
        System.out.println(now);
        return true;
    }

    private static String describe(Intent intent) {
        // Names the intent by its short class name or, when implicit, its action, then appends
        // extras; nested intents such as a chooser's EXTRA_INTENT print in braces.
        String text = intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName();
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
            Object value = extras.get(key);
            text += " " + key + "=" + (value instanceof Intent ? "{" + describe((Intent) value) + "}" : value);
        }
        return text;
    }

    private static void print(File file, int prefix) {
        File[] children = file.listFiles();
        if (children == null) {
            // Math.min covers a root that lists nothing, where the prefix would run one past its
            // path.
            System.out.println(file.getPath().substring(Math.min(prefix, file.getPath().length())));
            return;
        }
        // Sorted so the listing is stable from run to run.
        Arrays.sort(children);
        for (File child : children) {
            print(child, prefix);
        }
    }

    /** The app's storage root, computed as the app does. */
    static File storageRoot() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null).getParentFile();
    }

    static void idle() {
        // Runs the main looper's due tasks, which Robolectric does not run on its own while the
        // test thread waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while the app's threads work, until done or 20 seconds pass. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms, idling first so work posted to the looper counts toward the
        // condition.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            } else if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The next activity that the app starts, waited for. */
    static Intent nextStarted() throws InterruptedException {
        // An array holder lets the lambda keep the intent it pulls, since getNextStartedActivity
        // removes it from the queue.
        Intent[] started = new Intent[1];
        if (!waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)) {
            throw new AssertionError("no activity started");
        }
        return started[0];
    }

    /** Cordova's web view in the screen, or null. */
    static WebView webView(Activity screen) {
        List<View> views = new ArrayList<>();
        views.add(screen.getWindow().getDecorView());
        // Breadth-first walk from the decor view that appends children as it goes, so the first
        // EngineView found is the shallowest.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof CordovaWebViewEngine.EngineView) {
                return (WebView) views.get(i);
            }
            if (views.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(j));
                }
            }
        }
        return null;
    }

    /** What cordova.exec("XuanwuTool", action, args) on the page ends in. */
    static void exec(Activity main, String action, String... args) {
        ((CordovaWebViewEngine.EngineView) webView(main)).getCordovaWebView().getPluginManager()
                .exec("XuanwuTool", action, "XuanwuTool" + action, new JSONArray(Arrays.asList(args)).toString());
    }
}
