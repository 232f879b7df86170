package com.jalvitra.okamua.okamuaandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvitra.okamua.stubs.OKamuaWebStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Test helpers: the server stand-in behind the JVM's HTTPS proxy setting, waiting, typing and clicking. */
public final class AppTestSupport {
    public static final String PASSWORD = "secret123";
    private static OKamuaWebStandIn standIn;

    private AppTestSupport() {
    }

    /**
     * Starts the stand-in once and sends the app's HTTPS traffic (its URLs unchanged) to it through the proxy
     * setting; the JVM then trusts the stand-in's self-signed certificate, whose names the app's hosts check.
     */
    public static synchronized void startStandIn() throws Exception {
        if (standIn == null) {
            standIn = OKamuaWebStandIn.start(0);
            System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
            System.setProperty("https.proxyPort", String.valueOf(standIn.proxyPort()));
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(standIn.sslContext().getSocketFactory());
        }
    }

    public static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    public static void type(android.app.Dialog dialog, int id, String text) {
        type(dialog.getWindow().getDecorView(), id, text);
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** Clicks as a user can: waits until the view is shown and enabled. */
    public static void click(View view) {
        waitFor("enabled view", () -> view.isEnabled() && view.isShown());
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one, then builds that one with its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> {
            Intent intent = shadowOf(from).peekNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && type.getName().equals(intent.getComponent().getClassName())) {
                started[0] = shadowOf(from).getNextStartedActivity();
                return true;
            }
            if (intent != null) shadowOf(from).getNextStartedActivity();
            return false;
        });
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Takes the activities started so far and tells whether one of them is of the type. */
    public static boolean started(Activity from, Class<? extends Activity> type) {
        boolean found = false;
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            found |= intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName());
        }
        return found;
    }

    /** Registers a new user and logs in through the app's own screens; returns the main menu. */
    public static MainMenuActivity registerAndLogin(String email) throws Exception {
        startStandIn();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_email, email);
        type(register, R.id.et_password, PASSWORD);
        type(register, R.id.et_re_password, PASSWORD);
        click(register, R.id.btn_regiter);
        return login(next(register, LoginActivity.class), email);
    }

    /** Logs in on the login screen; returns the main menu. */
    public static MainMenuActivity login(LoginActivity login, String email) {
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, PASSWORD);
        click(login, R.id.btn_login);
        return next(login, MainMenuActivity.class);
    }

    public static MainMenuActivity login(String email) {
        return login(Robolectric.buildActivity(LoginActivity.class).setup().get(), email);
    }

    /** Opens a screen from the drawer as the user does; returns its root view once shown. */
    public static View open(MainMenuActivity menu, int navId) {
        assertTrue(((com.google.android.material.navigation.NavigationView) menu.findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(navId, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return content(menu).getView();
    }

    /** The screen the main menu shows now. */
    public static android.app.Fragment content(Activity menu) {
        menu.getFragmentManager().executePendingTransactions();
        return menu.getFragmentManager().findFragmentById(R.id.fragment_content_main_menu);
    }

    /** The dialog a screen shows under the tag, once it is up. */
    public static android.app.Dialog dialog(Activity activity, String tag) {
        android.app.DialogFragment[] found = new android.app.DialogFragment[1];
        waitFor(tag, () -> (found[0] = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)) != null
                && found[0].getDialog() != null && found[0].getDialog().isShowing());
        return found[0].getDialog();
    }

    /** The message of the latest alert dialog, or null when none was shown. */
    public static String alertMessage() {
        android.app.Dialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        return alert == null ? null : text(alert, android.R.id.message);
    }

    /**
     * A new user whose OKAMUA account the app created on the first start of the main menu; the stand-in gives it
     * its starting coins, and the next login brings that balance to the local row. Returns the main menu.
     */
    public static MainMenuActivity newUserWithOkamuaAccount() throws Exception {
        String email = newEmail();
        MainMenuActivity menu = registerAndLogin(email);
        waitFor("OKAMUA account", () -> text(menu, R.id.tv_account_name).length() > 0);
        return login(email);
    }

    /** The OKAMUA address of the current user, as its Home screen shows it. */
    public static String okamuaAddress(MainMenuActivity menu) {
        View home = open(menu, R.id.nav_home);
        waitFor("address", () -> text(home, R.id.tv_selected_coin_address).length() > 0);
        return text(home, R.id.tv_selected_coin_address);
    }

    public static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(android.app.Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    public static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** A 640x480 NV21 camera frame whose Y plane shows the QR code of the text (null: a blank frame). */
    public static byte[] qrFrame(String text) throws Exception {
        int width = 640, height = 480;
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0x80);
        java.util.Arrays.fill(frame, 0, width * height, (byte) 0xF0);
        if (text != null) {
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) {
                    if (matrix.get(x, y)) frame[(y + 40) * width + x + 120] = 0x10;
                }
            }
        }
        return frame;
    }

    static android.content.Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates a coin of the total on the Create New Coin screen (fee shown first); returns its name. */
    public static String newCoin(MainMenuActivity menu, String total, String fee) {
        String coin = "C" + UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
        View root = open(menu, R.id.nav_create_coin_genesis);
        ((TextView) root.findViewById(R.id.et_total_amount_created)).setText(total);
        assertEquals(fee, text(root, R.id.et_fee));
        ((TextView) root.findViewById(R.id.et_new_coin_name)).setText(coin);
        click(root.findViewById(R.id.btn_create_coin_genesis));
        String created = menu.getString(R.string.str_fragment_create_coin_genesis_success_create_coin_genesis);
        waitFor("coin created", () -> created.equals(alertMessage()));
        return coin;
    }
}
