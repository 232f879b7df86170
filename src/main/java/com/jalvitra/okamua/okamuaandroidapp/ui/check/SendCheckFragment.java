/*
 * Lets the signed-in user write a check: a sender account is picked from the accounts stored
 * locally for the user's email, a receiver of the same coin comes from a search dialog, the fee is
 * worked out as the amount is typed, and an expiry date comes from a calendar dialog. Pressing the
 * button runs a chain of checks, reads the sender's two keys from the local account database, then
 * builds, signs and encrypts a SEND_CHECK transaction and posts it through Volley. Each dialog
 * reports back through one of the listener interfaces the class implements. The form stays locked
 * from the send until a reply arrives. A successful reply refreshes the stored balances and opens
 * a QR code dialog, a rejected one re-enables the form, and a network error or a malformed reply
 * sends the user to login.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.check;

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
import com.android.volley.RetryPolicy;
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
import com.jalvitra.okamua.common.util.MyBigDecimalUtil;
import com.jalvitra.okamua.common.util.SHA512HashUtil;
import com.jalvitra.okamua.okamuaandroidapp.GlobalDataManager;
import com.jalvitra.okamua.okamuaandroidapp.IBaseRequestMsg;
import com.jalvitra.okamua.okamuaandroidapp.MyConfig;
import com.jalvitra.okamua.okamuaandroidapp.R;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfo;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfoDBHelper;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.DialogSearchReceiver;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.DialogShowCalendar;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.DialogShowNoteQRCode;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.MyFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.ReturnUserAccountListData;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.SenderAccountListOnItemSelectedListener;
import com.jalvitra.okamua.okamuaandroidapp.util.CoinNameUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.DateUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.MoneyCheckUtil;
import com.jalvitra.okamua.common.util.MoneyFormatUtil;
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
 * Implements the callbacks of the receiver search, calendar and QR code dialogs, each of which
 * gets this fragment as its target. It also implements IBaseRequestMsg through makeJsonObject and
 * sendRequest, which share one ten-value parameter order.
 */
public class SendCheckFragment extends MyFragment
        implements
        DialogSearchReceiver.OnCompleteListener
        , IBaseRequestMsg
        , DialogShowCalendar.OnCompleteListener
        , DialogShowNoteQRCode.OnCompleteListener
{
    /**
     * Inflated layout. Every helper reads its context through root, so any method that touches the
     * UI only works after onCreateView has set it.
     */
    private View root;

    private EditText et_okamua_account;
    /**
     * Balance of the OKAMUA account, filled by setOKamuaAccount. clickSendCoins checks the fee
     * against it.
     */
    private EditText et_okamua_balance;
    /**
     * Balance of the account chosen in the spinner. onItemSelected writes it, and clickSendCoins
     * checks the amount against it.
     */
    private EditText et_current_balance;
    private Spinner spinner_sender_account_list;
    private ImageView img_loading;
    private EditText et_amount_sent;
    private EditText et_receiver_account;
    /**
     * Read-only field that only the amount watcher writes. Its text is the fee that gets sent.
     */
    private EditText et_fee;
    private EditText et_memo;
    private EditText et_expirydate;
    private Button btn_generate_check;
    /**
     * Created lazily by the first sendRequest, then reused for every later send until onDestroy
     * stops it.
     */
    private RequestQueue requestQueue;

    private TextView textTitle;

    private static final String TAG_NAME = "SendCheckFrag=>";

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_send_check, container, false);

        textTitle = root.findViewById(R.id.tv_fragment_send_check_title);
        textTitle.setText(getString(R.string.str_fragment_send_check_title_text));

        // The toolbar belongs to the hosting activity, so that activity's layout must contain
        // R.id.toolbar or the next line throws.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.str_fragment_send_check_title_text));

        spinner_sender_account_list = root.findViewById(R.id.spinner_sender_account_list);
        // The listener is handed this fragment. onItemSelected(String) further down takes the text
        // of a spinner entry.
        spinner_sender_account_list.setOnItemSelectedListener (new SenderAccountListOnItemSelectedListener(this));

        img_loading = root.findViewById(R.id.gif_loading);
        // Loading the drawable through a Glide image-view target lets the loading image animate.
        // It stays visible until enableUIs or responseSuccess hides it.
        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(img_loading);
        Glide.with(root.getContext()).load(R.drawable.loading).into(imageViewTarget);

        et_okamua_account = root.findViewById(R.id.et_okamua_account);
        et_okamua_balance = root.findViewById(R.id.et_okamua_balance);

        // Runs after both OKAMUA fields are found, because it writes into them.
        setOKamuaAccount();

        et_current_balance = root.findViewById(R.id.et_current_balance);
        // Starts at "0" until a spinner selection replaces it, so a send attempted before any
        // selection fails the balance check.
        et_current_balance.setText("0");

        et_amount_sent = root.findViewById(R.id.et_amount_sent);
        et_amount_sent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG_NAME, "et_amount_sent, beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG_NAME, "et_amount_sent, onTextChanged");
            }

            // The fee is worked out again from the whole field text on every edit. et_fee is found
            // later in onCreateView, but it is only read here, when the text changes.
            public void afterTextChanged(Editable s) {
                Log.d(TAG_NAME, "et_amount_sent, afterTextChanged");

                String sAmount = et_amount_sent.getText().toString();
                // Empty text or a lone "." cannot be formatted, so the fee keeps its last value.
                // For example, typing ".5" passes through "." unchanged and gets a fee only once
                // the text is ".5".
                if (sAmount == null || sAmount.isEmpty() || sAmount.equals(".")) return;

                // Text with a bad coin format shows a toast and leaves the fee as it was, so the
                // fee may still belong to the last valid amount.
                if (MoneyCheckUtil.isCorrectCoinFormat(sAmount) == false) {
                    Log.d(TAG_NAME, getString(R.string.str_fragment_send_check_specail_character_error));
                    ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_specail_character_error));
                    return;
                }

                // The typed amount is normalised by MoneyFormatUtil before CalFeeUtil turns it
                // into the fee string shown in et_fee.
                String sFee = CalFeeUtil.calFee(MoneyFormatUtil.toFormattedString(sAmount));
                Log.d(TAG_NAME, "et_amount_sent, setOnKeyListener, onKey, sFee=" + sFee);
                et_fee.setText(sFee);
            }
        });

        et_receiver_account = root.findViewById(R.id.et_new_coin_name);
        // The receiver field takes no typing. A tap opens the search dialog, so the field's text
        // is only ever set by onSearchedData.
        et_receiver_account.setInputType(InputType.TYPE_NULL);
        et_receiver_account.setFocusable(false);
        et_receiver_account.setClickable(true);
        et_receiver_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, an empty string goes to unWrapCoinName, and
                // clickOpenDialogSearchReceiver then refuses an empty coin name with a toast.
                String stringSenderAccount = "";
                if (spinner_sender_account_list != null && spinner_sender_account_list.getSelectedItem() != null) {
                    stringSenderAccount = spinner_sender_account_list.getSelectedItem().toString();
                }

                String coinName = CoinNameUtil.unWrapCoinName(stringSenderAccount);

                clickOpenDialogSearchReceiver(coinName);
            }
        });

        et_fee = root.findViewById(R.id.et_fee);
        // The fee field cannot be edited or tapped, and it starts at "0". clickSendCoins rejects a
        // fee of zero, so an amount must be typed first so that the watcher fills in a real fee.
        et_fee.setInputType(InputType.TYPE_NULL);
        et_fee.setFocusable(false);
        et_fee.setClickable(false);
        et_fee.setText("0");

        et_memo = root.findViewById(R.id.et_memo);

        et_expirydate = root.findViewById(R.id.et_expirydate);
        // The expiry date can only be set through the calendar dialog, which writes it back
        // through onDateChosen.
        et_expirydate.setInputType(InputType.TYPE_NULL);
        et_expirydate.setFocusable(false);
        et_expirydate.setClickable(true);
        et_expirydate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOpenShowCalendar();
            }
        });


        // Fills the spinner. When no account is stored it shows a toast and the spinner keeps no
        // adapter, so clickSendCoins later stops at its selected-item check.
        addSenderAccountListItemsOnSpinner();

        btn_generate_check = root.findViewById(R.id.btn_generate_check);
        // The button starts in the same state that enableUIs(true) gives it: enabled and fully
        // opaque.
        btn_generate_check.setAlpha(1);
        btn_generate_check.setEnabled(true);
        btn_generate_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSendCoins();
            }
        });

        return root;
    }

    /**
     * Finds the user's OKAMUA account row by a salted SHA-512 hash of "OKAMUA__" plus the user's
     * email; for the email x@y, the hashed text is "OKAMUA__x@y". It then shows that row's balance
     * and its wrapped coin name and address. With no row found, it shows a toast and both fields
     * stay empty.
     */
    public void setOKamuaAccount() {
        String strCoinNameAndEmail = "OKAMUA" + "__" + GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME, "setOKamuaAccount, strCoinNameAndEmail=" + strCoinNameAndEmail);
        // The same salt and "coin__email" format are used in onItemSelected and clickSendCoins.
        // The hash has to match the key the rows were stored under, so changing either one breaks
        // every lookup.
        final String coinNameEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", strCoinNameAndEmail);

        AccountInfoDBHelper helper = new AccountInfoDBHelper(root.getContext());
        AccountInfo accountInfoItem = helper.getRow(coinNameEmailHash);
        // The helper is closed right after the single read. The row object stays usable after
        // that.
        helper.close();

        if (accountInfoItem == null) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_okamua_account));
            return;
        }

        // A null or empty stored balance is shown as "0". clickSendCoins then rejects the send
        // because the OKAMUA balance is not above zero.
        String balance = "0";
        if (accountInfoItem.getCurrentBalance() != null && accountInfoItem.getCurrentBalance().isEmpty() == false) {
            balance = accountInfoItem.getCurrentBalance();
        }
        Log.d(TAG_NAME,"setOKamuaAccount, balance="+balance);
        et_okamua_balance.setText(balance);

        // The balance has already been written at this point, so a row with no coin name or
        // address still shows its balance and only the account text stays blank.
        if (accountInfoItem == null ||
                accountInfoItem.getCoinName() == null || accountInfoItem.getCoinName().isEmpty() ||
                accountInfoItem.getAddress() == null || accountInfoItem.getAddress().isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_okamua_account));
            return;
        }

        // The wrapped coin name is followed straight by the trimmed address. Later code splits
        // such text on ":" and takes the second piece as the address.
        String accountText = String.format("%s%s",
                CoinNameUtil.wrapCoinName(accountInfoItem.getCoinName()), accountInfoItem.getAddress().trim());

        et_okamua_account.setText(accountText);
    }

    /**
     * Opens the receiver search for the sender's coin name. The dialog's result comes back through
     * onSearchedData.
     */
    public void clickOpenDialogSearchReceiver(String coinName) {
        Log.d(TAG_NAME, "clickOpenDialogSearchReceiver, coinName=" + coinName);

        // An empty coin name means no sender is selected yet, so the dialog does not open.
        if (coinName == null || coinName.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_no_account_message));
            return;
        }

        DialogSearchReceiver dialog = new DialogSearchReceiver();
        // Making this fragment the target, with its request code, is what lets the dialog call
        // back onSearchedData.
        dialog.setTargetFragment(this, MyConfig.DIALOG_SEARCH_RECEIVER);

        Bundle bundle = new Bundle();
        bundle.putString(MyConfig.KEY_SEARCH_RECEIVER_COIN_NAME, coinName);

        dialog.setArguments(bundle);

        dialog.show(getFragmentManager(), "Dialog SearchReceiver");
    }

    /**
     * The chosen date comes back through onDateChosen.
     */
    public void clickOpenShowCalendar() {
        DialogShowCalendar dialog = new DialogShowCalendar();
        dialog.setTargetFragment(this, MyConfig.DIALOG_SHOW_CALENDAR);

        dialog.show(getFragmentManager(), "Dialog ShowCalendar");
    }

    /**
     * Accepts a receiver from the search dialog only when its coin name matches that of the
     * selected sender. For example, a receiver whose unwrapped coin name differs from the sender's
     * gets a toast instead.
     */
    public void onSearchedData(String receiverAccount) {
        if (receiverAccount == null || receiverAccount.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_no_receiver_account_message));
            return;
        }

        Log.d(TAG_NAME, "onSearchedData, receiverAccount=" + receiverAccount);

        String senderAccount = "";
        if (spinner_sender_account_list != null && spinner_sender_account_list.getSelectedItem() != null) {
            senderAccount = spinner_sender_account_list.getSelectedItem().toString();
        }

        String coinName_Sender = CoinNameUtil.unWrapCoinName(senderAccount);
        String coinName_Receiver = CoinNameUtil.unWrapCoinName(receiverAccount);

        Log.d(TAG_NAME, "onSearchedData, senderAccount=" + senderAccount);
        Log.d(TAG_NAME, "onSearchedData, coinName_Sender=" + coinName_Sender);
        Log.d(TAG_NAME, "onSearchedData, coinName_Receiver=" + coinName_Receiver);

        // On a mismatch the field keeps its earlier receiver, if it had one. clickSendCoins checks
        // the coin names again before sending.
        if (coinName_Receiver.equals(coinName_Sender) == true) {
            et_receiver_account.setText(receiverAccount);
        } else {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_coin_kind_not_same));
            return;
        }
    }

    /**
     * Fills the spinner with one entry per stored account of the current user, in the same
     * wrapped-coin-plus-address form as the OKAMUA field, but with the address not trimmed.
     * Returns false, with a toast, when the user has no account.
     */
    public boolean addSenderAccountListItemsOnSpinner() {
        AccountInfoDBHelper helper = new AccountInfoDBHelper(root.getContext());

        List<AccountInfo> listAccountInfo = helper.getAll(GlobalDataManager.getInstance().getUserEmail());
        helper.close();

        if(listAccountInfo.size() > 0) {
            List<String> listSenderAccount = new ArrayList<String>();

            for(AccountInfo accountInfoItem : listAccountInfo) {
                String accountText = String.format("%s%s",
                        CoinNameUtil.wrapCoinName(accountInfoItem.getCoinName()), accountInfoItem.getAddress());

                listSenderAccount.add(accountText);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(root.getContext(),
                    android.R.layout.simple_spinner_item, listSenderAccount);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Setting an adapter with entries normally makes the spinner select the first entry,
            // which reaches onItemSelected and fills the current balance.
            spinner_sender_account_list.setAdapter(adapter);

        } else {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_no_account_message));
            return false;
        }

        return true;
    }

    /**
     * Takes a spinner entry's text, finds its stored row by address and by the coin-name and email
     * hash, and shows that account's balance.
     */
    public void onItemSelected(String text) {
        Log.v(TAG_NAME, "onItemSelected, item=" + text);

        // The text must contain a ":" with the address after it. data[1] is the piece between the
        // first and second colons.
        String data[] = text.split(":");

        String coinName = CoinNameUtil.unWrapCoinName(text);
        String address = data[1];
        String strCoinNameAndEmail = coinName + "__" + GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME, "onItemSelected, strCoinNameAndEmail=" + strCoinNameAndEmail);
        String coinNameEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", strCoinNameAndEmail);

        AccountInfoDBHelper helper = new AccountInfoDBHelper(root.getContext());
        // This lookup uses both the address and the hash, so two accounts of the same coin are
        // told apart by address.
        AccountInfo accountInfo = helper.getRow(address, coinNameEmailHash);
        helper.close();

        // A missing or empty stored balance is shown as "0", which later fails the balance check
        // in clickSendCoins.
        String balance = "0";
        if (accountInfo.getCurrentBalance() != null && accountInfo.getCurrentBalance().isEmpty() == false) {
            balance = accountInfo.getCurrentBalance();
        }

        et_current_balance.setText(balance);
    }

    // IBaseRequestMsg override 개체
    public JSONObject makeJsonObject(String... params) {
        // Expects the ten values in this order: coin name, hash, sender address, amount, fee,
        // receiver address, memo, signing key, encryption key, expiry date. Returns null when no
        // values are given.
        JSONObject jsonObject = null;

        if (params != null && params.length > 0) {
            final String coinName = params[0];
            final String coinNameEmailHash = params[1];
            final String senderAccount = params[2];
            final String amount = params[3];
            final String fee = params[4];
            final String receiverAccount = params[5];
            final String memo = params[6];
            final String privateKey = params[7];
            final String privateKeyForEncryption = params[8];
            final String expirydate = params[9];

            Log.v(TAG_NAME, "makeJsonObject, coinName=" + coinName);
            Log.v(TAG_NAME, "makeJsonObject, coinNameEmailHash=" + coinNameEmailHash);
            Log.v(TAG_NAME, "makeJsonObject, senderAccount=" + senderAccount);
            Log.v(TAG_NAME, "makeJsonObject, amount=" + amount);
            Log.v(TAG_NAME, "makeJsonObject, fee=" + fee);
            Log.v(TAG_NAME, "makeJsonObject, receiverAccount=" + receiverAccount);
            Log.v(TAG_NAME, "makeJsonObject, memo=" + memo);
            Log.v(TAG_NAME, "makeJsonObject, expiryDate=" + expirydate);

            final String latitude = GlobalDataManager.getInstance().getLatitude();
            final String longitude = GlobalDataManager.getInstance().getLongitude();
            final String token = GlobalDataManager.getInstance().getUserToken();
            final String strUserEmail = GlobalDataManager.getInstance().getUserEmail();
            final String strUserEmailCompanyDomain = GlobalDataManager.getInstance().getUserEmailOnlyCompanyNamePart();
            // The attestor account comes from global state and goes into the transaction, not into
            // the request body.
            final String accountForAttestor = GlobalDataManager.getInstance().getAccountForAttestor();

            Log.v(TAG_NAME, "makeJsonObject, coinName=" + coinName);
            Log.v(TAG_NAME, "makeJsonObject, latitude=" + latitude);
            Log.v(TAG_NAME, "makeJsonObject, longitude=" + longitude);
            Log.v(TAG_NAME, "makeJsonObject, userEmail=" + strUserEmail);
            Log.v(TAG_NAME, "makeJsonObject, userEmailOnlyCompanyNamePart=" + strUserEmailCompanyDomain);
            Log.v(TAG_NAME, "makeJsonObject, accountForAttestor=" + accountForAttestor);

            String fullAccount = senderAccount + "__" + coinNameEmailHash;
            Log.d(TAG_NAME, "makeJsonObject, fullAccount=" + fullAccount);

            // The expiry text picked in the calendar is parsed and turned into the same
            // millisecond string format used for the creation time below.
            Date dateTimeExpiry = DateUtil.fromStrToDate(expirydate);
            String finalExpiryDate = DateUtil.fromDateToStrMilliSeconds(dateTimeExpiry);
            Log.d(TAG_NAME, "makeJsonObject, finalExpiryDate=" + finalExpiryDate);

            // The arguments are positional and must follow the order of Transaction's constructor.
            // The empty strings fill fields a check does not use, and the second-to-last argument
            // stamps the creation time as now.
            Transaction transaction = new Transaction(
                    TransactionType.SEND_CHECK
                    , coinName
                    , coinNameEmailHash
                    , senderAccount
                    , receiverAccount
                    , amount
                    , accountForAttestor
                    , fee
                    , ""
                    , ""
                    , ""
                    , memo
                    , ""
                    , ""
                    , ""
                    , DateUtil.fromDateToStrMilliSeconds(new Date())

                    , finalExpiryDate
            );

            // Signs the transaction with the trimmed signing key. SignedTransaction then provides
            // the transaction JSON, its size and its signature as strings.
            SignedTransaction signedTransaction = new SignedTransaction(transaction, privateKey.trim());
            Log.d(TAG_NAME, "makeJsonObject, signedTransaction.getJsonTransaction()=" + signedTransaction.getJsonTransaction());
            Log.d(TAG_NAME, "makeJsonObject, signedTransaction.getJsonTransactionSize()=" + signedTransaction.getJsonTransactionSize());
            Log.d(TAG_NAME, "makeJsonObject, signedTransaction.getJsonTransactionSignature()=" + signedTransaction.getJsonTransactionSignature());

            // The JSON goes through the long-message encrypt call, while the size and the
            // signature go through the single-value call. All three use the separate encryption
            // key.
            String encryptedJsonTransaction =
                    ACKeyUtil.encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKeyData(privateKeyForEncryption, signedTransaction.getJsonTransaction().trim());
            String encryptedJsonTransactionSize =
                    ACKeyUtil.encryptWithPrivateKeyData(privateKeyForEncryption, signedTransaction.getJsonTransactionSize().trim());
            String encryptedJsonTransactionSignature =
                    ACKeyUtil.encryptWithPrivateKeyData(privateKeyForEncryption, signedTransaction.getJsonTransactionSignature().trim());

            Log.d(TAG_NAME, "makeJsonObject, encryptedJsonTransaction=" + encryptedJsonTransaction);
            Log.d(TAG_NAME, "makeJsonObject, encryptedJsonTransactionSize=" + encryptedJsonTransactionSize);
            Log.d(TAG_NAME, "makeJsonObject, encryptedJsonTransactionSignature=" + encryptedJsonTransactionSignature);

            // The request body holds the token, the three encrypted parts and the hash. The
            // location and IP keys are always sent as empty strings here, whatever values global
            // state holds.
            Map<String, String> params_json = new HashMap<>();
            params_json.put("latitude", "");
            params_json.put("longitude", "");
            params_json.put("senderIP", "");
            params_json.put("token", token);
            params_json.put("jsonTransaction", encryptedJsonTransaction.trim());
            params_json.put("jsonTransactionSize", encryptedJsonTransactionSize.trim());
            params_json.put("jsonTransactionSignature", encryptedJsonTransactionSignature.trim());
            params_json.put("coinNameEmailHash", coinNameEmailHash);

            jsonObject = new JSONObject(params_json);
        }

        return jsonObject;
    }

    /**
     * Takes the same ten values as makeJsonObject, builds the body from them and queues it with
     * the caller's two listeners. With no values, nothing is sent.
     */
    public void sendRequest(
            Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener, String... params) {
        if (params != null && params.length > 0) {
            final String coinName = params[0];
            final String coinNameEmailHash = params[1];
            final String senderAccount = params[2];
            final String amount = params[3];
            final String fee = params[4];
            final String receiverAccount = params[5];
            final String memo = params[6];
            final String privateKey = params[7];
            final String privateKeyForEncryption = params[8];
            final String expirydate = params[9];

            Log.v(TAG_NAME, "sendRequest, coinName=" + coinName);
            Log.v(TAG_NAME, "sendRequest, coinNameEmailHash=" + coinNameEmailHash);
            Log.v(TAG_NAME, "sendRequest, senderAccount=" + senderAccount);
            Log.v(TAG_NAME, "sendRequest, amount=" + amount);
            Log.v(TAG_NAME, "sendRequest, fee=" + fee);
            Log.v(TAG_NAME, "sendRequest, receiverAccount=" + receiverAccount);
            Log.v(TAG_NAME, "sendRequest, memo=" + memo);
            Log.v(TAG_NAME, "sendRequest, expiryDate=" + expirydate);

            JSONObject jsonObject = makeJsonObject(coinName
                    , coinNameEmailHash
                    , senderAccount
                    , amount
                    , fee
                    , receiverAccount
                    , memo
                    , privateKey
                    , privateKeyForEncryption
                    , expirydate
            );

            // A null body shows a toast and nothing is queued.
            if (jsonObject == null) {
                ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_check_success_input_error));
                return;
            }

            // The request object carries the body and both listeners, so the reply reaches
            // onResponse or onErrorResponse in clickSendCoins.
            CallSendCheckRequest jsonObjectRequest = new CallSendCheckRequest(jsonObject, responseListener, errorListener);

            // The retry count and backoff keep Volley's defaults.
            RetryPolicy policy = new DefaultRetryPolicy(
                    MyConfig.VOLLEY_TIME_OUT,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(policy);

            // One RequestQueue serves every send; onDestroy stops it.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(root.getContext());

            // The call returns at once. Volley delivers the reply or the error later on the main
            // thread.
            requestQueue.add(jsonObjectRequest);
        }
    }

    @Override
    public void onDestroy() {
        // There is only a queue to stop once a send has happened.
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);   // a reply after the screen is gone is dropped
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles a reply whose "css" is "success". It reads "msg", "redirect" and "extra", updates
     * stored balances from extra, and shows the check's QR code. A missing key throws a
     * JSONException, which the listener turns into a toast and a move to login. enableUIs(true) is
     * not called on this path.
     */
    public void responseSuccess(JSONObject response) throws JSONException {
        img_loading.setVisibility(View.INVISIBLE);

        String msg = response.get("msg").toString();
        String fullAccount = response.get("redirect").toString();
        String extra = response.get("extra").toString();
        Log.d(TAG_NAME, "responseSuccess, msg=" + msg);
        Log.d(TAG_NAME, "responseSuccess, fullAccount=" + fullAccount);
        Log.d(TAG_NAME, "responseSuccess, extraJson=" + extra);

        // The redirect must have the form "address__hash". Both parts are only logged.
        String[] dataAccount = fullAccount.split("__");

        final String address = dataAccount[0];
        final String coinNameEmailHash = dataAccount[1];
        Log.d(TAG_NAME, "responseSuccess, pureAddress=" + address);
        Log.d(TAG_NAME, "responseSuccess, pureCoinNameEmailHash=" + coinNameEmailHash);

        img_loading.setVisibility(View.INVISIBLE);
        String finalQRCode = "";
        String coinName = "";
        // The extra text is parsed with Gson. If it is empty or parses to null, the QR code and
        // coin name stay "" and the dialog still opens with them.
        if (extra != null && extra.isEmpty() == false) {
            Gson gson = new Gson();
            ReturnUserAccountListData returnUserAccountListData = gson.fromJson(extra, ReturnUserAccountListData.class);
            if (returnUserAccountListData != null) {
                Log.v(TAG_NAME, "responseSuccess, accountForAttestor=" + returnUserAccountListData.getAccountForAttestor());

                // Indexes the returned sub-accounts by address. If two share an address, the later
                // one wins.
                Map<String, ReturnUserAccountListData.SubUserAccount> map = new HashMap<>();
                for(ReturnUserAccountListData.SubUserAccount subUserAccountItem : returnUserAccountListData.getSubUserAccountList()) {
                    map.put(subUserAccountItem.getAccountAddress(), subUserAccountItem);
                }

                AccountInfoDBHelper helper = new AccountInfoDBHelper(root.getContext());
                List<AccountInfo> listAccountInfo = helper.getAll(GlobalDataManager.getInstance().getUserEmail());
                // A stored account is updated only when its address appears in the reply. Its
                // balance is replaced by that sub-account's coin count and written back row by
                // row.
                if(listAccountInfo != null && listAccountInfo.size() > 0 && map.size() > 0) {
                    for(AccountInfo accountInfoItem : listAccountInfo) {
                        ReturnUserAccountListData.SubUserAccount subUserAccountItem = map.get(accountInfoItem.getAddress());
                        if(subUserAccountItem != null) {
                            accountInfoItem.setCurrentBalance(subUserAccountItem.getCoins());
                            helper.updateRow(accountInfoItem);
                        }
                    }
                }
                // The helper stays open across the updates and is closed once after them.
                helper.close();

                finalQRCode = returnUserAccountListData.getFinalQrCode();
                coinName = returnUserAccountListData.getCoinName();
            }
        }
        Log.d(TAG_NAME, "responseSuccess, finalQRCode=" + finalQRCode);
        Log.d(TAG_NAME, "responseSuccess, coinName=" + coinName);
        // The expiry date is passed as it appears in the field, not in the millisecond form sent
        // to the server.
        openDialogShowNoteQRCode(
                finalQRCode
                , getString(R.string.str_fragment_send_check_title_text)
                , et_expirydate.getText().toString()
                , coinName);

        ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_check_success_send_check));
    }

    /**
     * Handles a reply whose "css" is not "success", or one of three characters or fewer. An empty
     * redirect sends the user to login. Otherwise it shows a toast and unlocks the form for
     * another try.
     */
    public void responseFailure(JSONObject response) throws JSONException {
        String msg = response.get("msg").toString();
        String fullAccount = response.get("redirect").toString();

        if (fullAccount == null || fullAccount.isEmpty()) {
            GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
            return;
        }

        // As in responseSuccess, the redirect is split into an address and a hash that are only
        // logged.
        String[] dataAccount = fullAccount.split("__");

        final String address = dataAccount[0];
        final String coinNameEmailHash = dataAccount[1];
        Log.d(TAG_NAME, "responseFailure, pureAddress=" + address);
        Log.d(TAG_NAME, "responseFailure, pureCoinNameEmailHash=" + coinNameEmailHash);

        ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_check_failure_send_check));
        enableUIs(true);
    }

    /**
     * Passes the four strings to the QR code dialog under the MyConfig keys. Being the target
     * fragment lets the dialog call onSavedPath.
     */
    public void openDialogShowNoteQRCode(String qr_code, String note_name, String expiry_date, String coin_name) {
        Log.d(TAG_NAME, "openDialogShowNoteQRCode, qrCode=" + qr_code);
        Log.d(TAG_NAME, "openDialogShowNoteQRCode, noteName=" + note_name);
        Log.d(TAG_NAME, "openDialogShowNoteQRCode, expiryDate=" + expiry_date);
        Log.d(TAG_NAME, "openDialogShowNoteQRCode, coinName=" + coin_name);

        DialogShowNoteQRCode dialogShowNoteQRCode = new DialogShowNoteQRCode();
        Bundle bundle = new Bundle();
        bundle.putString(MyConfig.KEY_NOTE_QR_CODE, qr_code);
        bundle.putString(MyConfig.KEY_NOTE_NAME, note_name);
        bundle.putString(MyConfig.KEY_NOTE_EXPIRY_DATE, expiry_date);
        bundle.putString(MyConfig.KEY_NOTE_COIN_NAME, coin_name);

        dialogShowNoteQRCode.setArguments(bundle);
        dialogShowNoteQRCode.setTargetFragment(this, MyConfig.DIALOG_SHOW_NOTE_QR_CODE);

        dialogShowNoteQRCode.show(getFragmentManager(), "Dialog ShowNoteQRCode");
    }

    /**
     * Checks in order: a positive OKAMUA balance, a selected sender, a positive sender balance, an
     * amount of at least 0.01, a positive fee, enough OKAMUA balance for the fee and enough sender
     * balance for the amount, a receiver, an expiry date, matching coin names and a valid memo.
     * The first check to fail shows its toast and stops. After that it looks up the sender's keys,
     * sends, and locks the form.
     */
    private void clickSendCoins() {
        String sOkamuaCurrentBalance = et_okamua_balance.getText().toString();
        if (sOkamuaCurrentBalance == null || sOkamuaCurrentBalance.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_okamua_balance));
            return;
        }
        String formattedSOkamuaCurrentBalance = MoneyFormatUtil.toFormattedString(sOkamuaCurrentBalance);
        // MyBigDecimalUtil.comp is used like compareTo on decimal strings, so a result of zero or
        // less means the balance is not above zero.
        if (MyBigDecimalUtil.comp(formattedSOkamuaCurrentBalance, "0") <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_okamua_balance));
            return;
        }

        if (spinner_sender_account_list.getSelectedItem() == null) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_no_sender_account_message));
            return;
        }

        String senderAccount = "";
        if (spinner_sender_account_list.getSelectedItem() != null) {
            senderAccount = spinner_sender_account_list.getSelectedItem().toString();
        }

        if (senderAccount == null || senderAccount.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_no_sender_account_message));
            return;
        }

        Log.d(TAG_NAME, "clickSendCoins, senderAccount=" + senderAccount);

        // The value checked here is the balance of the account selected in the spinner, as set by
        // onItemSelected.
        String sCurrentBalance = et_current_balance.getText().toString();
        if (sCurrentBalance == null || sCurrentBalance.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_no_balance));
            return;
        }
        String sFormattedCurrentBalance = MoneyFormatUtil.toFormattedString(sCurrentBalance);
        if (MyBigDecimalUtil.comp(sFormattedCurrentBalance, "0") <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_no_balance));
            return;
        }

        String amount = et_amount_sent.getText().toString();
        if (amount == null || amount.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_no_allowed_too_small_amout));
            return;
        }

        Log.d(TAG_NAME, "clickSendCoins, amount=" + amount);

        // Amounts are compared in formatted form, but the amount sent further down is the raw text
        // from the field.
        String changedValue = MoneyFormatUtil.toFormattedString(amount);
        if (MyBigDecimalUtil.comp(changedValue, "0") <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_no_allowed_too_small_amout));
            return;
        }

        Log.d(TAG_NAME, "clickSendCoins, changedValue=" + changedValue);
        // Sets the smallest amount allowed. For example, "0.005" is rejected and "0.01" is
        // accepted.
        if (MyBigDecimalUtil.comp(changedValue, "0.01") < 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_no_allowed_too_small_amout));
            return;
        }

        String sFee = et_fee.getText().toString();
        if (sFee == null || sFee.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_no_fee_message));
            return;
        }

        Log.d(TAG_NAME, "clickSendCoins, fee=" + sFee);

        // The fee field starts at "0", so this check also catches a fee that was never worked out
        // from an amount.
        String sFormattedFee = MoneyFormatUtil.toFormattedString(sFee);
        if (MyBigDecimalUtil.comp(sFormattedFee, "0") <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_no_fee_message));
            return;
        }

        Log.d(TAG_NAME, "clickSendCoins, sFee=" + sFormattedFee);

        // The fee is paid from the OKAMUA account shown by setOKamuaAccount and the amount from the
        // sender account; each is compared on its own, their sum is not checked.
        if (MyBigDecimalUtil.comp(formattedSOkamuaCurrentBalance, sFormattedFee) < 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_enough_okamua_balance));
            return;
        }

        // Equal values pass. With a balance of 5, an amount of 5 is accepted and 5.5 is rejected.
        if (MyBigDecimalUtil.comp(sFormattedCurrentBalance, changedValue) < 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_coins_no_enough_balance));
            return;
        }

        String receiverAccount = et_receiver_account.getText().toString();
        if (receiverAccount == null || receiverAccount.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_no_receiver_account_message));
            return;
        }

        Log.d(TAG_NAME, "clickSendCoins, receiverAccount=" + receiverAccount);

        String expiryDate = et_expirydate.getText().toString();
        if (expiryDate == null || expiryDate.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_no_expiry_date));
            return;
        }

        Log.d(TAG_NAME, "clickSendCoins, expiryDate=" + expiryDate);

        String coinName_Sender = CoinNameUtil.unWrapCoinName(senderAccount);
        String coinName_Receiver = CoinNameUtil.unWrapCoinName(receiverAccount);

        Log.d(TAG_NAME, "clickSendCoins, coinName_Sender=" + coinName_Sender);
        Log.d(TAG_NAME, "clickSendCoins, coinName_Receiver=" + coinName_Receiver);

        // Either coin name being empty is reported with the same coin-mismatch message.
        if (coinName_Sender == null || coinName_Sender.isEmpty() ||
                coinName_Receiver == null || coinName_Receiver.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_coin_kind_not_same));
            return;
        }

        if (coinName_Receiver.equals(coinName_Sender) == false) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_check_coin_kind_not_same));
            return;
        }

        String memo = et_memo.getText().toString();
        Log.d(TAG_NAME, "clickSendCoins, memo=" + memo);

        // The memo length or content rule lives in ValidatorUtil. An empty memo is passed to it
        // like any other value.
        if (ValidatorUtil.isCorrectBigMemo(memo) == false) {
            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_check_max_memo));
            return;
        }

        // Both entries are split on ":" and the piece after the first colon becomes the bare
        // address sent in the transaction. Each entry must contain a colon.
        String[] data = senderAccount.split(":");
        String coinName = CoinNameUtil.unWrapCoinName(senderAccount);
        String pureSenderAccount = data[1];

        Log.d(TAG_NAME, "clickGenerateQRCode, coinName=" + coinName);
        Log.d(TAG_NAME, "clickGenerateQRCode, pureSenderAccount=" + pureSenderAccount);

        data = receiverAccount.split(":");
        String coinNameForReceiver = CoinNameUtil.unWrapCoinName(receiverAccount);
        String pureReceiverAccount = data[1];

        Log.d(TAG_NAME, "clickGenerateQRCode, coinNameForReceiver=" + coinNameForReceiver);
        Log.d(TAG_NAME, "clickGenerateQRCode, pureReceiverAccount=" + pureReceiverAccount);

        String strCoinNameAndEmail = coinName + "__" + GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME, "clickGenerateQRCode, strCoinNameAndEmail=" + strCoinNameAndEmail);
        // The hash is built from the sender's coin name, the same way as in onItemSelected, so it
        // finds the same stored row.
        String coinNameEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", strCoinNameAndEmail);

        Log.d(TAG_NAME, "clickGenerateQRCode, coinNameEmailHash=" + coinNameEmailHash);

        AccountInfoDBHelper helper = new AccountInfoDBHelper(root.getContext());
        AccountInfo accountInfo = helper.getRow(pureSenderAccount, coinNameEmailHash);
        helper.close();

        // With no matching row, the method returns without a toast. Nothing is sent and the form
        // stays enabled.
        if (accountInfo == null) return;

        // The reply counts as a success only when its "css" value equals "success". A body of
        // three characters or fewer, such as "{}", goes straight to responseFailure.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {
                try {
                    Log.v(TAG_NAME, "Response=" + response.toString());

                    boolean success = false;
                    if (response != null && response.toString().length() > 3) {
                        // A reply with no "css" key throws here. The catch below then shows a
                        // toast, unlocks the form and moves to login.
                        success = response.get("css").equals("success");
                    }

                    if (success == false) {
                        responseFailure(response);
                    } else {
                        responseSuccess(response);
                    }
                } catch (JSONException e) {
                    ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_check_failure_send_check));
                    enableUIs(true);
                    Log.e(TAG_NAME, e.getMessage());
                    GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                }
            }
        };

        // Covers every Volley error, including a timeout after the retries run out. The form is
        // unlocked and the user is sent to login.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_check_failure_send_check));
                enableUIs(true);
                Log.e(TAG_NAME, "onErrorResponse, error");
                GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
            }
        };

        // The order of these arguments must match indices 0 to 9 in sendRequest and
        // makeJsonObject. The amount and the fee go out as typed, not formatted.
        sendRequest(listener, errorListener
                , coinName
                , coinNameEmailHash
                , pureSenderAccount
                , amount
                , sFee
                , pureReceiverAccount
                , memo
                , accountInfo.getPrivateKey()
                , accountInfo.getPrivateKeyForEncryption()
                , expiryDate
        );

        // The form is locked after the request is queued. Volley delivers on the main thread only
        // after this method returns, so no reply can run before this line.
        enableUIs(false);
    }

    /**
     * Switches the form's inputs and the button between usable and locked. The loading image is
     * shown only while locked, and the button is drawn at half opacity while locked. The expiry
     * field is not in this list, so it stays tappable either way.
     */
    private final void enableUIs(boolean enabled) {
        spinner_sender_account_list.setEnabled(enabled);
        et_receiver_account.setEnabled(enabled);
        et_amount_sent.setEnabled(enabled);
        et_fee.setEnabled(enabled);
        et_memo.setEnabled(enabled);

        int loadingVisibility = View.VISIBLE;
        if (enabled) loadingVisibility = View.INVISIBLE;
        img_loading.setVisibility(loadingVisibility);

        btn_generate_check.setEnabled(enabled);
        if (enabled == true) {
            btn_generate_check.setAlpha(1);
        } else {
            btn_generate_check.setAlpha(0.5f);
        }
    }

    /**
     * Stores the calendar's text as is. makeJsonObject later parses it with
     * DateUtil.fromStrToDate, so the dialog's format and that parser have to agree.
     */
    public void onDateChosen(String expirydate) {
        Log.d(TAG_NAME, "onDateChosen, selectedDate=" + expirydate);

        et_expirydate.setText(expirydate);
    }

    /**
     * The path from the QR code dialog is only logged.
     */
    public void onSavedPath(String path) {
        Log.d(TAG_NAME, "onSavedPath, path=" + path);
    }
}
