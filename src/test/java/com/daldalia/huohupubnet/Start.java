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
 * type:ID=TEXT, click:TEXT (or click:@ID), menu:ID (an options-menu item), start:ACTIVITY (the host
 * starts an exported activity), wait:MS, shot:NAME. After each step it prints the
 * texts on the screen; shot saves target/NAME.png. It starts the server replacement
 * (stubs/vendorserver) first, unless one already runs; -Daccount=NAME:PASSWORD creates an account
 * there, with no paid time (only a test's own call grants that). It does the host's part for the VPN
 * core's service (VpnHost), and returns to the previous activity when the current one finishes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private Activity current;
    private ActivityController<Activity> controller;
    private final Deque<ActivityController<Activity>> back = new ArrayDeque<>();
    private VpnHost vpn;
    private android.widget.Toast shownToast;

    @Test
    public void start() throws Exception {
        vendorserver.VendorServer server = new vendorserver.VendorServer();
        try {
            server.start();
        } catch (java.io.IOException e) {
            System.out.println("server replacement already running: " + e);
        }
        String account = System.getProperty("account");
        if (account != null) server.createAccount(account.split(":")[0], account.split(":")[1], "13800138000");
        vpn = new VpnHost();
        Intent launch = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.daldalia.huohupubnet");
        current = open(launch);
        settle(500);
        print();
        String steps = System.getProperty("steps", "shot:screen");
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) continue;
            String kind = step.substring(0, step.indexOf(':')).trim();
            String arg = step.substring(step.indexOf(':') + 1);
            System.out.println("> " + step);
            if (kind.equals("type")) {
                String id = arg.substring(0, arg.indexOf('='));
                EditText edit = (EditText) root().findViewById(
                        current.getResources().getIdentifier(id, "id", current.getPackageName()));
                edit.setText(typed(arg.substring(arg.indexOf('=') + 1)));
            } else if (kind.equals("start")) {
                current = open(new Intent().setClassName(current.getPackageName(),
                        current.getPackageName() + ".activity." + arg.trim()));
                settle(300);
            } else if (kind.equals("menu")) {
                shadowOf(current).clickMenuItem(current.getResources().getIdentifier(arg.trim(), "id", current.getPackageName()));
                settle(300);
            } else if (kind.equals("click")) {
                View view = arg.startsWith("@") ? root().findViewById(current.getResources()
                        .getIdentifier(arg.substring(1), "id", current.getPackageName())) : find(root(), arg);
                if (view == null) throw new AssertionError("no view shows " + arg);
                View row = view;
                while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
                if (row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                } else view.performClick();
                settle(300);
            } else if (kind.equals("wait")) {
                settle(Long.parseLong(arg));
            } else if (kind.equals("shot")) {
                View view = root();
                Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                        Bitmap.Config.ARGB_8888);
                view.draw(new android.graphics.Canvas(bitmap));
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
        text = text.replace("{captcha}", String.valueOf(com.daldalia.huohupubnet.model.CaptchaProvider.getInstance().getCode()));
        if (text.startsWith("{sms:")) text = cn.smssdk.SMSSDK.getSentCode(text.substring(5, text.length() - 1));
        return text;
    }

    private Activity open(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        if (controller != null && !current.isFinishing()) back.push(controller.pause().stop());
        @SuppressWarnings("unchecked")
        ActivityController<Activity> next = Robolectric.buildActivity((Class<Activity>) cls, intent).setup();
        controller = next;
        return next.get();
    }

    /** Runs the main looper for a while, following every activity the app starts. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            vpn.run();
            Intent next;
            while ((next = shadowOf(current).getNextStartedActivity()) != null) {
                ComponentName component = next.getComponent();
                if (component == null || !component.getPackageName().equals(current.getPackageName())) {
                    System.out.println("(started outside the app: " + next + ")");
                    continue;
                }
                current = open(next);
            }
            if (current.isFinishing() && !back.isEmpty()) {
                controller = back.pop().restart().resume();
                current = controller.get();
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return current.getWindow().getDecorView();
    }

    private View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text.trim())
                && view.isShown()) return view;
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
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String t = tv.getText().toString().trim();
            if (t.isEmpty() && tv.getHint() != null) t = "(" + tv.getHint() + ")";
            if (!t.isEmpty()) texts.add(t);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
