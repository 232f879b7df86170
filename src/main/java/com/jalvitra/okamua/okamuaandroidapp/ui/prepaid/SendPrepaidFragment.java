/*
 * Creates a prepaid note from one of the signed-in user's local accounts. The user picks a sender
 * account in a spinner filled from the local account table and types an amount, and the fee is
 * recomputed on each edit. The expiry date comes from a calendar dialog. clickSendCoins checks the
 * form, loads the sender's two private keys from local storage and passes them to sendRequest.
 * sendRequest has makeJsonObject build a signed, encrypted transaction with an empty receiver,
 * then posts it on a lazily created Volley queue. On success, responseSuccess writes the returned
 * balances back to local rows and shows the note's QR code in a dialog. On failure the form is
 * unlocked again, or the app moves to login.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.prepaid;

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
import com.android.volley.Response;
import com.android.volley.RequestQueue;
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
 * Implements IBaseRequestMsg for building and sending the request and handling the reply. It also
 * receives the calendar dialog's date through onDateChosen and the note dialog's onSavedPath
 * callback. Each method below uses root for its Context, so none of them may run before
 * onCreateView has assigned it.
 */
public class SendPrepaidFragment extends MyFragment implements IBaseRequestMsg, DialogShowCalendar.OnCompleteListener, DialogShowNoteQRCode.OnCompleteListener {
    private static final String TAG_NAME = "SendPrepaidFrag=>";

    /**
     * Inflated layout. Every later findViewById, Context lookup and database helper in this
     * fragment goes through it.
     */
    private View root;
    private TextView textTitle;

    private Spinner spinner_sender_account_list;
    /**
     * Display of the account built from the fixed coin name. clickSendCoins reads the balance text
     * back and requires it to be above zero and to cover the fee.
     */
    private EditText et_okamua_account;   private EditText et_okamua_balance;
    private ImageView img_loading;
    /**
     * et_current_balance is written only by onItemSelected, et_fee only by the amount watcher and
     * et_expirydate only by onDateChosen. clickSendCoins reads all of them as plain text.
     */
    private EditText et_current_balance;  private EditText et_amount_sent; private EditText et_fee; private EditText et_memo; private EditText et_expirydate;
    private Button btn_send_prepaid;
    /**
     * Created on the first sendRequest call, reused for later sends, and cancelled and stopped in
     * onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_send_prepaid, container, false);

        textTitle = root.findViewById(R.id.tv_fragment_send_prepaid_title);
        textTitle.setText(getString(R.string.str_fragment_send_prepaid_title_text));
        // The toolbar belongs to the hosting activity, so that activity's layout must contain
        // R.id.toolbar, or setTitle is called on null.
        Toolbar myToolbar = getActivity().findViewById(R.id.toolbar);
        myToolbar.setTitle(getString(R.string.str_fragment_send_prepaid_title_text));

        spinner_sender_account_list = root.findViewById(R.id.spinner_sender_account_list);
        // The listener is handed this fragment so that a spinner selection can reach it. The
        // balance display for the chosen sender is filled by onItemSelected.
        spinner_sender_account_list.setOnItemSelectedListener(new SenderAccountListOnItemSelectedListener(this));

        et_okamua_account = root.findViewById(R.id.et_okamua_account);
        et_okamua_balance = root.findViewById(R.id.et_okamua_balance);
        // Must run after both fields above are found, because it writes into them straight away.
        setOKamuaAccount();

        img_loading = root.findViewById(R.id.gif_loading);
        // Wraps the ImageView in a Glide target so the loading drawable is shown animated.
        // enableUIs only toggles its visibility.
        GlideDrawableImageViewTarget imgLoading = new GlideDrawableImageViewTarget(img_loading);
        Glide.with(root.getContext()).load(R.drawable.loading).into(imgLoading);

        et_current_balance = root.findViewById(R.id.et_current_balance);
        // Starts at "0" and disabled. Until onItemSelected writes a real balance, clickSendCoins
        // stops at its sender-balance check.
        et_current_balance.setText("0");
        et_current_balance.setEnabled(false);


        et_amount_sent = root.findViewById(R.id.et_amount_sent);
        // Recomputes the fee after each edit of the amount, so et_fee always reflects the last
        // amount that passed the format check.
        et_amount_sent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG_NAME, "et_amount_sent, beforeTextChanged");
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG_NAME, "et_amount_sent, onTextChanged");
            }
            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG_NAME, "et_amount_sent, afterTextChanged");
                String amount = et_amount_sent.getText().toString();
                // An empty field or a lone "." is skipped without a toast, so partial input while
                // typing (for example "." on the way to ".5") is not reported as an error.
                if ((amount != null) && !amount.isEmpty() && !amount.equals(".")) {
                    // A rejected amount only raises a toast. et_fee keeps whatever value the last
                    // accepted amount produced.
                    if (MoneyCheckUtil.isCorrectCoinFormat(amount) == false) {
                        Log.d(TAG_NAME, getString(R.string.str_fragment_send_prepaid_specail_character_error));
                        ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_prepaid_specail_character_error));
                    } else {
                        // The amount is normalised by MoneyFormatUtil before CalFeeUtil derives
                        // the fee. clickSendCoins normalises with the same method before
                        // comparing, so both use one representation.
                        String changedValue = MoneyFormatUtil.toFormattedString(amount);
                        String sFee = CalFeeUtil.calFee(changedValue);
                        Log.d(TAG_NAME, "et_amount_sent, setOnKeyListener, onKey, sFee=" + sFee);
                        // et_fee is assigned further down in onCreateView. This only works as long
                        // as nothing changes the amount text before that assignment has run.
                        et_fee.setText(sFee);
                    }
                }
            }
        });


        et_fee = root.findViewById(R.id.et_fee);
        // TYPE_NULL with focus and click off makes the fee a display only. It can change only
        // through the amount watcher.
        et_fee.setInputType(InputType.TYPE_NULL);
        et_fee.setFocusable(false);
        et_fee.setClickable(false);
        et_fee.setText("0");

        et_memo = root.findViewById(R.id.et_memo);

        et_expirydate = root.findViewById(R.id.et_expirydate);
        // The expiry date cannot be typed. A click opens the calendar, and the chosen text arrives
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

        // Fills the spinner after the balance fields exist. With no local accounts it shows a
        // toast and leaves the spinner empty, so clickSendCoins later stops at its sender check.
        addSenderAccountListItemsOnSpinner();


        btn_send_prepaid = root.findViewById(R.id.btn_send_prepaid);
        // Starts in the same enabled, full-opacity state that enableUIs(true) restores after a
        // failed send.
        btn_send_prepaid.setAlpha(1.0f);
        btn_send_prepaid.setEnabled(true);
        btn_send_prepaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSendCoins();
            }
        });

        return root;
    }


    /**
     * Finds the local row whose key is the hash of the fixed coin name joined to the user's email
     * with "__". It shows that row's balance, with a null or empty balance shown as "0", and its
     * wrapped coin name plus trimmed address. With no row it shows a toast and leaves both fields
     * as inflated. With a row but no coin name or address it shows the balance and a toast, and
     * leaves the account text empty.
     */
    public void setOKamuaAccount() {
        String personID = GlobalDataManager.getInstance().getUserEmail();
        String strCoinNameAndEmail = "OKAMUA" + "__" + personID;
        Log.d(TAG_NAME, "setOKamuaAccount, strCoinNameAndEmail=" + strCoinNameAndEmail);
        // The key must be built exactly as onItemSelected and clickSendCoins build theirs:
        // "coinName__email" hashed by SHA512HashUtil with the same first argument. Any difference
        // finds no row.
        String coinNameEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", strCoinNameAndEmail);
        AccountInfoDBHelper dbHelper = new AccountInfoDBHelper(root.getContext());
        final AccountInfo accountInfo = dbHelper.getRow(coinNameEmailHash);
        // The helper is opened and closed around a single read, so no database handle outlives
        // this call.
        dbHelper.close();
        if (accountInfo == null) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_okamua_account));
            return;
        } else {
            String balance = "0";
            if ((accountInfo.getCurrentBalance() == null) || accountInfo.getCurrentBalance().isEmpty()) {
                balance = "0";
            } else {
                balance = accountInfo.getCurrentBalance();
            }
            Log.d(TAG_NAME, "setOKamuaAccount, balance=" + balance);
            et_okamua_balance.setText(balance);
            if ((accountInfo == null) || (accountInfo.getCoinName() == null) || accountInfo.getCoinName().isEmpty() || (accountInfo.getAddress() == null) || accountInfo.getAddress().isEmpty()) {
                ToastUtil.show(root.getContext(), getString(R.string.str_common_no_okamua_account));
            } else {
                // Uses the same wrapCoinName-plus-address form as the spinner items.
                // onItemSelected and clickSendCoins both take the part after the first ':' as the
                // address, so that form must put the address right after a ':'.
                et_okamua_account.setText(CoinNameUtil.wrapCoinName(accountInfo.getCoinName()) + accountInfo.getAddress().trim());
            }
        }
    }

    /**
     * Opens the receiver search dialog with the coin name in its arguments. It is targeted at this
     * fragment with request code DIALOG_SEARCH_RECEIVER so that the dialog can address its result
     * here. A null or empty coin name only raises a toast.
     */
    public void clickOpenDialogSearchReceiver(final String coinName) {
        Log.d(TAG_NAME, "clickOpenDialogSearchReceiver, coinName="+coinName);
        if ((coinName == null) || coinName.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_prepaid_no_account_message));
        } else {
            DialogSearchReceiver dialogSearchReceiver = new DialogSearchReceiver();
            dialogSearchReceiver.setTargetFragment(this, MyConfig.DIALOG_SEARCH_RECEIVER);
            Bundle bundle = new Bundle();
            bundle.putString(MyConfig.KEY_SEARCH_RECEIVER_COIN_NAME, coinName);
            dialogSearchReceiver.setArguments(bundle);
            dialogSearchReceiver.show(getFragmentManager(), "Dialog SearchReceiver");
        }
    }

    /**
     * The dialog is targeted at this fragment, and the chosen date comes back through
     * onDateChosen.
     */
    public void clickOpenShowCalendar() {
        DialogShowCalendar dialogShowCalendar = new DialogShowCalendar();
        dialogShowCalendar.setTargetFragment(this, MyConfig.DIALOG_SHOW_CALENDAR);
        dialogShowCalendar.show(getFragmentManager(), "Dialog ShowCalendar");
    }

    /**
     * Builds one spinner line per local account of the current user, each as the wrapped coin name
     * followed by the address, in the order getAll returns them. Returns false after a toast when
     * the user has no accounts, and true once the adapter is set.
     */
    public boolean addSenderAccountListItemsOnSpinner() {
        AccountInfoDBHelper dbHelper = new AccountInfoDBHelper(root.getContext());
        final List<AccountInfo> listAccountInfo = dbHelper.getAll(GlobalDataManager.getInstance().getUserEmail());
        dbHelper.close();
        if (listAccountInfo.size() <= 0)  {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_prepaid_no_account_message));
            return false;
        } else {
            List<String> list = new ArrayList<String>();
            for(AccountInfo accountInfo : listAccountInfo) {
                list.add(CoinNameUtil.wrapCoinName(accountInfo.getCoinName()) + accountInfo.getAddress());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(root.getContext(),
                    android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_sender_account_list.setAdapter(adapter);

            return true;
        }
    }

    @Override
    public void onItemSelected(String itemSelected) {
        Log.v(TAG_NAME, "onItemSelected, item=" + itemSelected);
        String[] arr = itemSelected.split(":");
        String senderCoinName = CoinNameUtil.unWrapCoinName(itemSelected);
        String senderAccount = arr[1];
        String personID = GlobalDataManager.getInstance().getUserEmail();
        String strCoinNameAndEmail = senderCoinName + "__" + personID;
        Log.d(TAG_NAME, "onItemSelected, strCoinNameAndEmail=" + strCoinNameAndEmail);
        String coinNameEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", strCoinNameAndEmail);
        AccountInfoDBHelper dbHelper = new AccountInfoDBHelper(root.getContext());
        final AccountInfo accountInfo = dbHelper.getRow(senderAccount, coinNameEmailHash);
        dbHelper.close();
        // A missing or empty stored balance is shown as "0", which clickSendCoins then rejects as
        // no balance.
        String balance = (accountInfo.getCurrentBalance() == null) || accountInfo.getCurrentBalance().isEmpty() ? "0" : accountInfo.getCurrentBalance();
        et_current_balance.setText(balance);
    }

    @Override
    public JSONObject makeJsonObject(String... args) {
        JSONObject jobj = null;

        if ((args != null) && (args.length > 0)) {
            String coinName = args[0];
            String coinNameEmailHash = args[1];
            String senderAccount = args[2];
            String amount = args[3];
            String fee = args[4];
            // The receiver is fixed as empty for this transaction, whatever is in slot 5.
            String receiverAccount = "";
            String memo = args[6];
            String privateKeyMain = args[7];
            String privateKeyForEncryption = args[8];
            String expiryDate = args[9];

            Log.v(TAG_NAME, "makeJsonObject, coinName="+coinName);
            Log.v(TAG_NAME, "makeJsonObject, coinNameEmailHash="+coinNameEmailHash);
            Log.v(TAG_NAME, "makeJsonObject, senderAccount="+senderAccount);
            Log.v(TAG_NAME, "makeJsonObject, amount="+amount);
            Log.v(TAG_NAME, "makeJsonObject, fee="+fee);
            Log.v(TAG_NAME, "makeJsonObject, receiverAccount="+receiverAccount);
            Log.v(TAG_NAME, "makeJsonObject, memo="+memo);
            Log.v(TAG_NAME, "makeJsonObject, expiryDate="+expiryDate);

            String latitude = GlobalDataManager.getInstance().getLatitude();
            String longitude = GlobalDataManager.getInstance().getLongitude();
            String userToken = GlobalDataManager.getInstance().getUserToken();
            String userEmail = GlobalDataManager.getInstance().getUserEmail();
            String userEmailOnlyCompanyNamePart = GlobalDataManager.getInstance().getUserEmailOnlyCompanyNamePart();
            String accountForAttestor = GlobalDataManager.getInstance().getAccountForAttestor();

            Log.v(TAG_NAME, "makeJsonObject, coinName="+coinName);
            Log.v(TAG_NAME, "makeJsonObject, latitude="+latitude);
            Log.v(TAG_NAME, "makeJsonObject, longitude="+longitude);
            Log.v(TAG_NAME, "makeJsonObject, userEmail="+userEmail);
            Log.v(TAG_NAME, "makeJsonObject, userEmailOnlyCompanyNamePart="+userEmailOnlyCompanyNamePart);
            Log.v(TAG_NAME, "makeJsonObject, accountForAttestor="+accountForAttestor);

            String fullAccount = senderAccount + "__" + coinNameEmailHash;
            Log.d(TAG_NAME, "makeJsonObject, fullAccount="+fullAccount);

            // The expiry text from the calendar is parsed to a Date and re-printed in the same
            // millisecond string format used for the creation time below. The calendar's text must
            // therefore be something DateUtil.fromStrToDate accepts.
            Date expiryDateFromStr = DateUtil.fromStrToDate(expiryDate);
            String finalExpiryDate = DateUtil.fromDateToStrMilliSeconds(expiryDateFromStr);
            Log.d(TAG_NAME, "makeJsonObject, finalExpiryDate="+finalExpiryDate);


            // Fields are positional and must match Transaction's constructor. The transaction type
            // is SEND_PREPAID, accountForAttestor is taken from GlobalDataManager, the creation
            // time is now in millisecond format, and the expiry is last.
            Transaction transaction = new Transaction(
                    TransactionType.SEND_PREPAID,
                    coinName,
                    coinNameEmailHash,
                    senderAccount,
                    receiverAccount,
                    amount,
                    accountForAttestor,
                    fee,
                    "",
                    "",
                    "",
                    memo,
                    "",
                    "",
                    "",
                    DateUtil.fromDateToStrMilliSeconds(new Date()),
                    finalExpiryDate
            );
            // Signs with the trimmed main private key. The JSON text, its size and its signature
            // read below all come from this SignedTransaction.
            SignedTransaction signedTransaction = new SignedTransaction(transaction, privateKeyMain.trim());
            Log.d(TAG_NAME, "makeJsonObject, signedTransaction.getJsonTransaction()="+signedTransaction.getJsonTransaction());
            Log.d(TAG_NAME, "makeJsonObject, signedTransaction.getJsonTransactionSize()="+signedTransaction.getJsonTransactionSize());
            Log.d(TAG_NAME, "makeJsonObject, signedTransaction.getJsonTransactionSignature()="+signedTransaction.getJsonTransactionSignature());

            // All three parts are encrypted with the separate encryption key, not the signing key.
            // The full JSON goes through the long-message method, while size and signature use the
            // single-value method.
            String encryptedJsonTransaction = ACKeyUtil.encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKeyData(privateKeyForEncryption, signedTransaction.getJsonTransaction().trim());
            String encryptedJsonTransactionSize = ACKeyUtil.encryptWithPrivateKeyData(privateKeyForEncryption, signedTransaction.getJsonTransactionSize().trim());
            String encryptedJsonTransactionSignature = ACKeyUtil.encryptWithPrivateKeyData(privateKeyForEncryption, signedTransaction.getJsonTransactionSignature().trim());

            Log.d(TAG_NAME, "makeJsonObject, encryptedJsonTransaction="+encryptedJsonTransaction);
            Log.d(TAG_NAME, "makeJsonObject, encryptedJsonTransactionSize="+encryptedJsonTransactionSize);
            Log.d(TAG_NAME, "makeJsonObject, encryptedJsonTransactionSignature="+encryptedJsonTransactionSignature);

            Map<String, String> parameters = new HashMap<>();
            // Location and sender IP go out as empty strings. The token from GlobalDataManager is
            // the only session value in the body.
            parameters.put("latitude", "");
            parameters.put("longitude", "");
            parameters.put("senderIP", "");
            parameters.put("token", userToken);

            parameters.put("jsonTransaction", encryptedJsonTransaction.trim());
            parameters.put("jsonTransactionSize", encryptedJsonTransactionSize.trim());
            parameters.put("jsonTransactionSignature", encryptedJsonTransactionSignature.trim());

            parameters.put("coinNameEmailHash", coinNameEmailHash);

            // The body is a flat map of strings. Each value is trimmed before being stored, except
            // the token and the hash.
            jobj = new JSONObject(parameters);
        }
        return jobj;
    }

    @Override
    public void sendRequest(Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, String... args) {
        if ((args != null) && (args.length > 0)) {
            String coinName = args[0];
            String coinNameEmailHash = args[1];
            String senderAccount = args[2];
            String amount = args[3];
            String fee = args[4];
            String receiverAccount = "";
            String memo = args[6];
            String privateKeyMain = args[7];
            String privateKeyForEncryption = args[8];
            String expiryDate = args[9];

            Log.v(TAG_NAME, "sendRequest, coinName="+coinName);
            Log.v(TAG_NAME, "sendRequest, coinNameEmailHash="+coinNameEmailHash);
            Log.v(TAG_NAME, "sendRequest, senderAccount="+senderAccount);
            Log.v(TAG_NAME, "sendRequest, amount="+amount);
            Log.v(TAG_NAME, "sendRequest, fee="+fee);
            Log.v(TAG_NAME, "sendRequest, receiverAccount="+receiverAccount);
            Log.v(TAG_NAME, "sendRequest, memo="+memo);
            Log.v(TAG_NAME, "sendRequest, expiryDate="+expiryDate);

            // Arguments are passed back in makeJsonObject's order, with the empty receiver in slot
            // 5.
            JSONObject jobj = makeJsonObject(coinName, coinNameEmailHash, senderAccount, amount, fee, receiverAccount,  memo, privateKeyMain, privateKeyForEncryption, expiryDate);
            if (jobj != null) {
                CallSendPrepaidRequest jsonObjectRequest = new CallSendPrepaidRequest(
                        jobj,
                        successListener,
                        errorListener);
                // Uses the configured timeout with Volley's default retry count and backoff, so a
                // timed-out send can be issued again by Volley.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                        MyConfig.VOLLEY_TIME_OUT,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Created once and kept, so repeated sends share one queue. onDestroy relies on
                // this field to cancel and stop it.
                if (requestQueue == null) requestQueue = Volley.newRequestQueue(root.getContext());
                requestQueue.add(jsonObjectRequest);
            } else {
                ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_prepaid_success_input_error));
            }
        }
    }

    @Override
    public void onDestroy() {
        // The queue exists only if a send was made while this fragment lived.
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);   // a reply after the screen is gone is dropped
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public void responseSuccess(JSONObject response) throws JSONException {
        img_loading.setVisibility(View.INVISIBLE);

        img_loading.setVisibility(View.INVISIBLE);
        String msg = response.get("msg").toString();
        String fullAccount = response.get("redirect").toString();
        String extraJson = response.get("extra").toString();
        Log.d(TAG_NAME, "responseSuccess, msg="+msg);
        Log.d(TAG_NAME, "responseSuccess, fullAccount="+fullAccount);
        Log.d(TAG_NAME, "responseSuccess, extraJson="+extraJson);

        String[] arrReturnedFullAccount = fullAccount.split("__");
        String pureAddress = arrReturnedFullAccount[0];
        String pureCoinNameEmailHash = arrReturnedFullAccount[1];
        Log.d(TAG_NAME, "responseSuccess, pureAddress="+pureAddress);
        Log.d(TAG_NAME, "responseSuccess, pureCoinNameEmailHash="+pureCoinNameEmailHash);

        img_loading.setVisibility(View.INVISIBLE);
        String finalQRCode = "";
        String coinName = "";
        // An empty "extra" skips the balance sync and leaves the QR code and coin name as "", so
        // the dialog still opens with empty values.
        if ((extraJson != null) && !extraJson.isEmpty()) {
            ReturnUserAccountListData accountListData = new Gson().fromJson(extraJson, ReturnUserAccountListData.class);
            if (accountListData != null) {
                Log.v(TAG_NAME, "responseSuccess, accountForAttestor=" + accountListData.getAccountForAttestor());
                // Indexes returned accounts by address. If two entries share an address, the later
                // one wins.
                Map<String, ReturnUserAccountListData.SubUserAccount> subUserAccountMap = new HashMap<>();
                for (ReturnUserAccountListData.SubUserAccount subUserAccount : accountListData.getSubUserAccountList()) {
                    subUserAccountMap.put(subUserAccount.getAccountAddress(), subUserAccount);
                }
                AccountInfoDBHelper dbHelper = new AccountInfoDBHelper(root.getContext());
                List<AccountInfo> accountInfoList = dbHelper.getAll(GlobalDataManager.getInstance().getUserEmail());
                // Only local rows whose address appears in the reply get a new balance. Other rows
                // are left as stored.
                if ((accountInfoList != null) && (accountInfoList.size() > 0) && (subUserAccountMap.size() > 0)) {
                    for (AccountInfo accountInfo : accountInfoList) {
                        ReturnUserAccountListData.SubUserAccount subUserAccount = subUserAccountMap.get(accountInfo.getAddress());
                        if (subUserAccount != null) {
                            accountInfo.setCurrentBalance(subUserAccount.getCoins());
                            dbHelper.updateRow(accountInfo);
                        }
                    }
                }
                dbHelper.close();
                finalQRCode = accountListData.getFinalQrCode();
                coinName = accountListData.getCoinName();
            }
        }
        Log.d(TAG_NAME, "responseSuccess, finalQRCode="+finalQRCode);
        Log.d(TAG_NAME, "responseSuccess, coinName="+coinName);

        // Passes the expiry text as the user picked it, not the millisecond form that was sent.
        openDialogShowNoteQRCode(finalQRCode, getString(R.string.str_fragment_send_prepaid_title_text), et_expirydate.getText().toString(), coinName);

        ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_prepaid_success_send_prepaid));
    }

    @Override
    public void responseFailure(JSONObject errorResponse) throws JSONException {
        String msg = errorResponse.get("msg").toString();
        String fullAccount = errorResponse.get("redirect").toString();
        if ((fullAccount == null) || fullAccount.isEmpty()) {
            GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
        } else {
            String[] arrReturnedFullAccount = fullAccount.split("__");
            String pureAddress = arrReturnedFullAccount[0];
            String pureCoinNameEmailHash = arrReturnedFullAccount[1];
            Log.d(TAG_NAME, "responseFailure, pureAddress="+pureAddress);
            Log.d(TAG_NAME, "responseFailure, pureCoinNameEmailHash="+pureCoinNameEmailHash);

            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_prepaid_failure_send_prepaid));
            enableUIs(true);
        }
    }

    /**
     * Hands the QR code, note name, expiry text and coin name to the dialog through its arguments.
     * The dialog is targeted at this fragment, whose onSavedPath is the listener method for it.
     */
    public void openDialogShowNoteQRCode(String noteQRCode, String noteName, String noteExpiryDate, String coinName) {
        Log.d(TAG_NAME, "openDialogShowNoteQRCode, qrCode="+noteQRCode);
        Log.d(TAG_NAME, "openDialogShowNoteQRCode, noteName="+noteName);
        Log.d(TAG_NAME, "openDialogShowNoteQRCode, expiryDate="+noteExpiryDate);
        Log.d(TAG_NAME, "openDialogShowNoteQRCode, coinName="+coinName);

        DialogShowNoteQRCode dialogShowNoteQRCode = new DialogShowNoteQRCode();
        Bundle bundle = new Bundle();
        bundle.putString(MyConfig.KEY_NOTE_QR_CODE, noteQRCode);
        bundle.putString(MyConfig.KEY_NOTE_NAME, noteName);
        bundle.putString(MyConfig.KEY_NOTE_EXPIRY_DATE, noteExpiryDate);
        bundle.putString(MyConfig.KEY_NOTE_COIN_NAME, coinName);

        dialogShowNoteQRCode.setArguments(bundle);
        dialogShowNoteQRCode.setArguments(bundle);
        dialogShowNoteQRCode.setTargetFragment(this, MyConfig.DIALOG_SHOW_NOTE_QR_CODE);
        dialogShowNoteQRCode.show(getFragmentManager(), "Dialog ShowNoteQRCode");
    }


    /**
     * Runs every check before anything is sent and stops at the first failure with a toast. The
     * order is: OKAMUA balance above zero, a sender selected, sender balance above zero, amount
     * above zero and at least 0.01, fee above zero, OKAMUA balance covering the fee and sender
     * balance covering the amount (each compared on its own), expiry date set, and memo accepted
     * by ValidatorUtil.
     * Only then is the signed request built.
     */
    private void clickSendCoins() {
        // Read back from the display that setOKamuaAccount filled. If setOKamuaAccount found no
        // row, this text is empty and the send stops here.
        String okamua_balance = et_okamua_balance.getText().toString();
        if ((okamua_balance == null) || okamua_balance.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_okamua_balance));
            return;
        }
        String sFormattedOKamuaBalance = MoneyFormatUtil.toFormattedString(okamua_balance);
        // comp is used like a sign comparison: at or below zero means the first value is not
        // greater than the second.
        if (MyBigDecimalUtil.comp(sFormattedOKamuaBalance, "0").intValue() <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_okamua_balance));
            return;
        }

        if ((spinner_sender_account_list == null) || (spinner_sender_account_list.getSelectedItem() == null)) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_prepaid_no_sender_account_message));
            return ;
        }

        String senderAccount = "";
        if ((spinner_sender_account_list != null) && (spinner_sender_account_list.getSelectedItem() != null)) {
            senderAccount = spinner_sender_account_list.getSelectedItem().toString();
        }
        if ((senderAccount == null) || senderAccount.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_prepaid_no_sender_account_message));
            return ;
        }
        Log.d(TAG_NAME, "clickSendCoins, senderAccount="+senderAccount);


        String current_balance = et_current_balance.getText().toString();
        if ((current_balance == null) || current_balance.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_prepaid_no_balance));
            return ;
        }
        String sFormattedCurrentBalance = MoneyFormatUtil.toFormattedString(current_balance);
        // The sender's balance here is whatever onItemSelected last wrote, so it depends on a
        // selection event having run for the current item.
        if (MyBigDecimalUtil.comp(sFormattedCurrentBalance, "0").intValue() <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_prepaid_no_balance));
            return ;
        }

        String amount = et_amount_sent.getText().toString();
        if ((amount == null) || amount.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_prepaid_no_allowed_too_small_amout));
            return ;
        }
        Log.d(TAG_NAME, "clickSendCoins, amount="+amount);
        String sChangedValue = MoneyFormatUtil.toFormattedString(amount);
        if (MyBigDecimalUtil.comp(sChangedValue, "0").intValue() <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_prepaid_no_allowed_too_small_amout));
            return;
        }
        Log.d(TAG_NAME, "clickSendCoins, changedValue="+sChangedValue);
        // Worked case: "0.005" passes the check against zero, but comparing it with "0.01" is
        // negative, so it is rejected with the same too-small toast.
        if (MyBigDecimalUtil.comp(sChangedValue, "0.01").intValue() < 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_prepaid_no_allowed_too_small_amout));
            return ;
        }

        // The fee is whatever the amount watcher last wrote. An amount that later failed the
        // format check leaves the previous fee in place.
        String fee = et_fee.getText().toString();
        if (fee == null || fee.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_prepaid_no_fee_message));
            return ;
        }
        Log.d(TAG_NAME, "clickSendCoins, fee="+fee);
        String sFormattedFee = MoneyFormatUtil.toFormattedString(fee);
        if (MyBigDecimalUtil.comp(sFormattedFee, "0").intValue() <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_prepaid_no_fee_message));
            return ;
        }
        Log.d(TAG_NAME, "clickSendCoins, sFee="+sFormattedFee);

        if (MyBigDecimalUtil.comp(sFormattedOKamuaBalance, sFormattedFee).intValue() < 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_enough_okamua_balance));
            return ;
        }

        if (MyBigDecimalUtil.comp(sFormattedCurrentBalance, sChangedValue).intValue() < 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_coins_no_enough_balance));
            return ;
        }

        String expiryDate = et_expirydate.getText().toString();
        if ((expiryDate == null) || expiryDate.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_send_prepaid_no_expiry_date));
            return;
        }
        Log.d(TAG_NAME, "clickSendCoins, expiryDate="+expiryDate);

        String coinName_Sender = CoinNameUtil.unWrapCoinName(senderAccount);
        Log.d(TAG_NAME, "clickSendCoins, coinName_Sender="+coinName_Sender);

        String memo  = et_memo.getText().toString();
        Log.d(TAG_NAME, "clickSendCoins, memo=" + memo);
        // The memo may be empty. Only ValidatorUtil decides whether it is acceptable.
        if (ValidatorUtil.isCorrectBigMemo(memo) == false) {
            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_prepaid_max_memo));
            return ;
        }

        ////////////////////////////////////////////////////////////////////
        // 1. strings to call
        String[] arrSenderAccount = senderAccount.split(":");
        String coinName = CoinNameUtil.unWrapCoinName(senderAccount);
        // Takes the part after the first ':' of the spinner line, the same address onItemSelected
        // extracts.
        String pureSenderAccount = arrSenderAccount[1];
        Log.d(TAG_NAME, "clickGenerateQRCode, coinName="+coinName);
        Log.d(TAG_NAME, "clickGenerateQRCode, pureSenderAccount="+pureSenderAccount);


        String personID = GlobalDataManager.getInstance().getUserEmail();
        String strCoinNameAndEmail = coinName + "__" + personID;
        Log.d(TAG_NAME, "clickGenerateQRCode, strCoinNameAndEmail="+strCoinNameAndEmail);
        // Rebuilt the same way as in onItemSelected, so this lookup finds the row whose balance
        // was shown.
        String coinNameEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", strCoinNameAndEmail);
        Log.d(TAG_NAME, "clickGenerateQRCode, coinNameEmailHash=" + coinNameEmailHash);

        ////////////////////////////////////////////////////////////////////
        // 2. strings for encryption
        AccountInfoDBHelper dbHelper = new AccountInfoDBHelper(root.getContext());
        // Supplies both private keys for makeJsonObject. If no row matches, nothing is sent, no
        // toast is shown, and the form stays enabled.
        AccountInfo accountInfoSender = dbHelper.getRow(pureSenderAccount, coinNameEmailHash);
        dbHelper.close();

        ////////////////////////////////////////////////////////////////////
        if ((accountInfoSender != null)) {

            sendRequest(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.v(TAG_NAME, "Response=" + response.toString());
                        // Counts as success only when the response is not null, its text is longer
                        // than three characters, and "css" equals "success". For example, "{}"
                        // (length 2) goes to responseFailure without reading "css". A reply with
                        // no "css" key throws into the catch below.
                        boolean isSuccess = (response == null) || (response.toString().length() <= 3) || !response.get("css").equals("success") ? false : true;
                        if (isSuccess == false) {
                            responseFailure(response);
                        } else {
                            responseSuccess(response);
                        }
                    } catch (JSONException e) {
                        // Any JSON read error in either handler shows the failure toast, unlocks
                        // the form and then moves to login.
                        ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_prepaid_failure_send_prepaid));
                        enableUIs(true);
                        Log.e(TAG_NAME, e.getMessage());
                        GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or server errors, including timeouts after Volley's retries, get the
                    // same handling as a bad reply: toast, unlock, move to login.
                    ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_send_prepaid_failure_send_prepaid));
                    enableUIs(true);
                    Log.e(TAG_NAME, "onErrorResponse, error");
                    GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                }
            }, coinName, coinNameEmailHash, pureSenderAccount, amount, fee, "", memo, accountInfoSender.getPrivateKey(), accountInfoSender.getPrivateKeyForEncryption(), expiryDate);

            // Runs after the request is queued. The Volley callbacks come later on the main
            // thread, so the form is already locked when they run.
            enableUIs(false);
        }
    }

    /**
     * Locks or unlocks the spinner, amount, fee, memo and send button together, and shows the
     * loading image only while locked. The expiry field is not part of the set.
     */
    private final void enableUIs(boolean isEnable) {
        spinner_sender_account_list.setEnabled(isEnable);
        et_amount_sent.setEnabled(isEnable);
        et_fee.setEnabled(isEnable);
        et_memo.setEnabled(isEnable);
        img_loading.setVisibility(isEnable ? View.INVISIBLE : View.VISIBLE);
        btn_send_prepaid.setEnabled(isEnable);
        if (isEnable == true) {
            btn_send_prepaid.setAlpha(1.0f);
        } else {
            btn_send_prepaid.setAlpha(0.5f);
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
