package com.daldalia.huohupubnet;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a user does, under Robolectric: the launcher activity, then every
 * activity it starts. Steps come from -Dsteps, separated by ';':
 * type:ID=TEXT, click:TEXT (or click:@ID; a list row: picks it), longclick:TEXT (a list row's
 * context menu), menu:TITLE (an item of the toolbar's overflow menu), start:ACTIVITY (the host
 * starts an exported activity), restart: (the current screen anew), back: (the device's back key),
 * allow:/deny: (the answer to the app's last permission request, or to the install-unknown-apps
 * setting it opened), wait:MS (the app's clock keeps
 * time), shot:NAME. Switches and check boxes print as [x]/[ ]. After each step it prints the
 * texts on the screen; shot saves target/NAME.png. It starts the server replacement
 * (stubs/vendorserver) first, unless one already runs; -Daccount=NAME:PASSWORD creates an account
 * there, with no paid time (only a test's own call grants that). It does the host's part for the VPN
 * core's service (VpnHost), and destroys an activity that finishes, returning to the previous one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * The activity whose screen the steps act on; controller drives its lifecycle.
     */
    private Activity current;
    private ActivityController<Activity> controller;
    /**
     * Stopped activities below the current one, newest on top; settle pops one when the current
     * screen finishes.
     */
    private final Deque<ActivityController<Activity>> back = new ArrayDeque<>();
    private VpnHost vpn;
    /**
     * The last toast already printed, compared by identity so each toast prints once.
     */
    private android.widget.Toast shownToast;

    @Test
    public void start() throws Exception {
        vendorserver.VendorServer server = new vendorserver.VendorServer();
        try {
            // An IOException here is taken to mean another server already runs, and the steps go
            // on against it.
            server.start();
        } catch (java.io.IOException e) {
            System.out.println("server replacement already running: " + e);
        }
        String account = System.getProperty("account");
        // NAME:PASSWORD is split on every colon, so a password with a colon is cut short and a
        // value without one throws.
        if (account != null) server.createAccount(account.split(":")[0], account.split(":")[1], "13800138000");
        vpn = new VpnHost();
        // getLaunchIntentForPackage returns null when the app has no launcher activity, and open
        // then throws.
        Intent launch = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.daldalia.huohupubnet");
        current = open(launch);
        settle(500);
        print();
        String steps = System.getProperty("steps", "shot:screen");
        // Steps are split on ';', so typed text cannot contain one; blank steps are skipped.
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) continue;
            // kind is the text before the first colon and arg all after it, untrimmed; a step
            // without a colon throws.
            String kind = step.substring(0, step.indexOf(':')).trim();
            String arg = step.substring(step.indexOf(':') + 1);
            System.out.println("> " + step);
            if (kind.equals("type")) {
                // The id ends at the first '='; the typed text may itself contain '='.
                String id = arg.substring(0, arg.indexOf('='));
                EditText edit = (EditText) root().findViewById(
                        current.getResources().getIdentifier(id, "id", current.getPackageName()));
                edit.setText(typed(arg.substring(arg.indexOf('=') + 1)));
            } else if (kind.equals("start")) {
                // Only activities in the .activity subpackage can be started this way.
                current = open(new Intent().setClassName(current.getPackageName(),
                        current.getPackageName() + ".activity." + arg.trim()));
                settle(300);
            } else if (kind.equals("menu")) {
                android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) current.findViewById(R.id.toolbar)).getMenu();
                List<String> titles = new ArrayList<>();
                for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
                System.out.println("menu: " + String.join(" | ", titles));
                // Titles must match exactly; with duplicates, the first one is used.
                if (!titles.contains(arg)) throw new AssertionError("no menu item " + arg);
                menu.performIdentifierAction(menu.getItem(titles.indexOf(arg)).getItemId(), 0);
                settle(300);
            } else if (kind.equals("restart")) {
                // Finishing first makes open destroy the old instance instead of keeping it on
                // back; the same intent starts the new one.
                current.finish();
                current = open(current.getIntent());
                settle(300);
            } else if (kind.equals("longclick")) {
                View view = find(root(), arg);
                if (view == null) throw new AssertionError("no view shows " + arg);
                while (view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) view = (View) view.getParent();
                view.performLongClick();
                settle(300);
            } else if (kind.equals("click")) {
                View view = arg.startsWith("@") ? root().findViewById(current.getResources()
                        .getIdentifier(arg.substring(1), "id", current.getPackageName())) : find(root(), arg);
                if (view == null) throw new AssertionError("no view shows " + arg);
                click(view);
                settle(300);
            } else if (kind.equals("back")) {
                // The device's back key goes to the window on top: a popup, a dialog or the activity.
                View shown = root();
                shown.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                shown.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
                settle(300);
            } else if (kind.equals("allow") || kind.equals("deny")) {
                // The user's answer on the system's permission dialog, delivered as the system does.
                org.robolectric.shadows.ShadowActivity.IntentForResult screen = shadowOf(current).peekNextStartedActivityForResult();
                // peek leaves the request in place; it is consumed only below, once it is known to
                // be this setting.
                if (screen != null && android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(screen.intent.getAction())) {
                    // The install-unknown-apps setting the app opened: the user's choice there, then back to the app.
                    shadowOf(current.getPackageManager()).setCanRequestPackageInstalls(kind.equals("allow"));
                    // Sent as RESULT_CANCELED, as when the user leaves that setting with back.
                    shadowOf(current).receiveResult(shadowOf(current).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
                    settle(300);
                    print();
                    continue;
                }
                org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
                if (request == null) throw new AssertionError("no permission request");
                // Granted before the callback, so a permission check inside it already sees the
                // new state. Every permission of the request gets the same answer.
                if (kind.equals("allow")) shadowOf(current.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, kind.equals("allow") ? android.content.pm.PackageManager.PERMISSION_GRANTED
                        : android.content.pm.PackageManager.PERMISSION_DENIED);
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                settle(300);
            } else if (kind.equals("wait")) {
                settle(Long.parseLong(arg));
            } else if (kind.equals("shot")) {
                View view = root();
                // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out
                // gives a 1×1 image.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                        Bitmap.Config.ARGB_8888);
                view.draw(new android.graphics.Canvas(bitmap));
                // The target directory must exist, or FileOutputStream throws.
                File file = new File("target", arg + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + file.getAbsolutePath());
            }
            print();
        }
    }

    /** What the user reads off the screen or the phone: {captcha} is the code the captcha image shows, {sms:NUMBER} the code texted to NUMBER. */
    private static String typed(String text) {
        // String.valueOf turns a missing code into the text null.
        text = text.replace("{captcha}", String.valueOf(com.daldalia.huohupubnet.model.CaptchaProvider.getInstance().getCode()));
        // Only a text that starts with {sms: is replaced, and then whole: {sms:13800138000} asks
        // for the code sent to 13800138000.
        if (text.startsWith("{sms:")) text = cn.smssdk.SMSSDK.getSentCode(text.substring(5, text.length() - 1));
        return text;
    }

    private Activity open(Intent intent) throws Exception {
        // The intent must name its class; one without a component throws here.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // A finishing activity is destroyed, as the system does; the others wait below the next screen.
        if (controller != null && current.isFinishing()) controller.pause().stop().destroy();
        else if (controller != null) back.push(controller.pause().stop());
        @SuppressWarnings("unchecked")
        ActivityController<Activity> next = Robolectric.buildActivity((Class<Activity>) cls, intent).setup();
        controller = next;
        return next.get();
    }

    /** Runs the main looper for a while, following every activity the app starts. */
    private void settle(long millis) throws Exception {
        // The loop runs at least once, so wait:0 still runs one round.
        long end = System.currentTimeMillis() + millis;
        do {
            // The looper's clock moves with real time, so the app's delayed messages run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            vpn.run();
            View shown = root();
            // Drawing runs what a device runs per frame, such as a pager's page change.
            shown.draw(new android.graphics.Canvas(Bitmap.createBitmap(Math.max(shown.getWidth(), 1),
                    Math.max(shown.getHeight(), 1), Bitmap.Config.ARGB_8888)));
            Intent next;
            // Takes every activity started this round; each open stops the one before and keeps it
            // on back. Intents for other packages are printed and dropped.
            while ((next = shadowOf(current).getNextStartedActivity()) != null) {
                ComponentName component = next.getComponent();
                if (component == null || !component.getPackageName().equals(current.getPackageName())) {
                    System.out.println("(started outside the app: " + next + ")");
                    continue;
                }
                current = open(next);
            }
            // A finished screen is destroyed and the one below restarts; when back is empty, the
            // finished screen stays current.
            if (current.isFinishing() && !back.isEmpty()) {
                controller.pause().stop().destroy();
                controller = back.pop().restart().resume();
                current = controller.get();
            }
            // The real pause lets work on other threads move on between rounds.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private View root() {
        // A showing popup comes before a showing dialog, and that before the activity; only the
        // latest of each is looked at.
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) return popup.getContentView().getRootView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return current.getWindow().getDecorView();
    }

    /** Shown and inside the screen (a pager's other pages are not). */
    private static boolean onScreen(View view) {
        // getGlobalVisibleRect is false when the view lies wholly outside its parents' visible
        // area.
        return view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    /**
     * Clicks the view; a view that takes no click (a list row's text, a tab's title) passes it to
     * the list row or the clickable view that holds it.
     */
    private static void click(View view) {
        // Ends at the top, because the root's parent is not a View.
        for (View v = view; ; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            // The top view is clicked even when it takes no click.
            if (v.isClickable() || v.hasOnClickListeners() || !(v.getParent() instanceof View)) {
                v.performClick();
                return;
            }
        }
    }

    private View find(View view, String text) {
        // Depth first, in child order; the first shown match wins, compared with surrounding
        // blanks trimmed.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text.trim())
                && onScreen(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void print() {
        if (org.robolectric.shadows.ShadowToast.getLatestToast() != shownToast) {
            shownToast = org.robolectric.shadows.ShadowToast.getLatestToast();
            System.out.println("(toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")");
        }
        List<String> texts = new ArrayList<>();
        collect(root(), texts);
        System.out.println("[" + current.getClass().getSimpleName() + "] " + String.join(" | ", texts));
    }

    private void collect(View view, List<String> texts) {
        // A hidden view's whole subtree is skipped.
        if (!onScreen(view)) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String t = tv.getText().toString().trim();
            // An empty field shows its hint in parentheses.
            if (t.isEmpty() && tv.getHint() != null) t = "(" + tv.getHint() + ")";
            if (tv instanceof android.widget.CompoundButton) t = (((android.widget.CompoundButton) tv).isChecked() ? "[x] " : "[ ] ") + t;
            if (!t.isEmpty()) texts.add(t);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
