/*
 * Runs a form screen that lets the signed-in user create a new coin from the account stored on the
 * device. When the view is built, it fills the sender and balance fields from the local account
 * database, and every edit of the total amount recomputes a read-only fee. The create button runs
 * clickCreateNewCoin, which validates the form, loads the sender's keys, disables the form and
 * calls sendRequest. sendRequest gets its body from makeJsonObject, which signs a
 * GENERATE_NEW_COIN Transaction and encrypts its parts, then queues it on a Volley queue created
 * on first use. The reply is routed to responseSuccess or responseFailure, enableUIs switches the
 * form around the request, and onDestroy cancels anything still queued.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.genesis;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.jalvitra.okamua.common.core.SignedTransaction;
import com.jalvitra.okamua.common.core.Transaction;
import com.jalvitra.okamua.common.core.TransactionType;
import com.jalvitra.okamua.common.util.ACKeyUtil;
import com.jalvitra.okamua.common.util.CalFeeUtil;
import com.jalvitra.okamua.common.util.MyBigDecimalUtil;
import com.jalvitra.okamua.common.util.SHA512HashUtil;
import com.jalvitra.okamua.common.util.StringUtil;
import com.jalvitra.okamua.okamuaandroidapp.GlobalDataManager;
import com.jalvitra.okamua.okamuaandroidapp.IBaseRequestMsg;
import com.jalvitra.okamua.okamuaandroidapp.MyConfig;
import com.jalvitra.okamua.okamuaandroidapp.R;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfo;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfoDBHelper;
import com.jalvitra.okamua.okamuaandroidapp.util.AlertUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.CoinNameUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.DateUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.MoneyCheckUtil;
import com.jalvitra.okamua.common.util.MoneyFormatUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ToastUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are assigned in onCreateView, and every other method assumes that has already
 * run; root also supplies the Context for toasts, database helpers and the request queue.
 */
public class CreateCoinGenesisFragment extends Fragment implements IBaseRequestMsg {

    private static final String TAG_NAME = "CreateCoinGenFra=>";

    private View root;

    private TextView textTitle;

    /**
     * Loading image that enableUIs shows while a request is outstanding; it is hidden again by
     * enableUIs(true) or by responseSuccess.
     */
    private ImageView img_loading;

    private Button btn_create_coin_genesis;

    /**
     * Form inputs; et_fee is never typed into and is written only by the amount watcher and its
     * initial "0".
     */
    private EditText et_select_sender_account, et_current_balance, et_new_coin_name,
            et_total_amount_created, et_fee;

    /**
     * Null until the first sendRequest, then reused for later sends, and cancelled and stopped in
     * onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching because the Fragment framework attaches the returned view
        // itself.
        root = inflater.inflate(R.layout.fragment_create_coin_genesis, container, false);

        textTitle = root.findViewById(R.id.tv_create_coin_genesis_title);
        textTitle.setText(getString(R.string.str_fragment_create_coin_genesis_title_text));

        // The toolbar belongs to the host activity, so this relies on getActivity() being
        // non-null, which holds while onCreateView runs.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.str_fragment_create_coin_genesis_title_text));

        img_loading = root.findViewById(R.id.gif_loading);
        // Loads the loading drawable through a Glide drawable target so an animated drawable can
        // play; whether it is seen depends only on the visibility set elsewhere.
        GlideDrawableImageViewTarget imageViewTarget_loading= new GlideDrawableImageViewTarget(img_loading);
        Glide.with(root.getContext()).load(R.drawable.loading).into(imageViewTarget_loading);

        // Set up "Select Sender Account"
        et_select_sender_account = root.findViewById(R.id.et_select_sender_account);

        // Set up "Current Balance"
        et_current_balance = root.findViewById(R.id.et_current_balance);
        // Stays "0" when setOKamuaAccount finds no account, and clickCreateNewCoin then rejects
        // the form with the no-balance message.
        et_current_balance.setText("0");

        // Set up "Total Amount Created"
        et_total_amount_created = root.findViewById(R.id.et_total_amount_created);
        // Recomputes the fee on every edit so the fee field always follows the latest valid
        // amount.
        et_total_amount_created.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG_NAME, "et_total_amount_created, beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG_NAME, "et_total_amount_created, onTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG_NAME, "et_total_amount_created, afterTextChanged");
                String sAmount = et_total_amount_created.getText().toString();
                // Empty text or a lone "." occur while the user is still typing, so the previous
                // fee is kept; for example, after "5" is typed and then deleted, the fee computed
                // for "5" stays shown.
                if( (sAmount == null) || sAmount.isEmpty()
                        || sAmount.equals(".") ) {
                    // Ignore it.
                } else if(!MoneyCheckUtil.isCorrectCoinFormat(sAmount)) {
                    Log.d(TAG_NAME, getString(R.string.str_fragment_create_coin_genesis_specail_character_error));
                    ToastUtil.show(root.getContext(), getString(R.string.str_fragment_create_coin_genesis_specail_character_error));
                } else {
                    String sNewCoinFee = CalFeeUtil.calFeeForNewCoin(sAmount);
                    Log.d(TAG_NAME, "et_total_amount_created, setOnKeyListener, onKey, sNewCoinFee="+sNewCoinFee);
                    // et_fee is assigned further down in onCreateView, after this listener is
                    // registered; this works because no text is set on the amount field in
                    // between, so the watcher first fires after et_fee exists.
                    et_fee.setText(sNewCoinFee);
                }
            }
        });

        // Set up "New Coin Name"
        et_new_coin_name = root.findViewById(R.id.et_new_coin_name);

        // Set up "Fee"
        et_fee = root.findViewById(R.id.et_fee);
        // No input type, no focus and no clicks make the fee read-only, so only the watcher
        // changes it.
        et_fee.setInputType(android.text.InputType.TYPE_NULL);
        et_fee.setFocusable(false);
        et_fee.setClickable(false);
        // A fee of "0" fails the positive-fee check in clickCreateNewCoin, so a send is refused
        // until a valid amount has been typed.
        et_fee.setText("0");

        // Set up "Create Coin Genesis" Button
        btn_create_coin_genesis = root.findViewById(R.id.btn_create_coin_genesis);
        // Starts in the enabled state that matches enableUIs(true).
        btn_create_coin_genesis.setAlpha(1);
        btn_create_coin_genesis.setEnabled(true);
        btn_create_coin_genesis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCreateNewCoin();
            }
        });

        // Called last because it writes into et_current_balance and et_select_sender_account,
        // which must already be found.
        setOKamuaAccount();
        return root;
    }

    /**
     * Finds the user's account row by a hash of a prefix string plus the user email, shows its
     * balance, and writes the wrapped coin name followed by the address into the sender field;
     * with no row, or with no coin name or address, it shows a toast and returns.
     */
    public void setOKamuaAccount() {
        // The same key text is built again in clickCreateNewCoin, and both must stay identical or
        // the two lookups would find different rows.
        String coinNameAndEmail  = "OKAMUA__" + GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME, "setOKamuaAccount, strCoinNameAndEmail="+coinNameAndEmail);

        // Hashed with a fixed first argument; the same call shape is used for the owner hash in
        // makeJsonObject.
        String coinNameEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", coinNameAndEmail);
        AccountInfoDBHelper accountInfoDBHelper = new AccountInfoDBHelper(root.getContext());
        AccountInfo account = accountInfoDBHelper.getRow(coinNameEmailHash);
        // The helper is closed straight after its single read.
        accountInfoDBHelper.close();

        if(account == null) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_create_coin_genesis_no_account_message));
            return;
        }

        String balance;
        // A null or empty stored balance is shown as "0".
        if( (account.getCurrentBalance() == null) || account.getCurrentBalance().isEmpty() ) {
            balance = "0";
        } else {
            balance = account.getCurrentBalance();
        }

        Log.d(TAG_NAME, "setOKamuaAccount, balance="+balance);

        et_current_balance.setText(balance);
        // The balance is already shown at this point, so a row without a coin name or address
        // leaves the sender field empty and clickCreateNewCoin stops at its first check.
        if( (account == null)
                || (account.getCoinName() == null) || account.getCoinName().isEmpty()
                || (account.getAddress() == null) || account.getAddress().isEmpty() ) {
            ToastUtil.show(root.getContext(), getString(R.string.str_common_no_okamua_account));
            return;
        }
        // clickCreateNewCoin later splits this text on ":" and takes the second token as the
        // address, so a send only goes ahead if a colon comes before the address.
        String strHintVal = CoinNameUtil.wrapCoinName(account.getCoinName()) + account.getAddress().trim();
        et_select_sender_account.setText(strHintVal);
    }

    /**
     * Expects eight params in this order: sender coin name, account hash, sender address, amount,
     * fee, new coin name, signing key and encryption key. It returns null for null or empty params
     * or a null signing key, and sendRequest turns that null into an input-error toast.
     */
    @Override
    public JSONObject makeJsonObject(String... params) {
        if( (params == null) || (params.length <= 0) ) {
            return null;
        }

        final String coinName = params[0];
        final String coinNameEmailHash = params[1];
        final String senderAccount = params[2];
        final String amount = params[3];
        final String fee = params[4];
        final String newCoinName = params[5];
        final String privateKeyForSender = params[6];
        final String privateKeyForSenderForEncoding = params[7];

        Log.v(TAG_NAME, "makeJsonObject, coinName="+coinName);
        Log.v(TAG_NAME, "makeJsonObject, coinNameEmailHash="+coinNameEmailHash);
        Log.v(TAG_NAME, "makeJsonObject, senderAccount="+senderAccount);
        Log.v(TAG_NAME, "makeJsonObject, generateCoinAmount="+amount);
        Log.v(TAG_NAME, "makeJsonObject, fee="+fee);
        Log.v(TAG_NAME, "makeJsonObject, newCoinName="+newCoinName);

        final String latitude = GlobalDataManager.getInstance().getLatitude();
        final String longitude = GlobalDataManager.getInstance().getLongitude();
        final String userToken = GlobalDataManager.getInstance().getUserToken();
        final String userEmail = GlobalDataManager.getInstance().getUserEmail();
        final String userEmailOnlyCompanyNamePart = GlobalDataManager.getInstance().getUserEmailOnlyCompanyNamePart();
        final String accountForAttestor = GlobalDataManager.getInstance().getAccountForAttestor();

        Log.v(TAG_NAME, "makeJsonObject, coinName="+coinName);
        Log.v(TAG_NAME, "makeJsonObject, latitude="+latitude);
        Log.v(TAG_NAME, "makeJsonObject, longitude="+longitude);
        Log.v(TAG_NAME, "makeJsonObject, userEmail="+userEmail);
        Log.v(TAG_NAME, "makeJsonObject, userEmailOnlyCompanyNamePart="+userEmailOnlyCompanyNamePart);
        Log.v(TAG_NAME, "makeJsonObject, accountForAttestor="+accountForAttestor);

        String fullAccount_For_Sender = senderAccount + "__" + coinNameEmailHash;
        Log.d(TAG_NAME, "makeJsonObject, fullAccount="+fullAccount_For_Sender);


        // The owner key joins the new coin name and the user email with "__" and is hashed with
        // the same fixed first argument as the account key.
        String strNewCoinNameOwnerEmail = newCoinName + "__" + GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME, "makeJsonObject, strNewCoinNameOwnerEmail="+strNewCoinNameOwnerEmail);

        String strNewCoinNameOwnerEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", strNewCoinNameOwnerEmail);
        Log.d(TAG_NAME, "makeJsonObject, strNewCoinNameOwnerEmailHash="+strNewCoinNameOwnerEmailHash);

        // Preparing JSON object for transaction by Sender Account.
        Transaction transaction = new Transaction(
                TransactionType.GENERATE_NEW_COIN,

                coinName,
                coinNameEmailHash,

                senderAccount,
                "",

                "",
                accountForAttestor,
                fee,

                amount,

                newCoinName,
                strNewCoinNameOwnerEmailHash,

                "",
                "",
                "",

                "",
                DateUtil.fromDateToStrMilliSeconds(new Date()),
                ""
        );


        // Checked only after the transaction has been built, but before any signing.
        if(privateKeyForSender == null) return null;

        // Signs with the trimmed signing key; the result supplies the JSON text, its size and its
        // signature, which are used separately below.
        final SignedTransaction signedTransaction = new SignedTransaction(transaction, privateKeyForSender.trim());
        Log.d(TAG_NAME, "makeJsonObject, signedTransaction.getJsonTransaction()="+signedTransaction.getJsonTransaction());
        Log.d(TAG_NAME, "makeJsonObject, signedTransaction.getJsonTransactionSize()="+signedTransaction.getJsonTransactionSize());
        Log.d(TAG_NAME, "makeJsonObject, signedTransaction.getJsonTransactionSignature()="+signedTransaction.getJsonTransactionSignature());

        // The long JSON text uses the long-message encryption call, while size and signature use
        // the single-value call, and all three use the encryption key rather than the signing key.
        String encryptedJsonTransaction = ACKeyUtil.encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKeyData(privateKeyForSenderForEncoding, signedTransaction.getJsonTransaction().trim());
        String encryptedJsonTransactionSize = ACKeyUtil.encryptWithPrivateKeyData(privateKeyForSenderForEncoding, signedTransaction.getJsonTransactionSize().trim());
        String encryptedJsonTransactionSignature = ACKeyUtil.encryptWithPrivateKeyData(privateKeyForSenderForEncoding, signedTransaction.getJsonTransactionSignature().trim());

        Log.d(TAG_NAME, "makeJsonObject, encryptedJsonTransaction="+encryptedJsonTransaction);
        Log.d(TAG_NAME, "makeJsonObject, encryptedJsonTransactionSize="+encryptedJsonTransactionSize);
        Log.d(TAG_NAME, "makeJsonObject, encryptedJsonTransactionSignature="+encryptedJsonTransactionSignature);

        // Body fields: blank location and IP, the session token, the three encrypted strings
        // trimmed, and the account hash sent as plain text.
        final Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("latitude", "");
        jsonParams.put("longitude", "");
        jsonParams.put("senderIP", "");

        jsonParams.put("token", userToken);
        jsonParams.put("jsonTransaction", encryptedJsonTransaction.trim());
        jsonParams.put("jsonTransactionSize", encryptedJsonTransactionSize.trim());
        jsonParams.put("jsonTransactionSignature", encryptedJsonTransactionSignature.trim());
        jsonParams.put("coinNameEmailHash", coinNameEmailHash);

        // Each map entry becomes a string member of the JSON body.
        return new JSONObject(jsonParams);
    }

    /**
     * Builds the body with makeJsonObject and queues a CallCreateCoinGenesisRequest that reports
     * to the two listeners passed in; params use the same eight-value order as makeJsonObject.
     */
    @Override
    public void sendRequest(Response.Listener<JSONObject> responseListener,
                            Response.ErrorListener errorListener, String... params) {
        if( (params == null) || (params.length <= 0) ) {
            return;
        }

        final String coinName = params[0];
        final String coinNameEmailHash = params[1];
        final String senderAccount = params[2];
        final String amount = params[3];
        final String fee = params[4];
        // The name is trimmed and stripped of special characters again here, so a caller that
        // skips clickCreateNewCoin still sends a cleaned name.
        final String newCoinName = StringUtil.removeSpecialCharacters(params[5].trim());
        final String privateKeyForSender = params[6];
        final String privateKeyForSenderForEncoding = params[7];

        Log.v(TAG_NAME, "sendRequest, coinName="+coinName);
        Log.v(TAG_NAME, "sendRequest, coinNameEmailHash="+coinNameEmailHash);
        Log.v(TAG_NAME, "sendRequest, senderAccount="+senderAccount);
        Log.v(TAG_NAME, "sendRequest, amount="+amount);
        Log.v(TAG_NAME, "sendRequest, fee="+fee);
        Log.v(TAG_NAME, "sendRequest, newCoinName="+newCoinName);

        JSONObject jsonObject = makeJsonObject(coinName, coinNameEmailHash, senderAccount,
                                               amount, fee, newCoinName, privateKeyForSender, privateKeyForSenderForEncoding);

        // clickCreateNewCoin disables the form before calling, so the form must be enabled again
        // here or it would stay locked.
        if(jsonObject == null) {
            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_create_coin_genesis_success_input_error));
            enableUIs(true);
            return;
        }

        CallCreateCoinGenesisRequest jsonRequest = new CallCreateCoinGenesisRequest(jsonObject, responseListener, errorListener);
        // Uses the configured timeout, allows at most one retry, and uses Volley's default backoff
        // multiplier.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(MyConfig.VOLLEY_TIME_OUT, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);

        // Created lazily from the view's Context the first time a request is sent.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(root.getContext());
        requestQueue.add(jsonRequest);
    }

    @Override
    public void onDestroy() {
        // A null queue means nothing was ever sent; stop() also halts the queue's dispatch
        // threads.
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);   // a reply after the screen is gone is dropped
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Reads "redirect" as address and hash joined by "__" and logs the two parts. It then hides
     * the loading image and opens a confirmation alert; the inputs and button stay disabled.
     */
    @Override
    public void responseSuccess(JSONObject response) throws JSONException {
        String redirectMsg = response.get("redirect").toString();
        Log.d(TAG_NAME, "responseSuccess, fullAccount="+redirectMsg);

        // For example, "abc__f00" gives address "abc" and hash "f00".
        String[] tokens = redirectMsg.split("__");
        String pureAddress = tokens[0];
        String pureCoinNameEmailHash = tokens[1];


        Log.d(TAG_NAME, "responseSuccess, pureAddress="+pureAddress);
        Log.d(TAG_NAME, "responseSuccess, pureCoinNameEmailHash="+pureCoinNameEmailHash);

        // for removing "Loading" Icon
        img_loading.setVisibility(View.INVISIBLE);

        AlertUtil.open(root.getContext(),
                getString(R.string.str_fragment_create_coin_genesis_title_text),
                getString(R.string.str_fragment_create_coin_genesis_success_create_coin_genesis),
                getString(R.string.str_fragment_create_coin_genesis_confirm));
    }

    /**
     * A non-empty redirect means the server named the account, so a failure toast is shown and the
     * form is enabled again; an empty redirect sends the user to the login screen.
     */
    @Override
    public void responseFailure(JSONObject response) throws JSONException {
        // The value is discarded, but get throws JSONException when "msg" is absent, which sends
        // onResponse to its catch branch.
        response.get("msg").toString();
        String redirectMsg = response.get("redirect").toString();
        if( (redirectMsg != null) && !redirectMsg.isEmpty() ) {
            String[] tokens = redirectMsg.split("__");
            String pureAddress = tokens[0];
            String pureCoinNameEmailHash = tokens[1];

            Log.d(TAG_NAME, "responseFailure, pureAddress="+pureAddress);
            Log.d(TAG_NAME, "responseFailure, pureCoinNameEmailHash="+pureCoinNameEmailHash);

            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_create_coin_genesis_failure_create_coin_genesis));
            enableUIs(true);
        } else {
            GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
        }
    }

    /**
     * Checks run in this order, and each failure shows a toast and returns with the form still
     * enabled: sender present, balance above zero, amount above zero, fee above zero, balance at
     * least the fee, cleaned new coin name non-empty, colon in the sender text, account row found.
     */
    private void clickCreateNewCoin() {
        // Retriving Sender Account
        String senderAccount = et_select_sender_account.getText().toString();
        if( (senderAccount == null) || senderAccount.isEmpty() ) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_create_coin_genesis_no_sender_account_message));
            return;
        }
        Log.d(TAG_NAME, "clickCreateNewCoin, senderAccount="+senderAccount);

        // Retriving Balance
        String sValueBalance = et_current_balance.getText().toString();
        if( (sValueBalance == null) || sValueBalance.isEmpty() ) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_create_coin_genesis_no_balance));
            return;
        }

        // Transformation for Balance
        sValueBalance = MoneyFormatUtil.toFormattedString(sValueBalance);
        // A comparison result of zero or less rejects both a zero and a negative balance.
        if(MyBigDecimalUtil.comp(sValueBalance, "0").intValue() <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_create_coin_genesis_no_balance));
            return;
        }

        // Retriving Amount
        String sAmountCreated = et_total_amount_created.getText().toString();
        if( (sAmountCreated == null) || sAmountCreated.isEmpty() ) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_create_coin_genesis_no_total_coin_created));
            return;
        }

        Log.d(TAG_NAME, "clickCreateNewCoin, amount="+sAmountCreated);

        // Transformation for Amount
        if(MyBigDecimalUtil.comp(MoneyFormatUtil.toFormattedString(sAmountCreated), "0").intValue() <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_create_coin_genesis_no_total_coin_created));
            return;
        }

        // Retriving Fee
        String sFee = et_fee.getText().toString();
        if( (sFee == null) || sFee.isEmpty() ) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_create_coin_genesis_no_fee_message));
            return;
        }

        Log.d(TAG_NAME, "clickCreateNewCoin, fee="+sFee);

        // Transformation for Fee
        String sFormattedFee = MoneyFormatUtil.toFormattedString(sFee);
        if(MyBigDecimalUtil.comp(sFormattedFee, "0").intValue() <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_create_coin_genesis_no_fee_message));
            return;
        }

        Log.d(TAG_NAME, "clickCreateNewCoin, sFee="+sFormattedFee);

        // Comparing Balance and Fee
        if(MyBigDecimalUtil.comp(sValueBalance, sFormattedFee).intValue() < 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_create_coin_genesis_no_balance_to_create_new_coin));
            return;
        }

        // Transformation for New Coin Name (Sanitize)
        String newCoinName = et_new_coin_name.getText().toString().trim();
        newCoinName = StringUtil.removeSpecialCharacters(newCoinName);
        if( (newCoinName == null) || newCoinName.isEmpty() ) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_create_coin_genesis_no_new_coin_name));
            return;
        }
        Log.d(TAG_NAME, "clickCreateNewCoin, newCoinName="+newCoinName);
        // Writes the cleaned name back so the field shows exactly the name that is sent.
        et_new_coin_name.setText(newCoinName);


        // Retriving Sender Coin Name
        String coinName = CoinNameUtil.unWrapCoinName(senderAccount);
        Log.d(TAG_NAME, "clickCreateNewCoin, coinName_Sender="+coinName);

        // For example, "abc:def" gives tokens "abc" and "def", and "def" becomes the sender
        // address; anything after a second colon is ignored.
        String[] tokens = senderAccount.split(":");
        if(tokens.length < 2) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_create_coin_genesis_no_sender_account_message));
            return;
        }
        String pureCoinName = CoinNameUtil.unWrapCoinName(senderAccount);
        String pureSenderAccount = tokens[1];

        Log.d(TAG_NAME, "clickGenerateQRCode, coinName="+pureCoinName);
        Log.d(TAG_NAME, "clickGenerateQRCode, pureSenderAccount="+pureSenderAccount);


        String strCoinNameAndEmail  = "OKAMUA__" + GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME, "clickGenerateQRCode, strCoinNameAndEmail="+strCoinNameAndEmail);

        // Same key derivation as in setOKamuaAccount, so the row written for this user is found
        // again.
        String coinNameEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", strCoinNameAndEmail);
        Log.d(TAG_NAME, "clickGenerateQRCode, coinNameEmailHash="+coinNameEmailHash);

        // Retriving Sender Account
        AccountInfoDBHelper accountInfoDBHelper = new AccountInfoDBHelper(root.getContext());
        // This lookup uses both the address and the account hash, unlike the single-key lookup in
        // setOKamuaAccount.
        AccountInfo senderAccountInfo = accountInfoDBHelper.getRow(pureSenderAccount, coinNameEmailHash);
        accountInfoDBHelper.close();

        // No toast is shown here, and the form stays enabled because it has not been disabled yet.
        if(senderAccountInfo == null) return;

        // Disabled before sending: Volley delivers listener callbacks later on the main thread,
        // and a request that cannot be built enables the form again in sendRequest.
        enableUIs(false);
        sendRequest(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.v(TAG_NAME, "Response="+response.toString());
                    // Success needs a non-null response whose text is longer than three characters
                    // and whose "css" equals "success". "{}" fails the length test and goes to
                    // responseFailure, and a missing "css" throws into the catch branch.
                    boolean isSuccessRequest = ((response != null) && (response.toString().length() > 3) && response.get("css").equals("success"));
                    if(isSuccessRequest == false) {
                        responseFailure(response);
                    } else {
                        responseSuccess(response);
                    }
                } catch(JSONException jsonE) {
                    // Any JSON error in either handler enables the form again, shows the failure
                    // toast and moves to the login screen.
                    ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_create_coin_genesis_failure_create_coin_genesis));
                    enableUIs(true);
                    Log.e(TAG_NAME, jsonE.getMessage());
                    GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                }

            }// end of onResponse
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Runs for network errors and timeouts after the single retry, with the same
                // recovery as the JSON error path.
                ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_create_coin_genesis_failure_create_coin_genesis));
                enableUIs(true);
                Log.e(TAG_NAME, "onErrorResponse, error");
                GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
            }
        }, pureCoinName, coinNameEmailHash, pureSenderAccount, sAmountCreated, sFee, newCoinName, senderAccountInfo.getPrivateKey(), senderAccountInfo.getPrivateKeyForEncryption());
    }

    /**
     * Switches the four text fields and the button together and shows the loading image only while
     * disabled; the sender field is never switched, and a disabled button is dimmed to half
     * opacity.
     */
    private final void enableUIs(boolean flag) {
        et_current_balance.setEnabled(flag);
        et_new_coin_name.setEnabled(flag);
        et_total_amount_created.setEnabled(flag);
        // Enabling the fee field again does not make it editable, because focus and clicks were
        // turned off in onCreateView.
        et_fee.setEnabled(flag);

        if(flag) {
            img_loading.setVisibility(View.INVISIBLE);
        } else {
            img_loading.setVisibility(View.VISIBLE);
        }

        btn_create_coin_genesis.setEnabled(flag);

        if(flag) {
            btn_create_coin_genesis.setAlpha(1);
        } else {
            btn_create_coin_genesis.setAlpha(0.5f);
        }
    }

}
