/*
 * Builds the send screen from local SQLite account rows and keeps the sender's balance and the fee
 * in step as the user picks an account and types an amount. The send button runs clickSendCoins,
 * which validates the fields, looks up the sender row for its keys and calls sendRequest.
 * sendRequest gets the encrypted body from makeJsonObject and queues it on a lazily made Volley
 * queue. The reply goes either to responseSuccess, which rewrites balances in the database and
 * reloads the views, or to responseFailure. enableUIs locks the form after a send until one of
 * these or an error handler runs.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.sendcoins;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.gson.Gson;
import com.jalvitra.okamua.common.core.SignedTransaction;
import com.jalvitra.okamua.common.core.Transaction;
import com.jalvitra.okamua.common.core.TransactionType;
import com.jalvitra.okamua.common.util.ACKeyUtil;
import com.jalvitra.okamua.common.util.CalFeeUtil;
import com.jalvitra.okamua.common.util.MoneyFormatUtil;
import com.jalvitra.okamua.common.util.MyBigDecimalUtil;
import com.jalvitra.okamua.common.util.SHA512HashUtil;
import com.jalvitra.okamua.okamuaandroidapp.GlobalDataManager;
import com.jalvitra.okamua.okamuaandroidapp.IBaseRequestMsg;
import com.jalvitra.okamua.okamuaandroidapp.MyConfig;
import com.jalvitra.okamua.okamuaandroidapp.R;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfo;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfoDBHelper;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.DialogSearchReceiver;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.MyFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.ReturnUserAccountListData;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.SenderAccountListOnItemSelectedListener;
import com.jalvitra.okamua.okamuaandroidapp.util.CoinNameUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.DateUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.MoneyCheckUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ToastUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ValidatorUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends coins from a local account to a receiver of the same coin as a signed and encrypted
 * SEND_COIN transaction, then stores the balances the server returns. Scan QR opens it with a
 * receiver, and for a product QR also with the total price and a product memo.
 */
public class SendCoinsFragment extends MyFragment implements DialogSearchReceiver.OnCompleteListener, IBaseRequestMsg {
    private static final String TAG_NAME = "SendCoinsFrag=>";

    /**
     * Inflated layout; every helper and callback takes its Context from it.
     */
    private View root;
    private Spinner spinner_sender_account_list;
    private EditText et_okamua_account;
    private EditText et_okamua_balance;
    private EditText et_current_balance;
    private EditText et_receiver_account;
    private EditText et_amount_sent;
    private EditText et_fee;
    private EditText et_memo;
    private Button btn_send_coins;
    private ImageView img_loading;
    /**
     * Created on the first send and reused afterwards; onDestroy cancels and stops it.
     */
    private RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_send_coins, container, false);

        ((TextView) root.findViewById(R.id.tv_fragment_send_coins_title)).setText(getString(R.string.str_fragment_send_coins_title_text));
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.str_fragment_send_coins_title_text));

        spinner_sender_account_list = root.findViewById(R.id.spinner_sender_account_list);
        spinner_sender_account_list.setOnItemSelectedListener(new SenderAccountListOnItemSelectedListener(this));

        img_loading = root.findViewById(R.id.gif_loading);
        // The animated loading image is shown only while enableUIs has the form disabled.
        Glide.with(root.getContext()).load(R.drawable.loading).into(new GlideDrawableImageViewTarget(img_loading));

        et_okamua_account = root.findViewById(R.id.et_okamua_account);
        et_okamua_balance = root.findViewById(R.id.et_okamua_balance);
        // Needs only the two OKAMUA fields found above, so it can run before the rest of the form
        // is found.
        setOKamuaAccount();

        et_current_balance = root.findViewById(R.id.et_current_balance);
        // Stays "0" until a sender row is selected, and clickSendCoins refuses a zero balance.
        et_current_balance.setText("0");
        et_current_balance.setEnabled(false);

        // The fee is written only by the amount watcher.
        et_fee = root.findViewById(R.id.et_fee);
        et_fee.setInputType(InputType.TYPE_NULL);
        et_fee.setFocusable(false);
        et_fee.setClickable(false);
        // Starts at "0", which clickSendCoins rejects, so a send needs a typed amount first.
        et_fee.setText("0");

        et_amount_sent = root.findViewById(R.id.et_amount_sent);
        et_amount_sent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String sAmount = et_amount_sent.getText().toString();
                // An empty field or a lone "." is unfinished input, so it gets no toast and no new
                // fee.
                if (sAmount.isEmpty() || sAmount.equals(".")) return;

                if (!MoneyCheckUtil.isCorrectCoinFormat(sAmount)) {
                    ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_coins_special_character_error));
                    return;
                }

                // The amount is cut, not rounded, to eight decimals before the fee is computed.
                // For example, "1.123456789" becomes "1.12345678" and "2.50" becomes "2.5".
                String sFee = CalFeeUtil.calFee(MoneyFormatUtil.toFormattedString(sAmount));
                Log.d(TAG_NAME, "et_amount_sent, afterTextChanged, sFee=" + sFee);
                et_fee.setText(sFee);
            }
        });

        // The receiver is never typed: the field opens the search dialog, and onSearchedData or a
        // Scan QR argument fills it.
        et_receiver_account = root.findViewById(R.id.et_receiver_account);
        et_receiver_account.setInputType(InputType.TYPE_NULL);
        et_receiver_account.setFocusable(false);
        et_receiver_account.setClickable(true);
        et_receiver_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selection an empty account is unwrapped, and
                // clickOpenDialogSearchReceiver opens the dialog only for a non-empty coin name.
                String senderAccount = "";
                if (spinner_sender_account_list.getSelectedItem() != null) {
                    senderAccount = spinner_sender_account_list.getSelectedItem().toString();
                }
                clickOpenDialogSearchReceiver(CoinNameUtil.unWrapCoinName(senderAccount));
            }
        });

        et_memo = root.findViewById(R.id.et_memo);

        // Scan QR passes the receiver, and for a product the total price (price + tax) and memo.
        Bundle args = getArguments();
        if (args != null) {
            String receiver = args.getString(MyConfig.KEY_FRAGMENT_SCANQR_RECEIVER_ACCOUNT);
            String price = args.getString(MyConfig.KEY_FRAGMENT_SCANQR_SELL_PRICE);
            String productName = args.getString(MyConfig.KEY_FRAGMENT_SCANQR_SELL_PRODUCT_NAME);
            Log.d(TAG_NAME, "onCreateView, receiver=" + receiver + ", price=" + price + ", productName=" + productName);
            // A scanned receiver is written directly, skipping the coin check in onSearchedData;
            // clickSendCoins still compares the coins before sending.
            if (receiver != null) et_receiver_account.setText(receiver);
            if (price != null && !price.isEmpty()) {
                // The amount watcher is already attached, so this also computes the fee for the
                // scanned price. The memo is set only when a price came with it.
                et_amount_sent.setText(price);
                if (productName != null) et_memo.setText(productName);
            }
        }

        // Setting the adapter makes the Spinner report its first item, which writes
        // et_current_balance, so this runs after that field is found.
        addSenderAccountListItemsOnSpinner();

        btn_send_coins = root.findViewById(R.id.btn_send_coins);
        btn_send_coins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSendCoins();
            }
        });

        return root;
    }

    private static String hashCoinNameEmail(String coinName) {
        // Example input: "OKAMUA__" followed by the user's email. The hex result is the row's
        // coinNameEmailHash, so changing the separator or the coin-name format here stops existing
        // rows from being found.
        String strCoinNameAndEmail = coinName + "__" + GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME, "hashCoinNameEmail, strCoinNameAndEmail=" + strCoinNameAndEmail);
        return SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", strCoinNameAndEmail);
    }

    private static String balanceOf(AccountInfo accountInfo) {
        String balance = accountInfo.getCurrentBalance();
        return (balance == null || balance.isEmpty()) ? "0" : balance;
    }

    public void setOKamuaAccount() {
        AccountInfoDBHelper helper = new AccountInfoDBHelper(root.getContext());
        // The OKAMUA row is found by its hash alone, without an address.
        AccountInfo accountInfo = helper.getRow(hashCoinNameEmail("OKAMUA"));
        helper.close();

        if (accountInfo == null || accountInfo.getCoinName() == null || accountInfo.getCoinName().isEmpty() ||
                accountInfo.getAddress() == null || accountInfo.getAddress().isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_okamua_account));
            // A row with a blank coin name or address still has its balance shown below; only a
            // missing row leaves both fields untouched.
            if (accountInfo == null) return;
        } else {
            // Uses the same wrapped form as the spinner entries, with the address trimmed.
            et_okamua_account.setText(CoinNameUtil.wrapCoinName(accountInfo.getCoinName()) + accountInfo.getAddress().trim());
        }
        et_okamua_balance.setText(balanceOf(accountInfo));
    }

    /**
     * Opens the receiver search for the sender's coin. An empty coin name, as when no account
     * exists, shows the no-account toast instead.
     */
    public void clickOpenDialogSearchReceiver(String coinName) {
        Log.d(TAG_NAME, "clickOpenDialogSearchReceiver, coinName=" + coinName);
        if (coinName == null || coinName.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_coins_no_account_message));
            return;
        }

        DialogSearchReceiver dialog = new DialogSearchReceiver();
        // This fragment implements the dialog's OnCompleteListener, whose onSearchedData receives
        // the chosen account.
        dialog.setTargetFragment(this, MyConfig.DIALOG_SEARCH_RECEIVER);
        Bundle bundle = new Bundle();
        bundle.putString(MyConfig.KEY_SEARCH_RECEIVER_COIN_NAME, coinName);
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "Dialog SearchReceiver");
    }

    @Override
    public void onSearchedData(String receiverAccount) {
        Log.d(TAG_NAME, "onSearchedData, receiverAccount=" + receiverAccount);
        // On an empty result the field keeps its old value and only a toast is shown.
        if (receiverAccount == null || receiverAccount.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_coins_no_receiver_account_message));
            return;
        }

        String senderAccount = "";
        if (spinner_sender_account_list.getSelectedItem() != null) {
            senderAccount = spinner_sender_account_list.getSelectedItem().toString();
        }
        // A receiver of a different coin is refused and the field keeps its value.
        if (CoinNameUtil.unWrapCoinName(receiverAccount).equals(CoinNameUtil.unWrapCoinName(senderAccount))) {
            et_receiver_account.setText(receiverAccount);
        } else {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_coins_coin_kind_not_same));
        }
    }

    /**
     * Fills the spinner with this user's local accounts; onCreateView calls it once and ignores
     * the result.
     */
    public boolean addSenderAccountListItemsOnSpinner() {
        AccountInfoDBHelper helper = new AccountInfoDBHelper(root.getContext());
        List<AccountInfo> listAccountInfo = helper.getAll(GlobalDataManager.getInstance().getUserEmail());
        helper.close();

        // With no rows the spinner keeps whatever adapter it had, and false is returned.
        if (listAccountInfo.size() <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_coins_no_account_message));
            return false;
        }

        // Entries are "{COIN}:address"; onItemSelected and clickSendCoins split them on ':'.
        List<String> listSenderAccount = new ArrayList<String>();
        for (AccountInfo accountInfo : listAccountInfo) {
            // Unlike in setOKamuaAccount, the address is used untrimmed here.
            listSenderAccount.add(CoinNameUtil.wrapCoinName(accountInfo.getCoinName()) + accountInfo.getAddress());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(root.getContext(),
                android.R.layout.simple_spinner_item, listSenderAccount);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_sender_account_list.setAdapter(adapter);
        return true;
    }

    @Override
    public void onItemSelected(String item) {
        Log.v(TAG_NAME, "onItemSelected, item=" + item);
        // Index 1 is the text after the first ':' and before any second one, so the item must
        // contain a ':' and the address must contain none.
        String address = item.split(":")[1];

        AccountInfoDBHelper helper = new AccountInfoDBHelper(root.getContext());
        // The address and the coin hash together pick the row, so the same address under another
        // coin or user does not match.
        AccountInfo accountInfo = helper.getRow(address, hashCoinNameEmail(CoinNameUtil.unWrapCoinName(item)));
        helper.close();

        // Writes the stored balance, which clickSendCoins later checks against the amount.
        et_current_balance.setText(balanceOf(accountInfo));
    }

    /**
     * Checks run in order and stop at the first failure with one toast: OKAMUA balance, sender,
     * sender balance, amount, fee, funds, receiver, coin match, memo.
     */
    private void clickSendCoins() {
        String okamuaBalance = et_okamua_balance.getText().toString();
        // The assignment inside the condition replaces okamuaBalance with its eight-decimal form
        // for the fee check below; for example, "12.3456789012" becomes "12.3456789". An empty
        // field short-circuits past the assignment and returns.
        if (okamuaBalance.isEmpty() ||
                MyBigDecimalUtil.comp(okamuaBalance = MoneyFormatUtil.toFormattedString(okamuaBalance), "0") <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_okamua_balance));
            return;
        }

        if (spinner_sender_account_list.getSelectedItem() == null) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_coins_no_sender_account_message));
            return;
        }
        String senderAccount = spinner_sender_account_list.getSelectedItem().toString();
        Log.d(TAG_NAME, "clickSendCoins, senderAccount=" + senderAccount);

        String currentBalance = et_current_balance.getText().toString();
        // Same pattern: currentBalance becomes the truncated value that is later compared with the
        // amount.
        if (currentBalance.isEmpty() ||
                MyBigDecimalUtil.comp(currentBalance = MoneyFormatUtil.toFormattedString(currentBalance), "0") <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_coins_no_balance));
            return;
        }

        // 0.01 is the smallest amount allowed.
        String amount = et_amount_sent.getText().toString();
        Log.d(TAG_NAME, "clickSendCoins, amount=" + amount);
        String formattedAmount = amount.isEmpty() ? "" : MoneyFormatUtil.toFormattedString(amount);
        // The check uses the truncated amount, so "0.009999999999" becomes "0.00999999" and is
        // refused.
        if (amount.isEmpty() || MyBigDecimalUtil.comp(formattedAmount, "0.01") < 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_coins_no_allowed_too_small_amount));
            return;
        }

        String fee = et_fee.getText().toString();
        Log.d(TAG_NAME, "clickSendCoins, fee=" + fee);
        String formattedFee = fee.isEmpty() ? "" : MoneyFormatUtil.toFormattedString(fee);
        // A zero or empty fee, such as the initial "0", is refused.
        if (fee.isEmpty() || MyBigDecimalUtil.comp(formattedFee, "0") <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_coins_no_fee_message));
            return;
        }

        // The fee is paid from the OKAMUA account and the amount from the sender account.
        if (MyBigDecimalUtil.comp(okamuaBalance, formattedFee) < 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_enough_okamua_balance));
            return;
        }
        if (MyBigDecimalUtil.comp(currentBalance, formattedAmount) < 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_coins_no_enough_balance));
            return;
        }

        String receiverAccount = et_receiver_account.getText().toString();
        Log.d(TAG_NAME, "clickSendCoins, receiverAccount=" + receiverAccount);
        if (receiverAccount.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_coins_no_receiver_account_message));
            return;
        }

        // Coin names come from the wrapped prefixes, and the sender's coin name is also the one
        // hashed below.
        String coinName = CoinNameUtil.unWrapCoinName(senderAccount);
        String coinNameReceiver = CoinNameUtil.unWrapCoinName(receiverAccount);
        Log.d(TAG_NAME, "clickSendCoins, coinName=" + coinName + ", coinNameReceiver=" + coinNameReceiver);
        // An empty sender coin is refused even if the receiver's coin is empty too.
        if (coinName == null || coinName.isEmpty() || !coinName.equals(coinNameReceiver)) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_coins_coin_kind_not_same));
            return;
        }

        String memo = et_memo.getText().toString();
        Log.d(TAG_NAME, "clickSendCoins, memo=" + memo);
        if (!ValidatorUtil.isCorrectBigMemo(memo)) {
            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_coins_max_memo));
            return;
        }

        // Both accounts must be in "{COIN}:address" form; a scanned receiver without ':' has no
        // index 1.
        String pureSenderAccount = senderAccount.split(":")[1];
        String pureReceiverAccount = receiverAccount.split(":")[1];
        // Recomputed for the sender's coin; the same value finds the row below and is sent with
        // the request.
        String coinNameEmailHash = hashCoinNameEmail(coinName);
        Log.d(TAG_NAME, "clickSendCoins, pureSenderAccount=" + pureSenderAccount + ", pureReceiverAccount=" + pureReceiverAccount);

        AccountInfoDBHelper helper = new AccountInfoDBHelper(root.getContext());
        AccountInfo accountInfo = helper.getRow(pureSenderAccount, coinNameEmailHash);
        helper.close();
        // With no local row there is no key to sign with, so the method returns with no toast and
        // the form stays enabled.
        if (accountInfo == null) return;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply such as "{}" has fewer than four characters and goes to responseFailure.
                // A reply without css makes get throw JSONException, which is handled below.
                try {
                    Log.v(TAG_NAME, "Response=" + response.toString());
                    // Only a reply whose css is "success" counts as success.
                    if (response.toString().length() > 3 && response.get("css").equals("success")) {
                        responseSuccess(response);
                    } else {
                        responseFailure(response);
                    }
                } catch (JSONException e) {
                    // A malformed reply re-enables the form and then sends the user to the login
                    // screen.
                    ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_coins_failure_send_coins));
                    enableUIs(true);
                    Log.e(TAG_NAME, e.getMessage());
                    GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors, and timeouts once the retries are spent, end the same way as a
                // malformed reply.
                ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_coins_failure_send_coins));
                enableUIs(true);
                Log.e(TAG_NAME, "onErrorResponse, error");
                GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
            }
        };

        // amount and fee are sent as typed, not in their truncated form, in the positions
        // makeJsonObject reads them from.
        sendRequest(listener, errorListener, coinName, coinNameEmailHash, pureSenderAccount, amount, fee,
                pureReceiverAccount, memo, accountInfo.getPrivateKey(), accountInfo.getPrivateKeyForEncryption());

        // Volley answers on the main thread, so this always runs before a listener re-enables.
        enableUIs(false);
    }

    /**
     * params: coinName, coinNameEmailHash, senderAccount, amount, fee, receiverAccount, memo,
     * privateKey, privateKeyForEncryption.
     */
    @Override
    public JSONObject makeJsonObject(String... params) {
        // A null result makes sendRequest show the input-error toast instead of sending. Indexes
        // up to 8 are read, so nine values are needed.
        if (params == null || params.length <= 0) return null;

        String coinName = params[0];
        String coinNameEmailHash = params[1];
        String privateKey = params[7];
        String privateKeyForEncryption = params[8];

        // The sender (params[2]) is followed by the receiver (params[5]) and the amount
        // (params[3]), and the fee (params[4]) comes after the attestor account. The memo is
        // params[6], and the timestamp comes from DateUtil with milliseconds.
        Transaction transaction = new Transaction(TransactionType.SEND_COIN, coinName, coinNameEmailHash,
                params[2], params[5], params[3], GlobalDataManager.getInstance().getAccountForAttestor(), params[4],
                "", "", "", params[6], "", "", "", DateUtil.fromDateToStrMilliSeconds(new Date()), "");

        // Signed on the plain JSON first; the JSON, its size and the signature are then each
        // encrypted with the account's encryption key.
        SignedTransaction signedTransaction = new SignedTransaction(transaction, privateKey.trim());
        Log.d(TAG_NAME, "makeJsonObject, jsonTransaction=" + signedTransaction.getJsonTransaction());

        String encryptedJsonTransaction = ACKeyUtil.encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKeyData(
                privateKeyForEncryption, signedTransaction.getJsonTransaction().trim());
        String encryptedJsonTransactionSize = ACKeyUtil.encryptWithPrivateKeyData(
                privateKeyForEncryption, signedTransaction.getJsonTransactionSize().trim());
        String encryptedJsonTransactionSignature = ACKeyUtil.encryptWithPrivateKeyData(
                privateKeyForEncryption, signedTransaction.getJsonTransactionSignature().trim());

        // The server gets the encrypted payload together with the session token and the plain
        // coinNameEmailHash; latitude, longitude and IP are sent empty.
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("latitude", "");
        jsonParams.put("longitude", "");
        jsonParams.put("senderIP", "");
        jsonParams.put("token", GlobalDataManager.getInstance().getUserToken());
        jsonParams.put("jsonTransaction", encryptedJsonTransaction.trim());
        jsonParams.put("jsonTransactionSize", encryptedJsonTransactionSize.trim());
        jsonParams.put("jsonTransactionSignature", encryptedJsonTransactionSignature.trim());
        jsonParams.put("coinNameEmailHash", coinNameEmailHash);
        return new JSONObject(jsonParams);
    }

    @Override
    public void sendRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String... params) {
        JSONObject jsonObject = makeJsonObject(params);
        if (jsonObject == null) {
            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_coins_input_error));
            return;
        }

        CallSendCoinRequest request = new CallSendCoinRequest(jsonObject, listener, errorListener);
        // The timeout comes from MyConfig.VOLLEY_TIME_OUT, and Volley's default policy may send
        // the request again after a timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(MyConfig.VOLLEY_TIME_OUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // One queue serves this fragment, and later sends reuse it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(root.getContext());
        requestQueue.add(request);
    }

    @Override
    public void onDestroy() {
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);   // a reply after the screen is gone is dropped
            // stop halts the queue's cache and network dispatcher threads.
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Stores the balances from "extra" (ReturnUserAccountListData) in the local rows whose
     * address it lists, and shows them again.
     */
    @Override
    public void responseSuccess(JSONObject response) throws JSONException {
        // extra is the server's JSON text. get throws JSONException if the key is missing, and the
        // response listener catches it.
        String extra = response.get("extra").toString();
        Log.d(TAG_NAME, "responseSuccess, redirect=" + response.get("redirect") + ", extra=" + extra);

        if (!extra.isEmpty()) {
            // Gson maps the text onto ReturnUserAccountListData. A null list leaves the database
            // untouched, but the views are still reloaded.
            ReturnUserAccountListData data = new Gson().fromJson(extra, ReturnUserAccountListData.class);
            if (data != null && data.getSubUserAccountList() != null) {
                // Keyed by address, so if the list repeats an address, its last entry wins.
                Map<String, ReturnUserAccountListData.SubUserAccount> map = new HashMap<>();
                for (ReturnUserAccountListData.SubUserAccount sub : data.getSubUserAccountList()) {
                    map.put(sub.getAccountAddress(), sub);
                }

                AccountInfoDBHelper helper = new AccountInfoDBHelper(root.getContext());
                // Only this user's rows whose address appears in the reply are rewritten; all
                // others keep their stored balance.
                for (AccountInfo accountInfo : helper.getAll(GlobalDataManager.getInstance().getUserEmail())) {
                    ReturnUserAccountListData.SubUserAccount sub = map.get(accountInfo.getAddress());
                    if (sub != null) {
                        accountInfo.setCurrentBalance(sub.getCoins());
                        helper.updateRow(accountInfo);
                    }
                }
                helper.close();
            }
        }

        // Reloads the OKAMUA fee balance and the chosen sender's balance from the rows just
        // written.
        setOKamuaAccount();
        if (spinner_sender_account_list.getSelectedItem() != null) {
            onItemSelected(spinner_sender_account_list.getSelectedItem().toString());
        }
        // The form is re-enabled only after the database writes and the view reload.
        enableUIs(true);
        ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_coins_success_send_coins));
    }

    /**
     * An empty "redirect" means the session ended and the user goes to login.
     */
    @Override
    public void responseFailure(JSONObject response) throws JSONException {
        // A missing redirect or msg throws JSONException into the listener's catch, which shows a
        // toast and goes to login.
        String redirect = response.get("redirect").toString();
        Log.d(TAG_NAME, "responseFailure, msg=" + response.get("msg") + ", redirect=" + redirect);

        if (redirect.isEmpty()) {
            GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
            return;
        }

        ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_coins_failure_send_coins));
        enableUIs(true);
    }

    private void enableUIs(boolean flag) {
        // The spinner, the fields and the button are toggled together, and the button is dimmed to
        // half opacity while disabled so that a second send cannot start.
        spinner_sender_account_list.setEnabled(flag);
        et_receiver_account.setEnabled(flag);
        et_amount_sent.setEnabled(flag);
        et_fee.setEnabled(flag);
        et_memo.setEnabled(flag);
        img_loading.setVisibility(flag ? View.INVISIBLE : View.VISIBLE);
        btn_send_coins.setEnabled(flag);
        btn_send_coins.setAlpha(flag ? 1.0f : 0.5f);
    }
}
