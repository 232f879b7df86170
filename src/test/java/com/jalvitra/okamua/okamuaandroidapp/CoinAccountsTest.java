/*
 * Drives the app's coin-account screens end to end under Robolectric: account creation, sending
 * coins, home, account details, backup and restore, and leaving a screen before its reply arrives.
 * Each test builds fresh users through the AppTestSupport helpers, then works on the menu activity
 * they return and checks both the widgets and the local AccountInfoDBHelper rows.
 * GlobalDataManager holds the current user's email and token, so helpers such as rowsOf read
 * whichever user logged in last, and the order of user creation and logins matters.
 */
package com.jalvitra.okamua.okamuaandroidapp;

import static com.jalvitra.okamua.okamuaandroidapp.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ImageView;

import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfo;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfoDBHelper;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Create account, home, account details, search receivers, send coins and backup against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoinAccountsTest {
    @Test
    public void createAccountVerifiesRowShowsAddressAndQrAndRefusesSameCoin() throws Exception {
        String email = newEmail();
        MainMenuActivity menu = registerAndLogin(email);
        // Waiting for the address text means the account's creation and verification finished
        // before the database is read.
        waitFor("OKAMUA account", () -> text(menu, R.id.tv_account_name).length() > 0);
        List<AccountInfo> rows = new AccountInfoDBHelper(menu).getAll(email);
        // A new registration should hold exactly one local row: the OKAMUA account, already marked
        // VERIFY_SUCCESS.
        assertEquals(1, rows.size());
        assertEquals("OKAMUA", rows.get(0).getCoinName());
        assertEquals(AccountState.VERIFY_SUCCESS, rows.get(0).getAccountState());
        assertEquals(rows.get(0).getAddress(), text(menu, R.id.tv_account_name));
        assertNotNull(((ImageView) menu.findViewById(R.id.img_qr_code)).getDrawable());

        click(open(menu, R.id.nav_create_account).findViewById(R.id.btn_create_account));
        // The toast text doubles as the failure message. The check uses endsWith because only the
        // tail of the toast must be the "already created" string.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(menu.getString(R.string.str_fragment_create_account_already_created)));
        // The refused second creation must leave the row count at one.
        assertEquals(1, new AccountInfoDBHelper(menu).getAll(email).size());
    }

    @Test
    public void sendCoinsToSearchedReceiverThenHomeDetailsAndReceiverBalance() throws Exception {
        // Write access to external storage is needed by the home screen's capture button further
        // down.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Creates the receiver first. Its email must be read on the next line, before creating the
        // sender replaces the current user in GlobalDataManager.
        String receiverAddress = okamuaAddress(newUserWithOkamuaAccount());
        String receiverEmail = GlobalDataManager.getInstance().getUserEmail();
        MainMenuActivity menu = newUserWithOkamuaAccount();

        View send = open(menu, R.id.nav_send_coins);
        // A new OKAMUA account is expected to start at 1000, and the numbers below are derived
        // from it.
        waitFor("OKAMUA balance", () -> text(send, R.id.et_okamua_balance).equals("1000"));
        click(send.findViewById(R.id.et_receiver_account));
        Dialog search = ShadowDialog.getLatestDialog();
        // Searches by ten characters from inside the address, index 2 to 11, so a partial match
        // must find the account.
        type(search, R.id.et_receiver_search, receiverAddress.substring(2, 12));
        click(search.findViewById(R.id.btn_search));
        TableLayout table = search.findViewById(R.id.table_all_receiver_accounts_list);
        // Row 0 is not a result, so a child count above one means at least one account was found.
        waitFor("search result", () -> table.getChildCount() > 1);
        TableRow row = (TableRow) table.getChildAt(1);
        assertEquals("{OKAMUA}:" + receiverAddress, ((TextView) row.getChildAt(1)).getText().toString());
        click(row);
        assertEquals("{OKAMUA}:" + receiverAddress, text(send, R.id.et_receiver_account));

        // 5000 exceeds the 1000 balance, so the screen must refuse it with the not-enough-balance
        // toast.
        type(send, R.id.et_amount_sent, "5000");
        click(send.findViewById(R.id.btn_send_coins));
        assertEquals(menu.getString(R.string.str_fragment_send_coins_no_enough_balance), ShadowToast.getTextOfLatestToast());

        type(send, R.id.et_amount_sent, "100");
        // Typing an amount fills in the fee field. For 100 the fee is 0.01.
        assertEquals("0.01", text(send, R.id.et_fee));
        type(send, R.id.et_memo, "rent");
        click(send.findViewById(R.id.btn_send_coins));
        waitForToast(menu.getString(R.string.str_fragment_send_coins_success_send_coins));
        // 1000 − 100 − 0.01 fee = 899.99.
        assertEquals("899.99", text(send, R.id.et_current_balance));

        View home = open(menu, R.id.nav_home);
        waitFor("home balance", () -> text(home, R.id.tv_selected_coin_balance).equals("899.99"));
        assertEquals(rowsOf(menu).get(0).getAddress(), text(home, R.id.tv_selected_coin_address));
        assertEquals("OKAMUA", text(home, R.id.tv_selected_coin_name));
        assertNotNull(((ImageView) home.findViewById(R.id.img_selected_coin_qr_code)).getDrawable());
        click(home.findViewById(R.id.btn_screen_capture));
        assertEquals(menu.getString(R.string.str_fragment_home_text_success_capture), ShadowToast.getTextOfLatestToast());
        // Strips the localized path prefix from the label, leaving the image path relative to
        // external storage.
        String image = text(home, R.id.tv_show_image_path).substring(menu.getString(R.string.str_fragment_home_text_image_path).length());
        assertTrue(new java.io.File(android.os.Environment.getExternalStorageDirectory(), image).length() > 0);

        View details = open(menu, R.id.nav_account_details);
        TableLayout list = details.findViewById(R.id.table_all_account_details_list);
        // The view with id 2 in the table is the transaction row. Waiting for it means the details
        // list has loaded.
        waitFor("transactions", () -> list.findViewById(2) != null);
        assertEquals("899.99", text(details, R.id.et_current_balance));
        click(list.findViewById(2));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(receiverAddress, text(info, R.id.tv_dialog_print_transaction_info_receiver));
        assertEquals("rent", text(info, R.id.tv_dialog_print_transaction_info_message));

        MainMenuActivity receiverMenu = login(receiverEmail);
        View receiverHome = open(receiverMenu, R.id.nav_home);
        // Logging in as the receiver: 1000 + 100 received = 1100. The fee is borne by the sender
        // only.
        waitFor("receiver balance", () -> text(receiverHome, R.id.tv_selected_coin_balance).equals("1100"));
    }

    /**
     * Reads the local rows of whichever user GlobalDataManager currently holds, which is the last
     * one logged in.
     */
    private static List<AccountInfo> rowsOf(MainMenuActivity menu) {
        return new AccountInfoDBHelper(menu).getAll(GlobalDataManager.getInstance().getUserEmail());
    }

    @Test
    public void backupThenRestoreBringsBackDeletedRow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainMenuActivity menu = newUserWithOkamuaAccount();
        AccountInfo row = rowsOf(menu).get(0);
        click(open(menu, R.id.nav_backup_restore).findViewById(R.id.btn_backup));
        assertEquals(menu.getString(R.string.str_fragment_backuprestore_backup_success), ShadowToast.getTextOfLatestToast());

        // Deletes the only row by its address and coin-name/email hash, so only the restore can
        // bring it back.
        new AccountInfoDBHelper(menu).deleteRow(row.getAddress(), row.getCoinNameEmailHash());
        assertTrue(rowsOf(menu).isEmpty());
        click(open(menu, R.id.nav_backup_restore).findViewById(R.id.btn_restore));
        assertEquals(menu.getString(R.string.str_fragment_backuprestore_restore_success), ShadowToast.getTextOfLatestToast());
        assertEquals(row.getAddress(), rowsOf(menu).get(0).getAddress());
    }

    @Test
    public void backupStaysInAppFolderAndEmptyBackupRestoresNothingWithButtonsBack() throws Exception {
        MainMenuActivity menu = newUserWithOkamuaAccount();
        View root = open(menu, R.id.nav_backup_restore);
        click(root.findViewById(R.id.btn_backup));
        // The backup is expected as okamua.db in the app-specific external files folder, so no
        // storage permission is granted here.
        java.io.File backup = new java.io.File(menu.getExternalFilesDir(null), "okamua.db");
        assertTrue(backup.length() > 0);
        assertTrue(text(root, R.id.tv_show_backup_path).endsWith(backup.getPath()));

        // Opening and closing an output stream truncates the backup to zero bytes, which the
        // restore must reject.
        new java.io.FileOutputStream(backup).close();
        click(root.findViewById(R.id.btn_restore));
        assertEquals(menu.getString(R.string.str_fragment_backuprestore_restore_failure), ShadowToast.getTextOfLatestToast());
        // A failed restore must keep the existing row and re-enable both buttons.
        assertEquals(1, rowsOf(menu).size());
        assertTrue(root.findViewById(R.id.btn_backup).isEnabled() && root.findViewById(R.id.btn_restore).isEnabled());
    }

    @Test
    public void replyReachingAccountDetailsAfterTheUserLeftIsDropped() throws Exception {
        MainMenuActivity menu = newUserWithOkamuaAccount();
        open(menu, R.id.nav_account_details);
        open(menu, R.id.nav_home);
        // The test has no assertion. It passes when the two seconds, in which the details screen's
        // reply lands after home replaced it, raise no exception.
        long end = System.currentTimeMillis() + 2000;
        waitFor("the reply's time", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void leavingCreateAccountWhileTheAccountIsCreatedStillVerifiesIt() throws Exception {
        MainMenuActivity menu = newUserWithOkamuaAccount();
        // Creates a new coin (total 100, fee 0.01) so that an account in it can be made.
        String coin = newCoin(menu, "100", "0.01");

        View account = open(menu, R.id.nav_create_account);
        android.widget.Spinner coins = account.findViewById(R.id.spinner_coin_name_list);
        // Waits until the spinner's last entry is the new coin, because the list is filled
        // asynchronously.
        waitFor("coin list", () -> coin.equals(coins.getItemAtPosition(coins.getCount() - 1)));
        coins.setSelection(coins.getCount() - 1);
        // performClick returns true only when the button has a click listener, so this also checks
        // the button is wired.
        assertTrue(account.findViewById(R.id.btn_create_account).performClick());
        open(menu, R.id.nav_home); // the user leaves before the reply
        // Two rows: the OKAMUA account plus the new coin's account, verified even though its
        // screen was left.
        waitFor("verified account", () -> rowsOf(menu).size() == 2);
    }

    @Test
    public void unknownTokenSendsUserBackToLogin() throws Exception {
        MainMenuActivity menu = newUserWithOkamuaAccount();
        // Replaces the token with one the backend does not know, so the next request is refused.
        GlobalDataManager.getInstance().setUserToken("expired");
        open(menu, R.id.nav_create_account);
        // The create-account request is expected to start LoginActivity next, with the "use after
        // login" toast.
        next(menu, LoginActivity.class);
        assertEquals(menu.getString(R.string.str_common_use_after_login), ShadowToast.getTextOfLatestToast());
    }
}
