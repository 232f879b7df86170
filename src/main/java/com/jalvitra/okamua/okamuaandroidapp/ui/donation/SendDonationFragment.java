/*
 * Runs the screen where the user makes a donation note from one of their locally stored accounts.
 * onCreateView wires the views, shows the OKAMUA account and its balance, and fills the sender
 * spinner from the local database. Choosing a spinner entry leads to onItemSelected, which fills
 * the sender balance. Typing an amount recomputes the fee. The button runs clickSendCoins, which
 * validates the form and calls sendRequest; sendRequest uses makeJsonObject to sign and encrypt a
 * SEND_DONATION transaction, then queues it on a lazily created Volley queue. The reply goes to
 * responseSuccess, which updates stored balances and opens a QR dialog, or to responseFailure.
 * enableUIs(false) locks the form while a request is pending.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.donation;

import android.os.Bundle;
import android.text.Editable;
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
 * The IBaseRequestMsg methods build, send and handle the donation request. The two dialog listener
 * interfaces let the calendar and QR dialogs report back here, because each dialog is given this
 * fragment as its target fragment along with a request code from MyConfig.
 */
public class SendDonationFragment extends MyFragment implements IBaseRequestMsg, DialogShowCalendar.OnCompleteListener, DialogShowNoteQRCode.OnCompleteListener {

    private static final String TAG_NAME = "SendDonationFra=>";
    private View root;
    private Spinner spinner_sender_account_list;
    private Button btn_send_donation;
    private EditText et_okamua_account;
    private EditText et_okamua_balance;
    private EditText et_current_balance;
    private EditText et_amount_sent;
    private EditText et_fee;
    private EditText et_memo;
    private EditText et_expirydate;
    private TextView textTitle;
    private ImageView img_loading;
    /**
     * Created only when the first request is sent, then reused for later ones. onDestroy cancels
     * and stops it.
     */
    private RequestQueue requestQueue;

    public SendDonationFragment() {
        // Required empty public constructor
    }

    /**
     * Order matters here: the two OKAMUA fields are looked up before setOKamuaAccount writes to
     * them. The amount watcher is registered before et_fee is assigned, which works only because
     * the watcher reads et_fee when the text changes, and the user cannot type before this method
     * returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_send_donation, container, false);

        textTitle = root.findViewById(R.id.tv_fragment_send_donation_title);
        textTitle.setText(getString(R.string.str_fragment_send_donation_title_text));

        // Set toolbar title
        Toolbar mToolbar = getActivity().findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.str_fragment_send_donation_title_text));

        spinner_sender_account_list = root.findViewById(R.id.spinner_sender_account_list);
        spinner_sender_account_list.setOnItemSelectedListener(new SenderAccountListOnItemSelectedListener(this));

        et_okamua_account = root.findViewById(R.id.et_okamua_account);
        et_okamua_balance = root.findViewById(R.id.et_okamua_balance);
        this.setOKamuaAccount();

        img_loading = root.findViewById(R.id.gif_loading);
        // Plays the animated loading drawable in img_loading. Only its visibility changes later,
        // through enableUIs and responseSuccess.
        GlideDrawableImageViewTarget gifImage = new GlideDrawableImageViewTarget(img_loading);
        Glide.with(root.getContext())
                .load(R.drawable.loading)
                .into(gifImage);

        et_current_balance = root.findViewById(R.id.et_current_balance);
        // The sender balance starts at "0" and is read-only; onItemSelected is the only code that
        // rewrites it. clickSendCoins rejects a balance of zero or less, so a donation can't go
        // out until a selected account shows a positive balance.
        et_current_balance.setText("0");
        et_current_balance.setEnabled(false);

        et_amount_sent = root.findViewById(R.id.et_amount_sent);
        et_amount_sent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.d(TAG_NAME, "et_amount_sent, beforeTextChanged");
            }

            // 1) beforeTextChanged
            // 2) onTextChanged
            // 3) afterTextChanged
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.d(TAG_NAME, "et_amount_sent, onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(TAG_NAME, "et_amount_sent, afterTextChanged");
                String sAmount     = et_amount_sent.getText().toString();

                // Skips an empty field and a lone ".", so a half-typed number produces no error
                // toast; in those cases et_fee keeps whatever value it last had.
                if(sAmount != null && !sAmount.isEmpty() && !sAmount.equals(".")) {
                    // When the format is rejected, the method returns before the fee is
                    // recalculated, so the fee shown still belongs to the previous valid amount.
                    if(!MoneyCheckUtil.isCorrectCoinFormat(sAmount)) {
                        Log.d(TAG_NAME, getString(R.string.str_fragment_send_donation_specail_character_error));
                        ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_donation_specail_character_error));
                        return;
                    }

                    // The amount is normalised by MoneyFormatUtil before CalFeeUtil derives the
                    // fee. Because et_fee can't be edited, this line and the initial "0" are the
                    // only writers of the fee field.
                    String sFee = CalFeeUtil.calFee(MoneyFormatUtil.toFormattedString(sAmount));
                    Log.d(TAG_NAME, "et_amount_sent, setOnKeyListener, onKey, sFee=" + sFee);
                    et_fee.setText(sFee);
                }
            }
        });

        et_fee = root.findViewById(R.id.et_fee);
        // Input type 0 keeps the soft keyboard away, and turning off focus and clicks makes the
        // field display-only. Its starting "0" fails the fee check in clickSendCoins, so the user
        // must type an amount first.
        et_fee.setInputType(0);
        et_fee.setFocusable(false);
        et_fee.setClickable(false);
        et_fee.setText("0");

        et_memo = root.findViewById(R.id.et_memo);

        // Also display-only, but it stays clickable so that a tap opens the calendar dialog. Its
        // text is set only through onDateChosen.
        et_expirydate = root.findViewById(R.id.et_expirydate);
        // Disable a keyboard with et_expirydate
        et_expirydate.setInputType(0);
        et_expirydate.setFocusable(false);
        et_expirydate.setClickable(true);
        et_expirydate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOpenShowCalendar();
            }
        });

        this.addSenderAccountListItemsOnSpinner();

        btn_send_donation = root.findViewById(R.id.btn_send_donation);
        // Starts enabled at full opacity. enableUIs dims the button to 0.5 and disables it while a
        // request is in flight.
        btn_send_donation.setAlpha(1.0f);
        btn_send_donation.setEnabled(true);
        btn_send_donation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSendCoins();
            }
        });

        return root;
    }

    public void setOKamuaAccount() {
        String strCoinName = "OKAMUA";
        String strEmail          = GlobalDataManager.getInstance().getUserEmail();
        String strCoinNameAndEmail = strCoinName + "__" + strEmail;
        Log.d(TAG_NAME, "setOKamuaAccount, strCoinNameAndEmail=" + strCoinNameAndEmail);

        String salt = "#@$@#DFSAF@#$a" + "KOREA";
        String strCoinNameEmailHash = SHA512HashUtil.getHash(salt, strCoinNameAndEmail);

        AccountInfoDBHelper accountInfoDBHelper = new AccountInfoDBHelper(root.getContext());
        AccountInfo accountInfo = accountInfoDBHelper.getRow(strCoinNameEmailHash);
        accountInfoDBHelper.close();

        // If the okamua account does not exist, show the warning window.
        if(accountInfo == null) {
            // With no row, the balance field stays empty. clickSendCoins then stops at its first
            // check with the no-OKAMUA-balance toast.
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_okamua_account));
            return;
        }

        // Process  okamua balance
        String strBalance = "";
        // A null or empty stored balance is shown as "0", which also blocks sending later.
        if(accountInfo.getCurrentBalance() == null || accountInfo.getCurrentBalance().isEmpty()) {
            strBalance = "0";
        } else {
            strBalance = accountInfo.getCurrentBalance();
        }

        Log.d(TAG_NAME, "setOKamuaAccount, balance=" + strBalance);
        et_okamua_balance.setText(strBalance);

        // Process okamua account
        if(accountInfo == null || accountInfo.getCoinName() == null || accountInfo.getCoinName().isEmpty() ||
                accountInfo.getAddress() == null || accountInfo.getAddress().isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_okamua_account));
        } else {
            // The text is the wrapped coin name followed by the trimmed address. The spinner
            // entries use the same wrapped form.
            et_okamua_account.setText(CoinNameUtil.wrapCoinName(accountInfo.getCoinName()) + accountInfo.getAddress().trim());
        }
    }

    /**
     * Refuses a null or empty coin name with a toast. Otherwise it hands the coin name to the
     * search dialog in its arguments bundle and targets this fragment with the search-receiver
     * request code.
     */
    public void clickOpenDialogSearchReceiver(String coinName) {
        Log.d(TAG_NAME, "clickOpenDialogSearchReceiver, coinName=" + coinName);

        if(coinName == null || coinName.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_donation_no_account_message));
            return;
        }

        DialogSearchReceiver dialogSearchReceiver = new DialogSearchReceiver();
        dialogSearchReceiver.setTargetFragment(this, MyConfig.DIALOG_SEARCH_RECEIVER);

        Bundle bundle = new Bundle();
        bundle.putString(MyConfig.KEY_SEARCH_RECEIVER_COIN_NAME, coinName);
        dialogSearchReceiver.setArguments(bundle);

        dialogSearchReceiver.show(getFragmentManager(), "Dialog SearchReceiver");
    }

    /**
     * The calendar dialog targets this fragment, which implements its OnCompleteListener. The date
     * picked comes back through onDateChosen.
     */
    public void clickOpenShowCalendar() {
        DialogShowCalendar dialogShowCalendar = new DialogShowCalendar();
        dialogShowCalendar.setTargetFragment(this, MyConfig.DIALOG_SHOW_CALENDAR);

        dialogShowCalendar.show(getFragmentManager(), "Dialog ShowCalendar");
    }

    /**
     * Builds one spinner entry per stored account of the current user, each as the wrapped coin
     * name plus the address. Returns false with a toast when there are none; the spinner then has
     * no adapter, getSelectedItem is null, and clickSendCoins stops with the no-sender-account
     * toast.
     */
    public boolean addSenderAccountListItemsOnSpinner() {
        // UI setting for sender account list

        AccountInfoDBHelper accountInfoDBHelper = new AccountInfoDBHelper(root.getContext());
        List<AccountInfo> accountInfoList = accountInfoDBHelper.getAll(GlobalDataManager.getInstance().getUserEmail());
        accountInfoDBHelper.close();

        if(accountInfoList.size() <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_donation_no_account_message));
            return false;
        }

        // spinner에 출력할 Array List 만들기
        List<String> coinNameList = new ArrayList<String>();

        for (AccountInfo accountInfo : accountInfoList) {
            // Every consumer splits these strings on ':' and takes index 1 as the address. The
            // wrapped coin prefix and the address must therefore leave the address as the second
            // ':'-separated piece.
            coinNameList.add(CoinNameUtil.wrapCoinName(accountInfo.getCoinName()) +  accountInfo.getAddress());
        }

        // Array List 를 리스트 아답터로 변환 한다.
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(root.getContext(), android.R.layout.simple_spinner_item, coinNameList);

        // 리스트에서 보여질 모양을 지정한다.
        listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // 아답터 설정
        spinner_sender_account_list.setAdapter(listAdapter);

        return true;
    }

    @Override
    public void onItemSelected(String item) {
        Log.v(TAG_NAME, "onItemSelected, item=" + item);

        String[] items = item.split(":");
        String coinName = CoinNameUtil.unWrapCoinName(item);

        String address = items[1];

        String strCoinNameAndEmail = coinName + "__" + GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME, "onItemSelected, strCoinNameAndEmail=" + strCoinNameAndEmail);

        String salt = "#@$@#DFSAF@#$a" + "KOREA";
        String strCoinNameEmailHash = SHA512HashUtil.getHash(salt, strCoinNameAndEmail);

        AccountInfoDBHelper accountInfoDBHelper = new AccountInfoDBHelper(root.getContext());
        AccountInfo accountInfo = accountInfoDBHelper.getRow(address, strCoinNameEmailHash);
        accountInfoDBHelper.close();

        String currentBalance = "";
        if(accountInfo.getCurrentBalance() == null || accountInfo.getCurrentBalance().isEmpty()) {
            currentBalance = "0";
        } else {
            currentBalance = accountInfo.getCurrentBalance();
        }

        et_current_balance.setText(currentBalance);
    }

    /**
     * Expects the ten values in the order clickSendCoins passes them through sendRequest. With at
     * least one value, all the indices read up to 9 must exist, or an
     * ArrayIndexOutOfBoundsException is thrown. Returns null for a null or empty array, and
     * sendRequest turns that into an input-error toast.
     */
    @Override
    public JSONObject makeJsonObject(String... msgParams) {
        // Define params
        String coinName               = "";
        String coinNameEmailHash      = "";
        String senderAccount          = "";
        String amount                 = "";
        String fee                    = "";
        String receiverAccount        = "";
        String memo                   = "";
        String privateKey             = "";
        String privateKeyForEncryption             = "";
        String expiryDate             = "";

        if(msgParams != null && msgParams.length > 0) {
            coinName          = msgParams[0];
            coinNameEmailHash = msgParams[1];
            senderAccount     = msgParams[2];
            amount            = msgParams[3];
            fee               = msgParams[4];
            memo              = msgParams[6];
            privateKey        = msgParams[7];
            privateKeyForEncryption = msgParams[8];
            expiryDate        = msgParams[9];
        } else {
            return null;
        }

        Log.v(TAG_NAME, "makeJsonObject, coinName=" + coinName);
        Log.v(TAG_NAME, "makeJsonObject, coinNameEmailHash=" + coinNameEmailHash);
        Log.v(TAG_NAME, "makeJsonObject, senderAccount=" + senderAccount);
        Log.v(TAG_NAME, "makeJsonObject, amount=" + amount);
        Log.v(TAG_NAME, "makeJsonObject, fee=" + fee);
        Log.v(TAG_NAME, "makeJsonObject, receiverAccount=" + receiverAccount);
        Log.v(TAG_NAME, "makeJsonObject, memo=" + memo);
        Log.v(TAG_NAME, "makeJsonObject, expiryDate=" + expiryDate);

        String latitude           = GlobalDataManager.getInstance().getLatitude();
        String longitude          = GlobalDataManager.getInstance().getLongitude();
        String token              = GlobalDataManager.getInstance().getUserToken();
        String email              = GlobalDataManager.getInstance().getUserEmail();
        String company            = GlobalDataManager.getInstance().getUserEmailOnlyCompanyNamePart();
        String accountForAttestor = GlobalDataManager.getInstance().getAccountForAttestor();

        Log.v(TAG_NAME, "makeJsonObject, coinName=" + coinName);
        Log.v(TAG_NAME, "makeJsonObject, latitude=" + latitude);
        Log.v(TAG_NAME, "makeJsonObject, longitude=" + longitude);
        Log.v(TAG_NAME, "makeJsonObject, userEmail=" + email);
        Log.v(TAG_NAME, "makeJsonObject, userEmailOnlyCompanyNamePart=" + company);
        Log.v(TAG_NAME, "makeJsonObject, accountForAttestor=" + accountForAttestor);

        String fullAccount = senderAccount + "__" + coinNameEmailHash;
        Log.d(TAG_NAME, "makeJsonObject, fullAccount=" + fullAccount);

        // The picked date string is parsed by DateUtil and re-emitted as a millisecond string. The
        // text written by onDateChosen must therefore be in the format DateUtil.fromStrToDate
        // accepts.
        String finalExpiryDate = DateUtil.fromDateToStrMilliSeconds(DateUtil.fromStrToDate(expiryDate));
        Log.d(TAG_NAME, "makeJsonObject, finalExpiryDate=" + finalExpiryDate);

        Transaction transaction = null;
        // Builds a SEND_DONATION transaction carrying the coin, hash, sender address, amount, the
        // attestor account taken from GlobalDataManager, the fee and the memo. Its creation time
        // is the current moment as a millisecond string, and its expiry is the converted date.
        transaction = new Transaction(TransactionType.SEND_DONATION, coinName, coinNameEmailHash, senderAccount, "", amount,
                accountForAttestor, fee, "", "", "", memo, "",
                "", "", DateUtil.fromDateToStrMilliSeconds(new Date()), finalExpiryDate);

        // Signs with the trimmed private key. The signed transaction then provides the JSON text,
        // its size and its signature, which are each encrypted below.
        SignedTransaction signedTransaction = new SignedTransaction(transaction, privateKey.trim());
        Log.d(TAG_NAME, "makeJsonObject, signedTransaction.getJsonTransaction()=" + signedTransaction.getJsonTransaction());
        Log.d(TAG_NAME, "makeJsonObject, signedTransaction.getJsonTransactionSize()=" + signedTransaction.getJsonTransactionSize());
        Log.d(TAG_NAME, "makeJsonObject, signedTransaction.getJsonTransactionSignature()=" + signedTransaction.getJsonTransactionSignature());

        // All three parts are encrypted with the separate encryption key. The JSON body uses the
        // variant that turns one long message into one long encrypted string; the size and the
        // signature use the plain variant.
        String encryptedJsonTransaction = ACKeyUtil.encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKeyData(privateKeyForEncryption, signedTransaction.getJsonTransaction().trim());
        String encryptedJsonTransactionSize = ACKeyUtil.encryptWithPrivateKeyData(privateKeyForEncryption, signedTransaction.getJsonTransactionSize().trim());
        String encryptedJsonTransactionSignature = ACKeyUtil.encryptWithPrivateKeyData(privateKeyForEncryption, signedTransaction.getJsonTransactionSignature().trim());

        Log.d(TAG_NAME, "makeJsonObject, encryptedJsonTransaction=" + encryptedJsonTransaction);
        Log.d(TAG_NAME, "makeJsonObject, encryptedJsonTransactionSize=" + encryptedJsonTransactionSize);
        Log.d(TAG_NAME, "makeJsonObject, encryptedJsonTransactionSignature=" + encryptedJsonTransactionSignature);

        // The body carries the session token, the three encrypted parts and the coin/email hash.
        // The location and sender IP fields are always sent as empty strings.
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("latitude", "");
        jsonParams.put("longitude", "");
        jsonParams.put("senderIP", "");
        jsonParams.put("token", token);
        jsonParams.put("jsonTransaction", encryptedJsonTransaction.trim());
        jsonParams.put("jsonTransactionSize", encryptedJsonTransactionSize.trim());
        jsonParams.put("jsonTransactionSignature", encryptedJsonTransactionSignature.trim());
        jsonParams.put("coinNameEmailHash", coinNameEmailHash);

        return new JSONObject(jsonParams);
    }

    /**
     * Unpacks the same positional values as makeJsonObject and forwards them in the same order. It
     * returns silently when no values are given.
     */
    @Override
    public void sendRequest(Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener, String... msgParams) {

        // Define params
        String coinName               = "";
        String coinNameEmailHash      = "";
        String senderAccount          = "";
        String amount                 = "";
        String fee                    = "";
        String receiverAccount        = "";
        String memo                   = "";
        String privateKey             = "";
        String privateKeyForEncryption             = "";
        String expiryDate             = "";

        if(msgParams != null && msgParams.length > 0) {
            coinName          = msgParams[0];
            coinNameEmailHash = msgParams[1];
            senderAccount     = msgParams[2];
            amount            = msgParams[3];
            fee               = msgParams[4];
            memo              = msgParams[6];
            privateKey        = msgParams[7];
            privateKeyForEncryption = msgParams[8];
            expiryDate        = msgParams[9];
        } else {
            return;
        }

        Log.v(TAG_NAME, "sendRequest, coinName=" + coinName);
        Log.v(TAG_NAME, "sendRequest, coinNameEmailHash=" + coinNameEmailHash);
        Log.v(TAG_NAME, "sendRequest, senderAccount=" + senderAccount);
        Log.v(TAG_NAME, "sendRequest, amount=" + amount);
        Log.v(TAG_NAME, "sendRequest, fee=" + fee);
        Log.v(TAG_NAME, "sendRequest, receiverAccount=" + receiverAccount);
        Log.v(TAG_NAME, "sendRequest, memo=" + memo);
        Log.v(TAG_NAME, "sendRequest, expiryDate=" + expiryDate);

        JSONObject jsonObject = makeJsonObject(coinName, coinNameEmailHash, senderAccount, amount, fee, receiverAccount, memo, privateKey, privateKeyForEncryption, expiryDate);
        if(jsonObject == null) {
            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_donation_success_input_error));
            return;
        }

        CallSendDonationRequest volleyRequest = new CallSendDonationRequest(jsonObject, listener, errorListener);
        // One retry means at most two attempts. With DEFAULT_BACKOFF_MULT of 1, a first timeout of
        // T milliseconds becomes T + T×1 = 2T for the retry.
        volleyRequest.setRetryPolicy(new DefaultRetryPolicy(
                MyConfig.VOLLEY_TIME_OUT,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The first send creates the queue from the view's context. Later sends reuse the field.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(root.getContext());
        requestQueue.add(volleyRequest);
    }

    @Override
    public void onDestroy() {
        // The filter matches every pending request, so Volley delivers no callback for any of
        // them. After that, stop halts the queue's dispatchers.
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);   // a reply after the screen is gone is dropped
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Called only when the reply's css field is "success". Each get throws a JSONException if its
     * key is missing; the caller catches it, shows the failure toast, re-enables the form and
     * moves to login.
     */
    @Override
    public void responseSuccess(JSONObject response) throws JSONException {
        img_loading.setVisibility(View.INVISIBLE);

        String msg          = response.get("msg").toString();
        String redirect     = response.get("redirect").toString();
        String extra        = response.get("extra").toString();

        Log.d(TAG_NAME, "responseSuccess, msg=" + msg);
        Log.d(TAG_NAME, "responseSuccess, fullAccount=" + redirect);
        Log.d(TAG_NAME, "responseSuccess, extraJson=" + extra);

        // Split redirect
        String[] arrAccountInfo = redirect.split("__");
        String pureAddress = arrAccountInfo[0];
        String pureCoinNameEmailHash = arrAccountInfo[1];

        Log.d(TAG_NAME, "responseSuccess, pureAddress=" + pureAddress);
        Log.d(TAG_NAME, "responseSuccess, pureCoinNameEmailHash=" + pureCoinNameEmailHash);

        String finalQRCode = "";
        String coinName = "";
        img_loading.setVisibility(View.INVISIBLE);

        // extra is JSON that Gson maps to ReturnUserAccountListData. When it is empty, the QR code
        // and coin name stay "" and the dialog still opens with those empty values.
        if(extra != null && !extra.isEmpty()) {
            ReturnUserAccountListData returnUserAccountListData = new Gson().fromJson(extra, ReturnUserAccountListData.class);

            if(returnUserAccountListData != null) {
                Log.v(TAG_NAME, "responseSuccess, accountForAttestor=" + returnUserAccountListData.getAccountForAttestor());

                // Index the returned sub accounts by address
                Map<String, ReturnUserAccountListData.SubUserAccount> mapSubUserAccount = new HashMap<>();
                for(ReturnUserAccountListData.SubUserAccount subUserAccount : returnUserAccountListData.getSubUserAccountList()) {
                    mapSubUserAccount.put(subUserAccount.getAccountAddress(), subUserAccount);
                }

                // Update the stored balances of matching accounts
                AccountInfoDBHelper accountInfoDBHelper = new AccountInfoDBHelper(root.getContext());
                List<AccountInfo> listAccountInfo = accountInfoDBHelper.getAll(GlobalDataManager.getInstance().getUserEmail());

                // Only local rows whose address appears in the reply are rewritten, with the
                // returned coins as the new balance. For example, with local accounts A and B and
                // a reply listing only B with coins "5", B's row is stored with balance "5" and
                // A's row is untouched.
                if(listAccountInfo != null && listAccountInfo.size() > 0 && mapSubUserAccount.size() > 0) {
                    for(AccountInfo accountInfo : listAccountInfo) {
                        ReturnUserAccountListData.SubUserAccount subUserAccount = mapSubUserAccount.get(accountInfo.getAddress());
                        if(subUserAccount == null) {
                            continue;
                        }

                        accountInfo.setCurrentBalance(subUserAccount.getCoins());
                        accountInfoDBHelper.updateRow(accountInfo);
                    }
                }
                accountInfoDBHelper.close();

                finalQRCode = returnUserAccountListData.getFinalQrCode();
                coinName = returnUserAccountListData.getCoinName();

            }
        }

        Log.d(TAG_NAME, "responseSuccess, finalQRCode=" + finalQRCode);
        Log.d(TAG_NAME, "responseSuccess, coinName=" + coinName);

        // Open window for showing a QR code
        this.openDialogShowNoteQRCode(finalQRCode, getString(R.string.str_fragment_send_donation_title_text), et_expirydate.getText().toString(), coinName);

        ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_donation_success_donation_generator));
    }

    @Override
    public void responseFailure(JSONObject response) throws JSONException {
        String msg         = response.get("msg").toString();
        String redirect    = response.get("redirect").toString();

        Log.d(TAG_NAME, "responseFailure, msg=" + msg);
        Log.d(TAG_NAME, "responseFailure, fullAccount=" + redirect);

        if(redirect == null || redirect.isEmpty()) {
            GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
            return;
        }

        // Split redirect
        String[] arrAccountInfo = redirect.split("__");
        String pureAddress = arrAccountInfo[0];
        String pureCoinNameEmailHash = arrAccountInfo[1];

        Log.d(TAG_NAME, "responseFailure, pureAddress=" + pureAddress);
        Log.d(TAG_NAME, "responseFailure, pureCoinNameEmailHash=" + pureCoinNameEmailHash);

        ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_donation_failure_donation_generator));
        this.enableUIs(true);
    }

    /**
     * Passes the QR code, title, expiry and coin name to the dialog as bundle strings. The dialog
     * targets this fragment with the QR request code, and its completion comes back through
     * onSavedPath.
     */
    public void openDialogShowNoteQRCode(String qrCode, String noteName, String expiryDate, String coinName) {

        Log.d(TAG_NAME, "openDialogShowNoteQRCode, qrCode=" + qrCode);
        Log.d(TAG_NAME, "openDialogShowNoteQRCode, noteName=" + noteName);
        Log.d(TAG_NAME, "openDialogShowNoteQRCode, expiryDate=" + expiryDate);
        Log.d(TAG_NAME, "openDialogShowNoteQRCode, coinName=" + coinName);

        // Set QR Code and title
        DialogShowNoteQRCode dialogShowNoteQRCode = new DialogShowNoteQRCode();
        Bundle bundle = new Bundle();
        bundle.putString(MyConfig.KEY_NOTE_QR_CODE, qrCode);
        bundle.putString(MyConfig.KEY_NOTE_NAME, noteName);
        bundle.putString(MyConfig.KEY_NOTE_EXPIRY_DATE, expiryDate);
        bundle.putString(MyConfig.KEY_NOTE_COIN_NAME, coinName);
        dialogShowNoteQRCode.setArguments(bundle);

        dialogShowNoteQRCode.setArguments(bundle);
        dialogShowNoteQRCode.setTargetFragment(this, MyConfig.DIALOG_SHOW_NOTE_QR_CODE);

        dialogShowNoteQRCode.show(getFragmentManager(), "Dialog ShowNoteQRCode");
    }

    /**
     * Runs its checks in a fixed order, and the first failing check shows its toast and returns.
     * The order is: OKAMUA balance above zero, a sender selected, sender balance above zero,
     * amount above zero and at least 0.01, fee above zero, OKAMUA balance covering the fee, sender
     * balance covering the amount, an expiry date chosen, and a valid memo. MyBigDecimalUtil.comp
     * is read as a compareTo-style sign.
     */
    private void clickSendCoins() {
        // Check if okamua balance exists or not
        String okamuaBalance = et_okamua_balance.getText().toString();
        if(okamuaBalance == null || okamuaBalance.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_okamua_balance));
            return;
        }

        okamuaBalance = MoneyFormatUtil.toFormattedString(okamuaBalance);
        if(MyBigDecimalUtil.comp(okamuaBalance, "0").intValue() <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_okamua_balance));
            return;
        }

        if (spinner_sender_account_list == null || spinner_sender_account_list.getSelectedItem() == null) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_donation_no_sender_account_message));
            return;
        }

        String senderAccount = "";
        if(spinner_sender_account_list != null && spinner_sender_account_list.getSelectedItem() != null) {
            senderAccount = spinner_sender_account_list.getSelectedItem().toString();
        }

        if(senderAccount == null || senderAccount.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_donation_no_sender_account_message));
            return;
        }

        Log.d(TAG_NAME, "clickSendCoins, senderAccount=" + senderAccount);

        // Check if current balance exists or not
        String currentBalance = et_current_balance.getText().toString();
        if(currentBalance == null || currentBalance.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_donation_no_balance));
            return;
        }

        currentBalance = MoneyFormatUtil.toFormattedString(currentBalance);
        if(MyBigDecimalUtil.comp(currentBalance, "0").intValue() <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_donation_no_balance));
            return;
        }

        // Check if el_amount_sent exists or not
        String amount = et_amount_sent.getText().toString();
        if(amount == null || amount.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_donation_no_allowed_too_small_amout));
            return;
        }

        Log.d(TAG_NAME, "clickSendCoins, amount=" + amount);

        // The formatted copies of the amount and fee are used only for these comparisons. The raw
        // field text is what gets passed to sendRequest.
        String changedAmount = MoneyFormatUtil.toFormattedString(amount);
        if(MyBigDecimalUtil.comp(changedAmount, "0").intValue() <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_donation_no_allowed_too_small_amout));
            return;
        }

        Log.d(TAG_NAME, "clickSendCoins, changedValue=" + changedAmount);

        // Amounts that are positive but below the minimum fall here. For example, "0.005" passes
        // the zero check above but compares below "0.01".
        if(MyBigDecimalUtil.comp(changedAmount, "0.01").intValue() < 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_donation_no_allowed_too_small_amout));
            return;
        }

        // Check if et_fee exists or not
        String fee = et_fee.getText().toString();
        if(fee == null || fee.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_donation_no_fee_message));
            return;
        }

        Log.d(TAG_NAME, "clickSendCoins, fee=" + fee);

        String sFee = MoneyFormatUtil.toFormattedString(fee);
        if(MyBigDecimalUtil.comp(sFee, "0").intValue() <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_donation_no_fee_message));
            return;
        }

        Log.d(TAG_NAME, "clickSendCoins, sFee=" + sFee);

        // Compare the amount of coin O'kamua versus fee
        if(MyBigDecimalUtil.comp(okamuaBalance, sFee).intValue() < 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_enough_okamua_balance));
            return;
        }

        // Compare the sender balance versus amount: the amount comes from the sender account
        if(MyBigDecimalUtil.comp(currentBalance, changedAmount).intValue() < 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_coins_no_enough_balance));
            return;
        }

        // Check if expiry date is selected or not
        String expiryDate = et_expirydate.getText().toString();
        if(expiryDate== null || expiryDate.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_donation_no_expiry_date));
            return;
        }

        Log.d(TAG_NAME, "clickSendCoins, expiryDate=" + expiryDate);

        String coinName_Sender = CoinNameUtil.unWrapCoinName(senderAccount);
        Log.d(TAG_NAME, "clickSendCoins, coinName_Sender=" + coinName_Sender);

        String memo = et_memo.getText().toString();
        Log.d(TAG_NAME, "clickSendCoins, memo=" + memo);

        // Check memo
        if(!ValidatorUtil.isCorrectBigMemo(memo)) {
            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_donation_max_memo));
            return;
        }

        // Uses the same ':' split rule as onItemSelected to take the pure address from the spinner
        // text.
        String[] items = senderAccount.split(":");
        String coinName = CoinNameUtil.unWrapCoinName(senderAccount);
        String pureSenderAccount = items[1];

        Log.d(TAG_NAME, "clickGenerateQRCode, coinName=" +  coinName);
        Log.d(TAG_NAME, "clickGenerateQRCode, pureSenderAccount=" + pureSenderAccount);

        String strCoinNameAndEmail = coinName + "__" + GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME, "clickGenerateQRCode, strCoinNameAndEmail=" + strCoinNameAndEmail);

        // The same salt and "coin__email" join as the other lookups, so the key matches the row
        // that was stored.
        String salt = "#@$@#DFSAF@#$a" + "KOREA";
        String coinNameEmailHash = SHA512HashUtil.getHash(salt, strCoinNameAndEmail);
        Log.d(TAG_NAME, "clickGenerateQRCode, coinNameEmailHash=" + coinNameEmailHash);

        AccountInfoDBHelper accountInfoDBHelper = new AccountInfoDBHelper(root.getContext());
        AccountInfo accountInfo = accountInfoDBHelper.getRow(pureSenderAccount, coinNameEmailHash);
        accountInfoDBHelper.close();

        // If no row matches the address and hash, nothing is sent, no toast appears and the form
        // stays enabled.
        if(accountInfo != null) {
            this.sendRequest(
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.v(TAG_NAME, "Response=" + response.toString());

                                // Only a response whose css is "success" counts as success
                                if(response == null || response.toString().length() <= 3 || !response.get("css").equals("success")) {
                                    responseFailure(response);
                                } else {
                                    responseSuccess(response);
                                }

                            } catch (JSONException e) {
                                ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_donation_failure_donation_generator));
                                enableUIs(true);
                                Log.e(TAG_NAME, e.getMessage());
                                GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A Volley error means every attempt allowed by the retry policy has
                            // failed. The user is told and the form is unlocked before the login
                            // screen opens.
                            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_donation_failure_donation_generator));
                            enableUIs(true);
                            Log.e(TAG_NAME, "onErrorResponse, error");
                            GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                        }
                    },
                    coinName, coinNameEmailHash, pureSenderAccount, amount, fee, "", memo, accountInfo.getPrivateKey(),
                    accountInfo.getPrivateKeyForEncryption(), expiryDate);

            // sendRequest only queues the request. Volley posts responses to the main thread
            // later, so this lock is in place before any callback can unlock the form.
            this.enableUIs(false);
        }
    }

    /**
     * Enabling and disabling always happen together with the loading image and button opacity, so
     * a pending request shows the animation and a dimmed button. The expiry date field is not
     * toggled here.
     */
    private final void enableUIs(boolean isEnable)  {
        spinner_sender_account_list.setEnabled(isEnable);

        et_amount_sent.setEnabled(isEnable);
        et_fee.setEnabled(isEnable);
        et_memo.setEnabled(isEnable);

        if(isEnable) {
            img_loading.setVisibility(View.INVISIBLE);
        } else {
            img_loading.setVisibility(View.VISIBLE);
        }

        btn_send_donation.setEnabled(isEnable);
        if(isEnable) {
            btn_send_donation.setAlpha(1.0f);
        } else {
            btn_send_donation.setAlpha(0.5f);
        }
    }
    
    @Override
    public void onDateChosen(String selectedDate) {
        Log.d(TAG_NAME, "onDateChosen, selectedDate=" + selectedDate);
        et_expirydate.setText(selectedDate);
    }

    @Override
    public void onSavedPath(String path) {
        Log.d(TAG_NAME, "onSavedPath, path=" + path);
    }

}
