/*
 * Checks the app's entry points and its QR scanner under Robolectric: the launcher activity, the
 * main menu's drawer header and item-to-screen routing, and BarcodeReaderFragment's handling of
 * camera frames and camera permission. The scanner tests host the fragment in a bare Activity with
 * a shadowed camera, reach its private camera by reflection, feed preview frames through
 * ShadowCamera and collect the callbacks in a Recorder. The main looper is idled after each frame
 * or menu action so that work posted to the main thread runs before the assertions.
 */
package com.jalvitra.okamua.okamuaandroidapp;

import static com.jalvitra.okamua.okamuaandroidapp.AppTestSupport.content;
import static com.jalvitra.okamua.okamuaandroidapp.AppTestSupport.qrFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.navigation.NavigationView;
import com.jalvitra.okamua.okamuaandroidapp.ui.account.CreateAccountFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.backup.BackupRestoreFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.check.SendCheckFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.details.AccountDetailsFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.donation.SendDonationFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.genesis.CreateCoinGenesisFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.home.HomeFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.prepaid.SendPrepaidFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.qrcode.QRCodeGeneratorFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.scanqr.ScanQRFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.scanqr.scanner.BarcodeReaderFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.sendcoins.SendCoinsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/** The start, the main menu's drawer and the QR scanner fragment under the camera shadow. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuAndScannerTest {
    @Test
    public void launcherIsTheLoginScreen() {
        // Resolves the package's launch intent, the one a home-screen launcher would start.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void drawerShowsEmailAndEachItemOpensItsScreen() {
        // Builds MainMenuActivity directly with the extras it reads at start: login email, token
        // and account attestor.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainMenuActivity.class)
                .putExtra("login_email", "menu@mail.example").putExtra("login_token", "t")
                .putExtra("account_attestor", "attestor");
        AdMobManager.getInstance().init(RuntimeEnvironment.getApplication()); // as LoginActivity does
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
        NavigationView nav = menu.findViewById(R.id.nav_view);
        assertEquals("menu@mail.example",
                ((TextView) nav.getHeaderView(0).findViewById(R.id.tv_user_email)).getText().toString());
        // no main coin account yet: account creation comes first
        assertTrue(content(menu) instanceof CreateAccountFragment);
        // The toolbar must have its options menu inflated.
        assertTrue(((Toolbar) menu.findViewById(R.id.toolbar)).getMenu().size() > 0);

        // items and screens are parallel arrays: index i of one must match index i of the other,
        // and both must keep the same length.
        int[] items = {R.id.nav_home, R.id.nav_create_account, R.id.nav_account_details, R.id.nav_send_coins,
                R.id.nav_send_check, R.id.nav_send_donation, R.id.nav_send_prepaid, R.id.nav_create_coin_genesis,
                R.id.nav_qr_code_generator, R.id.nav_scan_qr, R.id.nav_backup_restore};
        Class<?>[] screens = {HomeFragment.class, CreateAccountFragment.class, AccountDetailsFragment.class,
                SendCoinsFragment.class, SendCheckFragment.class, SendDonationFragment.class,
                SendPrepaidFragment.class, CreateCoinGenesisFragment.class, QRCodeGeneratorFragment.class,
                ScanQRFragment.class, BackupRestoreFragment.class};
        DrawerLayout drawer = menu.findViewById(R.id.drawer_layout);
        for (int i = 0; i < items.length; i++) {
            // Opens the drawer without animation so the item is reachable immediately.
            drawer.openDrawer(GravityCompat.START, false);
            // performIdentifierAction returns true only when the menu handled the item.
            assertTrue(nav.getMenu().performIdentifierAction(items[i], 0));
            // Idling the main looper runs the fragment transaction started by the item before its
            // class is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], content(menu).getClass());
            View screen = content(menu).getView();
            assertTrue(screen.isShown());
            // a reply to this screen's request is awaited before the next screen replaces it
            AppTestSupport.waitFor("reply", () -> screen.findViewById(R.id.gif_loading).getVisibility() != View.VISIBLE);
        }
    }

    /** Records what the scanner reports. */
    public static class Recorder implements BarcodeReaderFragment.BarcodeReaderListener {
        final List<String> scanned = new ArrayList<>();
        int denied;

        public void onScanned(Barcode barcode) {
            scanned.add(barcode.rawValue + "|" + barcode.displayValue);
        }
        public void onScannedMultiple(List<Barcode> barcodes) {
        }
        public void onBitmapScanned(SparseArray<Barcode> sparseArray) {
        }
        public void onScanError(String errorMessage) {
            scanned.add("error " + errorMessage);
        }
        public void onCameraPermissionDenied() {
            denied++;
        }
        public void onClose() {
        }
    }

    /**
     * Registers camera 0 with ShadowCamera so the fragment has a camera to open, then attaches the
     * fragment to a bare Activity's framework FragmentManager. commitNow runs the fragment's
     * lifecycle before returning, so the camera state can be checked at once.
     */
    static BarcodeReaderFragment scanner(Recorder recorder) {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BarcodeReaderFragment fragment = BarcodeReaderFragment.newInstance(true, false);
        fragment.setListener(recorder);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /**
     * Reads the fragment's private camera field by reflection. It is null when no camera was
     * opened.
     */
    static Camera cameraOf(BarcodeReaderFragment fragment) throws Exception {
        java.lang.reflect.Field field = BarcodeReaderFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(fragment);
    }

    @Test
    public void scannerReportsQrFromCameraFrameOnlyUntilPaused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Recorder recorder = new Recorder();
        BarcodeReaderFragment fragment = scanner(recorder);
        Camera camera = cameraOf(fragment);
        assertNotNull(camera);
        // A frame built with null content holds no QR code and must report nothing.
        shadowOf(camera).invokePreviewCallback(qrFrame(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.scanned.isEmpty());
        shadowOf(camera).invokePreviewCallback(qrFrame("00000:hello scanner"));
        shadowOf(Looper.getMainLooper()).idle();
        // Both the raw and the display value must equal the encoded text.
        assertEquals(List.of("00000:hello scanner|00000:hello scanner"), recorder.scanned);
        // Once scanning is paused, later frames must be ignored, so the list stays at one entry.
        fragment.pauseScanning();
        shadowOf(camera).invokePreviewCallback(qrFrame("another"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.scanned.size());
    }

    @Test
    public void scannerReportsDeniedCameraPermission() throws Exception {
        // With camera permission denied, the fragment must call onCameraPermissionDenied once and
        // open no camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Recorder recorder = new Recorder();
        BarcodeReaderFragment fragment = scanner(recorder);
        assertEquals(1, recorder.denied);
        assertNull(cameraOf(fragment));
    }
}
