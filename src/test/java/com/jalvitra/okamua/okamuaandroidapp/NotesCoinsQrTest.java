/*
 * Drives the note screens (check, donation, prepaid), coin genesis and the product QR generator
 * under Robolectric, checking toasts, dialogs and local balances. The private helpers share a
 * flow: fillNote selects the sender and fills amount, memo and expiry, pickReceiver searches and
 * takes the first account, and sendNote presses the send button and returns the QR dialog.
 * Balances are read from AccountInfoDBHelper rows of the user GlobalDataManager currently holds,
 * so logins and user creation must happen in the order shown. Each sent note costs the amount plus
 * a 0.01 fee in the worked numbers below.
 */
package com.jalvitra.okamua.okamuaandroidapp;

import static com.jalvitra.okamua.okamuaandroidapp.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalvitra.okamua.common.util.SHA512HashUtil;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfo;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfoDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

/** Checks, donations, prepaid notes, new coins and product QR codes against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotesCoinsQrTest {
    /**
     * Builds the coin-name/email hash that isCoinNameAccountExisting and getRow take as key: the
     * fixed salt with the coin name, two underscores and the current user's email.
     */
    private static String hash(String coin) {
        return SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", coin + "__" + GlobalDataManager.getInstance().getUserEmail());
    }

    /**
     * Returns the current balance string of the first local row of the current user in the coin,
     * or null when there is none.
     */
    private static String balance(MainMenuActivity menu, String coin) {
        for (AccountInfo row : new AccountInfoDBHelper(menu).getAll(GlobalDataManager.getInstance().getUserEmail())) {
            if (row.getCoinName().equals(coin)) return row.getCurrentBalance();
        }
        return null;
    }

    /** Sender spinner on its last account, amount and memo typed, expiry chosen (one month ahead). */
    private static void fillNote(MainMenuActivity menu, View root, String balance, String amount) {
        Spinner sender = root.findViewById(R.id.spinner_sender_account_list);
        sender.setSelection(sender.getCount() - 1);
        // Waiting for the balance confirms the spinner selection was applied before the amount is
        // typed.
        waitFor("sender balance", () -> text(root, R.id.et_current_balance).equals(balance));
        ((TextView) root.findViewById(R.id.et_amount_sent)).setText(amount);
        assertEquals("0.01", text(root, R.id.et_fee));
        ((TextView) root.findViewById(R.id.et_memo)).setText("thanks");
        click(root.findViewById(R.id.et_expirydate));
        // dialog(...) is given the label of the dialog to return, here the expiry calendar.
        Dialog calendar = dialog(menu, "Dialog ShowCalendar");
        click(calendar.findViewById(R.id.btn_choose));
        // The calendar closes and fills the field only when the chosen date passes its check.
        assertTrue(!calendar.isShowing() && text(root, R.id.et_expirydate).length() > 0);
    }

    /** Opens the search dialog from the field, searches for the text and takes the first account found. */
    private static void pickReceiver(MainMenuActivity menu, View root, int field, String search) {
        click(root.findViewById(field));
        Dialog dialog = dialog(menu, "Dialog SearchReceiver");
        type(dialog, R.id.et_receiver_search, search);
        click(dialog.findViewById(R.id.btn_search));
        TableLayout table = dialog.findViewById(R.id.table_all_receiver_accounts_list);
        // An empty result leaves three children, so more than three means at least one account
        // row, the first at index 1.
        waitFor("receiver rows", () -> table.getChildCount() > 3);
        click(table.getChildAt(1));
    }

    /** Sends the note and returns its QR dialog (coin name and QR image) once shown. */
    private static Dialog sendNote(MainMenuActivity menu, View root, int button, String coinShown) {
        click(root.findViewById(button));
        // The QR dialog must show the coin the note was drawn from, with its QR image set.
        Dialog qr = dialog(menu, "Dialog ShowNoteQRCode");
        assertEquals("Coin: " + coinShown, text(qr, R.id.tv_show_note_coin_name));
        assertNotNull(((ImageView) qr.findViewById(R.id.img_qr_code)).getDrawable());
        return qr;
    }

    @Test
    public void sendCheckToAnotherUsersAccountShowsNoteQrLowersBalanceAndSavesScreenshot() throws Exception {
        String receiver = okamuaAddress(newUserWithOkamuaAccount());
        MainMenuActivity menu = newUserWithOkamuaAccount();
        View root = open(menu, R.id.nav_send_check);
        fillNote(menu, root, "1000", "100");
        // On the check screen, the et_new_coin_name field opens the receiver search.
        click(root.findViewById(R.id.et_new_coin_name));
        Dialog search = dialog(menu, "Dialog SearchReceiver");
        TableLayout table = search.findViewById(R.id.table_all_receiver_accounts_list);
        ((TextView) search.findViewById(R.id.et_receiver_search)).setText("0OIl"); // no base58 address holds these
        click(search.findViewById(R.id.btn_search));
        // Three children is the empty result: no account rows.
        waitFor("empty result", () -> table.getChildCount() == 3);
        ((TextView) search.findViewById(R.id.et_receiver_search)).setText(receiver.substring(0, 12));
        click(search.findViewById(R.id.btn_search)); // a second search is possible
        waitFor("receiver rows", () -> table.getChildCount() > 3);
        TableRow row = (TableRow) table.getChildAt(1);
        assertEquals("{OKAMUA}:" + receiver, ((TextView) row.getChildAt(1)).getText().toString());
        assertTrue(row.performClick());
        // The chosen receiver fills the field as "{COIN}:address".
        assertEquals("{OKAMUA}:" + receiver, text(root, R.id.et_new_coin_name));

        Dialog qr = sendNote(menu, root, R.id.btn_generate_check, "OKAMUA");
        assertEquals("Expiry date: " + text(root, R.id.et_expirydate), text(qr, R.id.tv_show_note_expiry_date));
        // 1000 − 100 − 0.01 fee = 899.99.
        assertEquals("899.99", balance(menu, "OKAMUA"));

        // Write permission is granted only now, just before the capture that needs it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(qr.findViewById(R.id.btn_screen_capture));
        String saved = text(qr, R.id.tv_show_image_path);
        // The label must carry the "Saved to: " prefix followed by a path, not the text "null".
        assertTrue(saved, saved.startsWith("Saved to: ") && !saved.endsWith("null"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), saved.substring("Saved to: ".length())).isFile());
    }

    @Test
    public void checkScreenRefusesExpiryUnderOneMonthAndAmountOverBalance() throws Exception {
        MainMenuActivity menu = newUserWithOkamuaAccount();
        View root = open(menu, R.id.nav_send_check);
        click(root.findViewById(R.id.et_expirydate));
        Dialog calendar = dialog(menu, "Dialog ShowCalendar");
        Calendar soon = Calendar.getInstance();
        // Twenty days ahead is under the one-month minimum, so the calendar must refuse the date
        // and stay open.
        soon.add(Calendar.DAY_OF_MONTH, 20);
        ((DatePicker) calendar.findViewById(R.id.datepicker_expirydate))
                .updateDate(soon.get(Calendar.YEAR), soon.get(Calendar.MONTH), soon.get(Calendar.DAY_OF_MONTH));
        click(calendar.findViewById(R.id.btn_choose));
        assertEquals(menu.getString(R.string.str_dialog_show_calendar_text_1_month_error), ShadowToast.getTextOfLatestToast());
        assertTrue(calendar.isShowing());
        // Dismissed by hand because fillNote opens its own calendar.
        calendar.dismiss();

        // 1000.5 exceeds the 1000 balance, so the screen refuses it locally.
        fillNote(menu, root, "1000", "1000.5");
        click(root.findViewById(R.id.btn_generate_check));
        assertEquals(menu.getString(R.string.str_fragment_send_coins_no_enough_balance), ShadowToast.getTextOfLatestToast());
        // 1000 passes the screen's checks (amount and fee each within the balance); the server refuses 1000.01.
        ((TextView) root.findViewById(R.id.et_amount_sent)).setText("1000");
        String own = ((Spinner) root.findViewById(R.id.spinner_sender_account_list)).getSelectedItem().toString();
        // The own spinner entry reads "{OKAMUA}:address", so the part after the colon searches for
        // the user's own account as receiver.
        pickReceiver(menu, root, R.id.et_new_coin_name, own.split(":")[1]);
        click(root.findViewById(R.id.btn_generate_check));
        waitForToast(menu.getString(R.string.str_fragment_send_check_failure_send_check));
        // After the refusal, the button is enabled again and the balance is unchanged.
        assertTrue(root.findViewById(R.id.btn_generate_check).isEnabled());
        assertEquals("1000", balance(menu, "OKAMUA"));
    }

    @Test
    public void sendDonationAndPrepaidShowNoteQrAndLowerBalance() throws Exception {
        MainMenuActivity menu = newUserWithOkamuaAccount();
        View root = open(menu, R.id.nav_send_donation);
        fillNote(menu, root, "1000", "10");
        sendNote(menu, root, R.id.btn_send_donation, "OKAMUA").dismiss();
        assertEquals("989.99", balance(menu, "OKAMUA"));

        root = open(menu, R.id.nav_send_prepaid);
        fillNote(menu, root, "989.99", "20");
        sendNote(menu, root, R.id.btn_send_prepaid, "OKAMUA");
        assertEquals("969.98", balance(menu, "OKAMUA"));
    }

    @Test
    public void notesFromCoinAccountAreCheckedAgainstThatAccountsBalance() throws Exception {
        MainMenuActivity menu = newUserWithOkamuaAccount();
        // Creating a coin with total 50 and fee 0.01 leaves OKAMUA at 999.99.
        String coin = newCoin(menu, "50", "0.01");
        createCoinAccount(menu, coin);
        // Continues on a freshly logged-in menu of the same user, which holds the coin account.
        MainMenuActivity again = login(GlobalDataManager.getInstance().getUserEmail());
        String notEnough = again.getString(R.string.str_fragment_send_coins_no_enough_balance);
        View root = open(again, R.id.nav_send_check);
        fillNote(again, root, "50", "60"); // the OKAMUA balance (999.99) would cover it
        click(root.findViewById(R.id.btn_generate_check));
        assertEquals(notEnough, ShadowToast.getTextOfLatestToast());

        root = open(again, R.id.nav_send_prepaid);
        fillNote(again, root, "50", "60"); // the OKAMUA balance (999.99) would cover it
        click(root.findViewById(R.id.btn_send_prepaid));
        assertEquals(notEnough, ShadowToast.getTextOfLatestToast());
        ((TextView) root.findViewById(R.id.et_amount_sent)).setText("20");
        // 20 from the coin's 50 leaves 30, the balance the donation screen expects next.
        sendNote(again, root, R.id.btn_send_prepaid, coin).dismiss();

        root = open(again, R.id.nav_send_donation);
        fillNote(again, root, "30", "60");
        click(root.findViewById(R.id.btn_send_donation));
        assertEquals(notEnough, ShadowToast.getTextOfLatestToast());
        ((TextView) root.findViewById(R.id.et_amount_sent)).setText("30");
        sendNote(again, root, R.id.btn_send_donation, coin);
        // Donating all 30 empties the coin account to "0".
        assertEquals("0", balance(again, coin));
    }

    /** Creates the current user's account in the coin on the Create Account screen. */
    private static void createCoinAccount(MainMenuActivity menu, String coin) {
        View account = open(menu, R.id.nav_create_account);
        Spinner coins = account.findViewById(R.id.spinner_coin_name_list);
        // The spinner is filled asynchronously, so this waits until its last entry is the coin.
        waitFor("coin list", () -> coins.getCount() > 1 && coin.equals(coins.getItemAtPosition(coins.getCount() - 1)));
        coins.setSelection(coins.getCount() - 1);
        click(account.findViewById(R.id.btn_create_account));
        // Done once the local database holds a row under the coin's hash for the current user.
        waitFor("new coin account", () -> new AccountInfoDBHelper(menu).isCoinNameAccountExisting(hash(coin)));
    }

    @Test
    public void newCoinTakesFeeAppearsInCoinListAndItsNameCannotBeTakenAgain() throws Exception {
        MainMenuActivity menu = newUserWithOkamuaAccount();
        // Total supply 200000000 with fee 0.02, so OKAMUA drops to 1000 − 0.02 = 999.98.
        String coin = newCoin(menu, "200000000", "0.02");
        createCoinAccount(menu, coin);
        String owner = GlobalDataManager.getInstance().getUserEmail();
        MainMenuActivity again = login(owner);
        assertEquals("999.98", balance(again, "OKAMUA"));
        assertEquals("200000000", balance(again, coin));

        View root = open(menu, R.id.nav_create_coin_genesis);
        ((TextView) root.findViewById(R.id.et_total_amount_created)).setText("5000");
        ((TextView) root.findViewById(R.id.et_new_coin_name)).setText(coin);
        click(root.findViewById(R.id.btn_create_coin_genesis));
        waitForToast(menu.getString(R.string.str_fragment_create_coin_genesis_failure_create_coin_genesis));
        ((TextView) root.findViewById(R.id.et_select_sender_account)).setText("{OKAMUA}"); // the user removed ":address"
        click(root.findViewById(R.id.btn_create_coin_genesis));
        assertEquals(menu.getString(R.string.str_fragment_create_coin_genesis_no_sender_account_message), ShadowToast.getTextOfLatestToast());

        // The whole coin balance goes to another user's account in the coin; the fee comes from OKAMUA.
        MainMenuActivity other = newUserWithOkamuaAccount();
        createCoinAccount(other, coin);
        // hash(coin) uses the current email, which is the other user's here, so this reads their
        // coin account.
        String receiver = new AccountInfoDBHelper(other).getRow(hash(coin)).getAddress();
        MainMenuActivity sender = login(owner);
        View send = open(sender, R.id.nav_send_coins);
        Spinner from = send.findViewById(R.id.spinner_sender_account_list);
        // Selects the sender entry of the coin. If several matched, the last one would stay
        // selected.
        for (int i = 0; i < from.getCount(); i++) {
            if (from.getItemAtPosition(i).toString().startsWith("{" + coin + "}")) from.setSelection(i);
        }
        waitFor("coin balance", () -> text(send, R.id.et_current_balance).equals("200000000"));
        pickReceiver(sender, send, R.id.et_receiver_account, receiver);
        type(send, R.id.et_amount_sent, "200000000");
        click(send.findViewById(R.id.btn_send_coins));
        waitForToast(menu.getString(R.string.str_fragment_send_coins_success_send_coins));
        assertEquals("0", text(send, R.id.et_current_balance));
        // The fee comes from OKAMUA: 999.98 − 0.01 = 999.97, while the coin balance falls to 0.
        assertEquals("999.97", text(send, R.id.et_okamua_balance));
        // A fresh login must read the same 999.97 from the local rows.
        assertEquals("999.97", balance(login(owner), "OKAMUA"));
    }

    @Test
    public void productQrShowsNamePriceAndTax() throws Exception {
        MainMenuActivity menu = newUserWithOkamuaAccount();
        View root = open(menu, R.id.nav_qr_code_generator);
        ((Spinner) root.findViewById(R.id.spinner_receiver_account_list)).setSelection(0);
        ((TextView) root.findViewById(R.id.et_product_price)).setText("12.5");
        ((TextView) root.findViewById(R.id.et_tax)).setText("1.25");
        ((TextView) root.findViewById(R.id.et_memo)).setText("Apple");
        // The dialog shows memo, price and tax exactly as typed, after fixed labels.
        click(root.findViewById(R.id.btn_generate_qr_code));
        Dialog qr = dialog(menu, "Dialog ProductQRCode");
        assertEquals("Product: Apple", text(qr, R.id.tv_show_product_name));
        assertEquals("Price: 12.5", text(qr, R.id.tv_show_product_price));
        assertEquals("Tax: 1.25", text(qr, R.id.tv_show_product_tax));
        assertNotNull(((ImageView) qr.findViewById(R.id.img_qr_code)).getDrawable());
    }
}
