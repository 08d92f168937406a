package com.raldedor.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start driver: runs MainActivity under Robolectric (the host here) with the stand-ins, then
 * reads lines on standard input. A line is a bridge call as the page would make it
 * ("capture canon-usb true"), or what only the device's user can do: grant, deny, dialog TEXT,
 * pause, resume, allow-installs, installer-back, wait MS. Pushes to the page print as they come.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PageWebView.print = true;
        PtpCamera.print = true;
        Booth booth = Booth.start();
        System.out.println("CCAPI camera at " + booth.ccapi.address() + ", account "
                + booth.ccapi.user + " / " + booth.ccapi.password);
        System.out.println("App started. Type a bridge call, e.g. cameraStatus sony-usb.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(
                    new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.put(line);
                }
            } catch (Exception ignored) { }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        int images = 0;
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                booth.idleFor(0);
                continue;
            }
            if (END.equals(line)) break;
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try {
                String answer = act(booth, words);
                if (answer != null) {
                    JSONObject json = new JSONObject(answer);
                    String image = json.optString("image");
                    if (image.startsWith("data:image/jpeg;base64,")) {
                        byte[] jpeg = android.util.Base64.decode(
                                image.substring(image.indexOf(',') + 1), android.util.Base64.DEFAULT);
                        File file = new File("target/images/" + words[0] + "-" + (++images) + ".jpg");
                        file.getParentFile().mkdirs();
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            out.write(jpeg);
                        }
                        json.put("image", file.getPath() + " (" + jpeg.length + " bytes)");
                    }
                    System.out.println(json.toString(2));
                }
            } catch (Exception error) {
                System.out.println("! " + error);
            }
            booth.idleFor(0);
            for (Intent opened = shadowOf(booth.activity).getNextStartedActivity(); opened != null;
                 opened = shadowOf(booth.activity).getNextStartedActivity()) {
                System.out.println("(Android opens " + opened + " " + opened.getData() + ")");
            }
        }
        booth.controller.pause().stop().destroy();
        booth.idleFor(200);
    }

    private static String act(Booth booth, String[] words) throws Exception {
        switch (words[0]) {
            case "grant":
            case "deny":
                System.out.println(booth.answerUsbPermission(words[0].equals("grant"))
                        ? "(answered the USB permission dialog)" : "(no USB permission dialog is open)");
                return null;
            case "dialog": {
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                String text = String.join(" ", Arrays.copyOfRange(words, 1, words.length));
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE,
                        DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    Button button = dialog == null || !dialog.isShowing() ? null : dialog.getButton(which);
                    if (button != null && button.getText().toString().equalsIgnoreCase(text)) {
                        button.performClick();
                        return null;
                    }
                }
                System.out.println("(no open dialog has the button " + text + ")");
                return null;
            }
            case "pause":
                booth.controller.pause();
                return null;
            case "resume":
                booth.controller.resume();
                return null;
            case "allow-installs":
                shadowOf(booth.activity.getPackageManager()).setCanRequestPackageInstalls(true);
                return null;
            case "installer-back": {
                ShadowActivity.IntentForResult installer = shadowOf(booth.activity).getNextStartedActivityForResult();
                if (installer == null) System.out.println("(Android's installer is not open)");
                else shadowOf(booth.activity).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
                return null;
            }
            case "wait":
                booth.idleFor(Long.parseLong(words[1]));
                return null;
            default:
                return call(booth.bridge, words);
        }
    }

    /** Calls the bridge method named by the first word; missing text arguments and "" are empty. */
    private static String call(Object bridge, String[] words) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(words[0]) || method.getDeclaringClass() != bridge.getClass()) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = i + 1 < words.length && !words[i + 1].equals("\"\"") ? words[i + 1] : "";
                args[i] = types[i] == boolean.class ? Boolean.parseBoolean(word) : word;
            }
            return (String) method.invoke(bridge, args);
        }
        System.out.println("(unknown command " + words[0] + ")");
        return null;
    }
}
