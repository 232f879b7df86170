/*
 * Drives the Scan QR flow through the app's own screens. `scan()` picks an account on the Scan QR
 * screen and clicks scan to get the started `BarcodeReaderActivity`. `show()` feeds one synthetic
 * preview frame into that reader's camera. Each test then waits for the menu's content fragment, a
 * toast or an alert to see what the app did with the decoded text. `setUp` grants the camera
 * permission and registers one camera before every test, so the refusal case must deny the
 * permission itself and grant it back. Account, product and check codes are each made by one user
 * and scanned by another.
 */
package com.jalvitra.okamua.okamuaandroidapp;

import static com.jalvitra.okamua.okamuaandroidapp.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.View;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfoDBHelper;
import com.jalvitra.okamua.okamuaandroidapp.ui.qrcode.QRCodeGeneratorFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.scanqr.BarcodeReaderActivity;
import com.jalvitra.okamua.okamuaandroidapp.ui.scanqr.QRCodeType;
import com.jalvitra.okamua.okamuaandroidapp.ui.scanqr.scanner.BarcodeReaderFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.sendcoins.SendCoinsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Scan QR: a camera frame goes to the stand-in, and the screen for the code's type opens. */
@RunWith(RobolectricTestRunner.class)
public class ScanQRTest {
    @Before
    public void setUp() {
        // Without this grant the scanner only shows the "not allowed" alert, as the first test
        // checks by denying it on purpose.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registers camera 0 with Robolectric's camera shadow so the scanner has a camera to open;
        // an empty `CameraInfo` is enough for these tests.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** Opens Scan QR, picks the account and clicks scan; returns the scanner the app started. */
    private static BarcodeReaderActivity scan(MainMenuActivity menu, int account) {
        View screen = open(menu, R.id.nav_scan_qr);
        ((Spinner) screen.findViewById(R.id.spinner_account_list_for_scan_qr)).setSelection(account);
        click(screen.findViewById(R.id.btn_scan_qr));
        return next(menu, BarcodeReaderActivity.class);
    }

    /** Shows the camera of the scanner a frame with the QR code of the text (null: no QR code). */
    private static void show(BarcodeReaderActivity reader, String qr) throws Exception {
        // The frame must reach the very `Camera` that the fragment in `fm_scanner_container`
        // opened, since only that instance holds the reader's preview callback.
        Camera camera = MainMenuAndScannerTest.cameraOf((BarcodeReaderFragment)
                reader.getFragmentManager().findFragmentById(R.id.fm_scanner_container));
        // The frame is delivered as if the camera had captured it; a null text gives a frame
        // without any QR code.
        shadowOf(camera).invokePreviewCallback(qrFrame(qr));
        // Idling runs the work the callback posted to the main thread, so finishing, toasts and
        // alerts are visible before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Account details, where the first account's balance comes from the server. */
    private static void balanceShown(MainMenuActivity menu, String balance) {
        View details = open(menu, R.id.nav_account_details);
        // The balance arrives from the server after the screen opens, so the field is polled until
        // it shows the expected text.
        waitFor("balance " + balance, () -> text(details, R.id.et_current_balance).equals(balance));
    }

    @Test
    public void accountQrOfAnotherUserOpensSendCoinsToIt_noCameraBlankFrameOrUnknownQrDoNot() throws Exception {
        MainMenuActivity seller = newUserWithOkamuaAccount();
        // Read from the seller's local account table before the buyer is made, while the global
        // user email is still the seller's.
        String qr = new AccountInfoDBHelper(seller).getAll(GlobalDataManager.getInstance().getUserEmail()).get(0).getQrCode();
        String address = okamuaAddress(seller);
        MainMenuActivity buyer = newUserWithOkamuaAccount();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        scan(buyer, 0);
        // With the permission denied, clicking scan leads to this alert rather than to a working
        // scanner.
        assertEquals(buyer.getString(R.string.str_fragment_scan_qr_camera_grant_not_allowed), alertMessage());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        BarcodeReaderActivity reader = scan(buyer, 0);
        // The toast count is taken first, so the blank frame can be shown to add no toast.
        int toasts = ShadowToast.shownToastCount();
        show(reader, null);
        // A frame without a code leaves the reader open and silent; it keeps scanning.
        assertFalse(reader.isFinishing());
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The type prefix is valid but the server never issued this text, so the reader closes and
        // the buyer gets the QR error toast.
        show(reader, QRCodeType.QR_ACCOUNT + ":not-issued");
        assertTrue(reader.isFinishing());
        waitForToast(buyer.getString(R.string.str_fragment_scan_qr_error_qr_code));

        show(scan(buyer, 0), qr);
        waitFor("send coins", () -> content(buyer) instanceof SendCoinsFragment);
        // The receiver is filled in the wrapped form "{OKAMUA}:" followed by the seller's address.
        assertEquals("{OKAMUA}:" + address, text(content(buyer).getView(), R.id.et_receiver_account));
    }

    @Test
    public void productQrOpensSendCoinsWithPricePlusTaxAndProductMemo() throws Exception {
        MainMenuActivity seller = newUserWithOkamuaAccount();
        String address = okamuaAddress(seller);
        View screen = open(seller, R.id.nav_qr_code_generator);
        type(seller, R.id.et_product_price, "10.5");
        type(seller, R.id.et_tax, "1.25");
        type(seller, R.id.et_memo, "green tea");
        click(screen.findViewById(R.id.btn_generate_qr_code));
        dialog(seller, "Dialog ProductQRCode");
        // The generated code is taken from the arguments of the dialog that shows it, under
        // `KEY_QR_CODE`.
        String qr = seller.getFragmentManager().findFragmentByTag("Dialog ProductQRCode").getArguments()
                .getString(QRCodeGeneratorFragment.KEY_QR_CODE);
        MainMenuActivity buyer = newUserWithOkamuaAccount();

        show(scan(buyer, 0), qr);
        waitFor("send coins", () -> content(buyer) instanceof SendCoinsFragment);
        View sendCoins = content(buyer).getView();
        assertEquals("{OKAMUA}:" + address, text(sendCoins, R.id.et_receiver_account));
        // The amount is price plus tax: 10.5 + 1.25 = 11.75.
        assertEquals("11.75", text(sendCoins, R.id.et_amount_sent));
        // The memo repeats the product name, price and tax on three lines, with the numbers
        // exactly as typed.
        assertEquals("Product: green tea\nPrice: 10.5\nTax: 1.25", text(sendCoins, R.id.et_memo));
    }

    @Test
    public void checkIsPaidIntoTheSelectedAccountOnceThenAlreadyUsed() throws Exception {
        MainMenuActivity receiver = newUserWithOkamuaAccount();
        String receiverEmail = GlobalDataManager.getInstance().getUserEmail();
        String address = okamuaAddress(receiver);
        MainMenuActivity sender = newUserWithOkamuaAccount();
        View screen = open(sender, R.id.nav_send_check);
        type(sender, R.id.et_amount_sent, "100");
        click(screen.findViewById(R.id.et_new_coin_name));
        android.app.Dialog search = dialog(sender, "Dialog SearchReceiver");
        ((EditText) search.findViewById(R.id.et_receiver_search)).setText(address);
        click(search.findViewById(R.id.btn_search));
        TableLayout rows = search.findViewById(R.id.table_all_receiver_accounts_list);
        // The search answer comes back asynchronously; the test waits until a second row exists
        // and picks the row at index 1.
        waitFor("receiver row", () -> rows.getChildCount() > 1);
        click(rows.getChildAt(1));
        click(screen.findViewById(R.id.et_expirydate));
        // Accepts the date the calendar dialog opens on as the check's expiry.
        click(dialog(sender, "Dialog ShowCalendar").findViewById(R.id.btn_choose));
        click(screen.findViewById(R.id.btn_generate_check));
        dialog(sender, "Dialog ShowNoteQRCode");
        String qr = sender.getFragmentManager().findFragmentByTag("Dialog ShowNoteQRCode").getArguments()
                .getString(MyConfig.KEY_NOTE_QR_CODE);

        // The sender is the current user now, so the receiver logs in again before scanning.
        MainMenuActivity again = login(receiverEmail);
        show(scan(again, 0), qr);
        waitFor("check alert", () -> again.getString(R.string.str_fragment_scan_qr_check_processing).equals(alertMessage()));
        View scanScreen = content(again).getView();
        // After the check is processed, the account spinner is enabled again and the scan button
        // is back to full opacity.
        assertTrue(scanScreen.findViewById(R.id.spinner_account_list_for_scan_qr).isEnabled());
        assertEquals(1f, scanScreen.findViewById(R.id.btn_scan_qr).getAlpha(), 0f);
        // 1100 is the 1000 a new OKAMUA account starts with by default, plus the 100 check.
        balanceShown(again, "1100");

        // Scanning the same check a second time gives the already-used alert, and the balance
        // stays 1100, so the check paid only once.
        show(scan(again, 0), qr);
        waitFor("already used alert", () -> again.getString(R.string.str_fragment_scan_qr_already_used).equals(alertMessage()));
        balanceShown(again, "1100");
    }
}
