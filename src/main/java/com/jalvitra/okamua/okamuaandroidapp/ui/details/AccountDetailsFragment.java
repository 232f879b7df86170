/*
 * Shows the balance and full transaction history of one of the user's locally stored accounts,
 * which the user picks from a spinner, by fetching it from a server. onCreateView fills the
 * spinner from the local account database. A selection flows through onItemSelected and
 * sendMessageToGetAllTransactionDetail to sendRequest, which builds the body with makeJsonObject
 * and queues a Volley request. A good reply reaches responseSuccess, which writes the final
 * balance back to the database and rebuilds the table through loadAllAccountDetailsList; a bad
 * reply or a network error shows a toast and moves to the login screen. The loading image's
 * visibility, switched by enableUIs, is also the busy flag that lets only one request run at a
 * time.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.details;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import com.jalvitra.okamua.common.core.TransactionType;
import com.jalvitra.okamua.common.util.SHA512HashUtil;
import com.jalvitra.okamua.common.util.file.JsonUtil;
import com.jalvitra.okamua.okamuaandroidapp.GlobalDataManager;
import com.jalvitra.okamua.okamuaandroidapp.IBaseRequestMsg;
import com.jalvitra.okamua.okamuaandroidapp.MyConfig;
import com.jalvitra.okamua.okamuaandroidapp.R;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfo;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfoDBHelper;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.DialogPrintTransactionInfo;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.MyFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.SenderAccountListOnItemSelectedListener;
import com.jalvitra.okamua.okamuaandroidapp.util.CoinNameUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IBaseRequestMsg, whose makeJsonObject, sendRequest, responseSuccess and
 * responseFailure make up one request cycle. Every view the callbacks touch is looked up once in
 * onCreateView and kept in a field.
 */
public class AccountDetailsFragment extends MyFragment implements IBaseRequestMsg {

    private static final String TAG_NAME = "AccountDetailsFra=>";


    /**
     * Inflated layout root. Its context serves the database helper, the toasts, the request queue
     * and every table view, so each method after onCreateView needs this field to be set.
     */
    private View root;

    /**
     * In-layout title. loadAllAccountDetailsList rewrites it with the transaction count appended.
     */
    private TextView textTitle;

    /**
     * Animated loading indicator. Its visibility is also the in-flight flag: VISIBLE means a
     * request is pending, and new selections are ignored until it is hidden.
     */
    private ImageView img_loading;

    /**
     * Balance of the selected account. It starts at "0" and changes only when a successful reply
     * matches a local account row.
     */
    private EditText et_current_balance;
    /**
     * Holds one label per local account. It is disabled while a request is pending.
     */
    private Spinner spinner_searched_account_list;
    /**
     * Rebuilt from scratch on every successful reply.
     */
    private TableLayout table_all_account_details_list;
    /**
     * Created on first use in sendRequest and stopped in onDestroy. It stays null until the first
     * request is sent.
     */
    private RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves attaching the returned view to the fragment
        // system.
        root = inflater.inflate(R.layout.fragment_account_details, container, false);

        textTitle = root.findViewById(R.id.tv_account_details_title);
        textTitle.setText(getString(R.string.str_fragment_account_details_title_text));
        // The same title goes to both the in-layout text and the host activity's toolbar, so the
        // activity must contain a Toolbar with id toolbar.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.str_fragment_account_details_title_text));

        img_loading = root.findViewById(R.id.gif_loading);
        // The view target lets Glide play the loading drawable as an animation rather than a still
        // frame.
        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(img_loading);
        Glide.with(root.getContext()).load(R.drawable.loading).into(imageViewTarget);

        et_current_balance = root.findViewById(R.id.et_current_balance);
        // Placeholder shown until a reply sets the real balance.
        et_current_balance.setText("0");

        spinner_searched_account_list = root.findViewById(R.id.spinner_searched_account_list);
        // The listener is given this fragment; onItemSelected below receives the chosen label.
        spinner_searched_account_list.setOnItemSelectedListener(new SenderAccountListOnItemSelectedListener(this));

        table_all_account_details_list = root.findViewById(R.id.table_all_account_details_list);
        table_all_account_details_list.setStretchAllColumns(true);

        // Filling the spinner here starts the flow. A Spinner normally reports its initial
        // selection once it is laid out, so the first account's history is usually requested
        // without a tap.
        addSenderAccountListItemsOnSpinner();

        return root;
    }

    /**
     * Reads the accounts stored under the current user email and turns each into a spinner label.
     * It returns false and shows a toast when there are none, which leaves the spinner without an
     * adapter; otherwise it returns true.
     */
    public boolean addSenderAccountListItemsOnSpinner() {
        boolean hasAccount = false;

        AccountInfoDBHelper accountInfoDBHelper = new AccountInfoDBHelper(root.getContext());
        List<AccountInfo> dataList = accountInfoDBHelper.getAll(GlobalDataManager.getInstance().getUserEmail());
        // The helper is closed straight after the read; only the returned list is used afterwards.
        accountInfoDBHelper.close();


        // With no accounts there is nothing to select, so no request can ever be sent from this
        // screen.
        if (dataList.size() <= 0) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_account_details_no_account_message));

            return hasAccount;
        }

        List<String> list = new ArrayList<String>();
        for (AccountInfo accountInfo : dataList) {
            // Each label is the wrapped coin name followed directly by the address. onItemSelected
            // depends on this shape: it splits on ":" to get the address back and uses
            // CoinNameUtil.unWrapCoinName for the coin name.
            String account = CoinNameUtil.wrapCoinName(accountInfo.getCoinName()) + accountInfo.getAddress();
            list.add(account);
        }

        // Platform layouts are used for both the closed spinner and its dropdown.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(root.getContext(),
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_searched_account_list.setAdapter(dataAdapter);

        return true;
    }



    @Override
    public void onItemSelected(String strSelItem) {
        Log.v(TAG_NAME, "onItemSelected, item=" + strSelItem);

        // Only the text between the first and second ":" becomes the address, so an address that
        // contained ":" would arrive cut short.
        String[] tokens = strSelItem.split(":");

        String strCoinName = CoinNameUtil.unWrapCoinName(strSelItem);
        String strAddress = tokens[1];

        // Example: coin name "ABC" and email "e" give "ABC__e". The string is hashed with a fixed
        // key string on the next line, so the plain coin name and email are never sent.
        String strCoinNameAndEmail = strCoinName + "__" + GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME, "onItemSelected, strCoinNameAndEmail=" + strCoinNameAndEmail);

        // Hash with secret key string
        String strHashed = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", strCoinNameAndEmail);

      // responseSuccess expects the reply's extra field to carry an address and such a hash, and
      // finds the local row by the two together.
      sendMessageToGetAllTransactionDetail(strAddress, strHashed);
    }

    /**
     * Runs two guards, then queues the request. enableUIs(false) runs after sendRequest returns;
     * because Volley delivers callbacks later on the main thread, the busy state is set before any
     * callback can clear it.
     */
    private void sendMessageToGetAllTransactionDetail(String address, String strCoinNameAndEmailHashed) {
        // A selection made while a request is pending is dropped, not queued for later.
        if (img_loading.getVisibility() == View.VISIBLE) {
            return;
        }

        // An empty address or hash shows a toast and sends nothing, and the UI stays enabled.
        if(   address == null || address.isEmpty()
           || strCoinNameAndEmailHashed == null || strCoinNameAndEmailHashed.isEmpty() ) {

            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_account_details_check_account_selected));

            return;
        }

        sendRequest(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            Log.v(TAG_NAME, "Response=" + response.toString());

                            boolean bSuccess = false;
                            // Success needs a non-null reply whose text is longer than three
                            // characters and whose css field equals "success". Example: an empty
                            // object "{}" has length 2 and goes to responseFailure. A reply
                            // without css makes get throw a JSONException, which the catch below
                            // handles.
                            if(    response != null
                                && response.toString().length() > 3
                                && response.get("css").equals("success") ) {
                                bSuccess = true;
                            }

                            // Both branches run inside this try, so a JSONException thrown from
                            // responseSuccess (for example, a missing msg key) also ends in the
                            // catch block.
                            if(!bSuccess) {
                                responseFailure(response);
                            } else {
                                responseSuccess(response);
                            }

                        } catch (JSONException e) {
                            // A parse error is treated like a network error: toast, re-enable the
                            // UI, log, and move to the login screen.
                            ToastUtil.show(root.getContext().getApplicationContext()
                                    , getString(R.string.str_fragment_account_details_failure_search_details));

                            enableUIs(true);

                            Log.e(TAG_NAME, e.getMessage());
                            GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                        }
                    }
                }
                , new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        ToastUtil.show(root.getContext().getApplicationContext()
                                , getString(R.string.str_fragment_account_details_failure_search_details));

                        enableUIs(true);

                        Log.e(TAG_NAME, "onErrorResponse, error");
                        GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                    }
                }
                , address
                , strCoinNameAndEmailHashed);


        // Marks the screen busy and disables the spinner until one of the callbacks calls
        // enableUIs(true).
        enableUIs(false);

    }

    /**
     * Opens a dialog that shows the details of one transaction.
     */
    public void openDialogPrintTransactionInfo(
              String type
            , String coinName
            , String senderAddress
            , String receiverAddress
            , String amountToSend
            , String fee
            , String generatedMaxCoinCount
            , String retMsg
            , String dateSent
            , String dateCompleted
            , String dateExpired
            , String state ) {

        // Logs each field, then hands all twelve strings to DialogPrintTransactionInfo through its
        // arguments Bundle under MyConfig keys. Values pass unchanged, so the dates arrive as the
        // raw transaction strings, not the yyyy-MM-dd text shown in the table.
        Log.d(TAG_NAME, "openDialogPrintTransactionInfo, type=" + type);
        Log.d(TAG_NAME, "openDialogPrintTransactionInfo, coinName=" + coinName);
        Log.d(TAG_NAME, "openDialogPrintTransactionInfo, senderAccount=" + senderAddress);
        Log.d(TAG_NAME, "openDialogPrintTransactionInfo, receiverAccount=" + receiverAddress);
        Log.d(TAG_NAME, "openDialogPrintTransactionInfo, amountToSend=" + amountToSend);
        Log.d(TAG_NAME, "openDialogPrintTransactionInfo, feeCoin=" + fee);
        Log.d(TAG_NAME, "openDialogPrintTransactionInfo, generatedMaxCoinCount=" + generatedMaxCoinCount);
        Log.d(TAG_NAME, "openDialogPrintTransactionInfo, message=" + retMsg);
        Log.d(TAG_NAME, "openDialogPrintTransactionInfo, sendDate=" + dateSent);
        Log.d(TAG_NAME, "openDialogPrintTransactionInfo, endDate=" + dateCompleted);
        Log.d(TAG_NAME, "openDialogPrintTransactionInfo, expiryDate=" + dateExpired);
        Log.d(TAG_NAME, "openDialogPrintTransactionInfo, state=" + state);


        DialogPrintTransactionInfo dialogPrintTransactionInfo = new DialogPrintTransactionInfo();

        Bundle bundle = new Bundle();
        bundle.putString(MyConfig.KEY_PRINT_TRANSACTION_INFO_TYPE, type);
        bundle.putString(MyConfig.KEY_PRINT_TRANSACTION_INFO_COINNAME, coinName);
        bundle.putString(MyConfig.KEY_PRINT_TRANSACTION_INFO_SENDER, senderAddress);
        bundle.putString(MyConfig.KEY_PRINT_TRANSACTION_INFO_RECEIVER, receiverAddress);
        bundle.putString(MyConfig.KEY_PRINT_TRANSACTION_INFO_AMOUNT, amountToSend);
        bundle.putString(MyConfig.KEY_PRINT_TRANSACTION_INFO_FEE, fee);
        bundle.putString(MyConfig.KEY_PRINT_TRANSACTION_INFO_GENERATED_MAX_COIN, generatedMaxCoinCount);
        bundle.putString(MyConfig.KEY_PRINT_TRANSACTION_INFO_MESSAGE, retMsg);
        bundle.putString(MyConfig.KEY_PRINT_TRANSACTION_INFO_SEND_DATE, dateSent);
        bundle.putString(MyConfig.KEY_PRINT_TRANSACTION_INFO_END_DATE, dateCompleted);
        bundle.putString(MyConfig.KEY_PRINT_TRANSACTION_INFO_EXPIRY_DATE, dateExpired);
        bundle.putString(MyConfig.KEY_PRINT_TRANSACTION_INFO_STATE, state);


        dialogPrintTransactionInfo.setArguments(bundle);
        // Sets this fragment as the dialog's target, with request code 900001.
        dialogPrintTransactionInfo.setTargetFragment(this, 900001);

        // The tag only names the dialog inside the fragment manager.
        dialogPrintTransactionInfo.show(getFragmentManager(), "Dialog ProductQRCode");
    }


    /**
     * Builds the request body from the account address (msgs[0]) and the coin name/email hash (msgs[1]).
     */
    @Override
    public JSONObject makeJsonObject(String... msgs) {

        // Expects two elements: msgs[0] is the address and msgs[1] is the coin-name/email hash. A
        // null or empty array returns null, which sendRequest turns into a toast.
        if(   msgs == null
           || msgs.length <= 0 ) {
            return null;
        }

        String strAddress = msgs[0];
        String strCoinNameAndEmailHashed = msgs[1];

        Log.v(TAG_NAME, "makeJsonObject, account=" + strAddress);
        Log.v(TAG_NAME, "makeJsonObject, coinNameEmailHash=" + strCoinNameAndEmailHashed);

        // Location, token and email come from the shared GlobalDataManager singleton and are
        // logged. Of these, only the token goes into the body below.
        String latitude = GlobalDataManager.getInstance().getLatitude();
        String longitude = GlobalDataManager.getInstance().getLongitude();
        String token = GlobalDataManager.getInstance().getUserToken();

        String userEmail = GlobalDataManager.getInstance().getUserEmail();
        String userEmailOnlyCompanyNamePart = GlobalDataManager.getInstance().getUserEmailOnlyCompanyNamePart();

        Log.v(TAG_NAME, "makeJsonObject, latitude=" + latitude);
        Log.v(TAG_NAME, "makeJsonObject, longitude=" + longitude);
        // A non-empty token is logged as "***"; a null or empty one is logged as it is.
        Log.v(TAG_NAME, "makeJsonObject, userToken=" + (token != null && !token.isEmpty() ? "***" : token));
        Log.v(TAG_NAME, "makeJsonObject, userEmail=" + userEmail);
        Log.v(TAG_NAME, "makeJsonObject, userEmailOnlyCompanyNamePart=" + userEmailOnlyCompanyNamePart);

        Map<String, String> params = new HashMap<>();

        // latitude, longitude and senderIP are sent as empty strings.
        params.put("latitude", "");
        params.put("longitude", "");
        params.put("senderIP", "");
        params.put("token", token);
        // trim strips surrounding whitespace from the address taken out of the spinner label.
        params.put("account", strAddress.trim());                          // Input account
        params.put("coinNameEmailHash", strCoinNameAndEmailHashed.trim());

        return new JSONObject(params);        // Convert to JSON.
    }

    /**
     * Sends the transaction list request for the account address (msgs[0]) and the coin name/email hash (msgs[1]).
     */
    @Override
    public void sendRequest( Response.Listener<JSONObject> resListener
                           , Response.ErrorListener errListener
                           , String... msgs)   {

        // Takes the same two-element msgs as makeJsonObject and sends nothing when the array is
        // null or empty.
        if(   msgs == null
           || msgs.length <= 0 ) {
            return;
        }

        String strAddress = msgs[0];
        String strCoinNameAndEmailHashed = msgs[1];

        Log.v(TAG_NAME, "sendRequest, account=" + strAddress);
        Log.v(TAG_NAME, "sendRequest, coinNameEmailHash=" + strCoinNameAndEmailHashed);

        JSONObject jsonObject = makeJsonObject(strAddress, strCoinNameAndEmailHashed);
        // A null body shows a toast and returns without queuing anything.
        if(jsonObject == null ) {
            // 계정목록이 비여있습니다.
            ToastUtil.show(root.getContext().getApplicationContext()
                    , getString(R.string.str_dialog_search_receiver_failure_search_account));

            return;
        }

        CallAllTransactionListRequest request =
                new CallAllTransactionListRequest( jsonObject
                                                , resListener
                                                , errListener
                                                );

        // The arguments are the initial timeout, the number of retries and the backoff multiplier.
        // One retry allows at most two attempts, and with the default multiplier of 1 the retry's
        // timeout is double the first. Example: a 10000 ms timeout gives a second attempt of 20000
        // ms.
        RetryPolicy policy = new DefaultRetryPolicy(MyConfig.VOLLEY_TIME_OUT, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        // One queue, built on first use with the fragment view's context, serves every request;
        // onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(root.getContext());
        requestQueue.add(request);
    }

    @Override
    public void onDestroy() {
        // The queue is null if no request was ever sent, so there is nothing to cancel.
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);   // a reply after the screen is gone is dropped
            // stop ends the queue's dispatcher threads; super.onDestroy runs last.
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Stores the final balance of the account and shows its transaction list.
     */
    @Override
    public void responseSuccess(JSONObject response) throws JSONException {

        // Reads msg, redirect and extra with get, so a missing key throws a JSONException.
        // redirect holds the transaction list as JSON text, which JsonUtil turns into
        // ReturnTransactionListData.
        String strMsg = response.get("msg").toString();
        String strRedirect = response.get("redirect").toString();
        String strFullAccount = response.get("extra").toString();

        ReturnTransactionListData result = JsonUtil.toObject(strRedirect
                                                           , ReturnTransactionListData.class);
        Log.d(TAG_NAME, "responseSuccess, msg=" + strMsg);
        Log.d(TAG_NAME, "responseSuccess, redirect=" + strRedirect);
        Log.d(TAG_NAME, "responseSuccess, result.getSubTransactionList()=" + result.getSubTransactionList());
        Log.d(TAG_NAME, "responseSuccess, fullAccount=" + strFullAccount);

        // strFullAccount: address and coin name/email hash, separated by "__"
        String[] tokens = strFullAccount.split("__");

        // Example: extra "A1__H9" gives address "A1" and hash "H9".
        String strAddress = tokens[0];
        String strCoinNameEmailHash = tokens[1];

        Log.d(TAG_NAME, "responseSuccess, address=" + strAddress);
        Log.d(TAG_NAME, "responseSuccess, strCoinNameEmailHash=" + strCoinNameEmailHash);

        AccountInfoDBHelper accountInfoDBHelper = new AccountInfoDBHelper(root.getContext());
        // The row must match both the address and the hash. When no local row matches, the stored
        // and shown balances stay as they were, but the transaction list is still shown.
        AccountInfo accountInfo = accountInfoDBHelper.getRow(strAddress, strCoinNameEmailHash);


        if(accountInfo != null) {
            // Update final balance
            accountInfo.setCurrentBalance(result.getFinalCoin());
            // The database copy is updated before the balance is shown, so the stored balance
            // follows the server's final coin value.
            accountInfoDBHelper.updateRow(accountInfo);

            // A null or empty balance from the server is shown as "0", while the raw value is what
            // was stored.
            String balance = "0";
            if( accountInfo.getCurrentBalance() != null
              && !accountInfo.getCurrentBalance().isEmpty() ) {

                balance = accountInfo.getCurrentBalance();
            }

            Log.d(TAG_NAME, "responseSuccess, balance=" + balance);
            et_current_balance.setText(balance);
        }
        // The helper is closed whether or not a row was found.
        accountInfoDBHelper.close();


        // The UI is re-enabled before the table is rebuilt.
        enableUIs(true);


        // 모든 출금,입금 내역
        loadAllAccountDetailsList( root.getContext()
                , result.getSubTransactionList());
    }

    /**
     * Clears the table and rebuilds it: one header row, then for each transaction a clickable data
     * row followed by a separator row, then eight blank rows. Each data row has three cells:
     * index, send date, and a vertical stack of detail lines. Example: three transactions set the
     * title to the base title plus " (3)".
     */
    private void loadAllAccountDetailsList(Context cntx
            , final List<ReturnTransactionListData.SubTransaction> transactionList) {

        int length = transactionList.size();
        String title = getString(R.string.str_fragment_account_details_title_text)
                + " (" +String.valueOf(length) + ")" ;

        textTitle.setText(title);

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(title);


        // Clearing first stops rows from an earlier account or reply from stacking up under the
        // new ones.
        table_all_account_details_list.removeAllViews();

        // Index -1 builds the header row
        for (int i = -1; i < length; i++) {

            // subTransaction stays null for the header row; every later use of it sits in a branch
            // that runs only when i is not -1.
            ReturnTransactionListData.SubTransaction subTransaction = null;
            if (i > -1) {
                subTransaction = transactionList.get(i);
            } else {
                TextView row_details = new TextView(cntx);
                row_details.setText("");
            }

            // Each cell is a TextView wrapped in a LinearLayout, and the LinearLayout is what goes
            // into the TableRow.
            TextView row_index = new TextView(cntx);
            LinearLayout layoutIndexCell = new LinearLayout(cntx);
            layoutIndexCell.setLayoutParams(new TableRow.LayoutParams(
                                               TableRow.LayoutParams.MATCH_PARENT
                                             , TableRow.LayoutParams.MATCH_PARENT));
            row_index.setLayoutParams(new TableRow.LayoutParams(
                                         TableRow.LayoutParams.MATCH_PARENT
                                       , TableRow.LayoutParams.MATCH_PARENT));

            // Header cells share white bold text on a green background at 14sp; data cells use
            // 12sp.
            if (i == -1) {
                row_index.setText("#");
                row_index.setGravity(Gravity.LEFT);
                row_index.setBackgroundColor(Color.parseColor("#29992E"));
                row_index.setTextColor(Color.parseColor("#ffffff"));
                row_index.setPadding(5, 5, 0, 0);
                row_index.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                row_index.setTypeface(null, Typeface.BOLD);
                layoutIndexCell.addView(row_index);
            } else {
                row_index.setPadding(5, 0, 0, 0);
                row_index.setBackgroundColor(Color.parseColor("#F9F8E6"));
                row_index.setTextColor(Color.parseColor("#0B000B"));
                // The index shown is zero-based: the first transaction shows 0, while its row id
                // is 1.
                row_index.setText(String.valueOf(i));
                row_index.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                row_index.setTypeface(null, Typeface.BOLD);

                layoutIndexCell.setOrientation(LinearLayout.VERTICAL);
                layoutIndexCell.addView(row_index);
            }


            TextView row_sendDate = new TextView(cntx);
            LinearLayout layoutSendDateCell = new LinearLayout(cntx);
            layoutSendDateCell.setLayoutParams(new TableRow.LayoutParams(
                                                       TableRow.LayoutParams.MATCH_PARENT
                                                     , TableRow.LayoutParams.MATCH_PARENT));
            row_sendDate.setLayoutParams(new TableRow.LayoutParams(
                                               TableRow.LayoutParams.MATCH_PARENT
                                             , TableRow.LayoutParams.MATCH_PARENT));

            if (i == -1) {
                row_sendDate.setText(getString(R.string.str_fragment_account_details_text_date_sent));
                row_sendDate.setGravity(Gravity.LEFT);
                row_sendDate.setBackgroundColor(Color.parseColor("#29992E"));
                row_sendDate.setTextColor(Color.parseColor("#ffffff"));
                row_sendDate.setPadding(40, 5, 0, 0);
                row_sendDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                row_sendDate.setTypeface(null, Typeface.BOLD);
                layoutSendDateCell.addView(row_sendDate);
            } else {
                try {
                    // The send time is expected as epoch milliseconds in a string. Null or empty
                    // shows an empty cell. A non-numeric value throws NumberFormatException, which
                    // is caught below before the TextView is added, so the cell stays empty.
                    String sDate1 = subTransaction.getSendDateTime();
                    Log.d(TAG_NAME, "loadAllAccountDetailsList, sDate1=" + sDate1);

                    String sNewDate = "";
                    if(sDate1 != null && !sDate1.isEmpty()) {
                        Date date = new Date(Long.parseLong(sDate1));
                        // The date is formatted as yyyy-MM-dd in the device's default time zone.
                        sNewDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
                        Log.d(TAG_NAME, "loadAllAccountDetailsList, formattedDate=" + sNewDate);
                    }
                    Log.d(TAG_NAME, "loadAllAccountDetailsList, formattedDate=" + sNewDate);

                    row_sendDate.setPadding(5, 0, 0, 0);
                    row_sendDate.setText(sNewDate);
                    row_sendDate.setTypeface(null, Typeface.BOLD);
                    row_sendDate.setTextColor(Color.parseColor("#0B000B"));
                    row_sendDate.setBackgroundColor(Color.parseColor("#AEE3EA"));
                    row_sendDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                    layoutSendDateCell.setOrientation(LinearLayout.VERTICAL);
                    layoutSendDateCell.addView(row_sendDate);

                } catch (Exception e) {

                    // The exception is only logged; the row is still built and added.
                    e.printStackTrace();

                    Log.e(TAG_NAME, "loadAllAccountDetailsList, sNewDate, e=" + e.getMessage());
                }
            }



            // The details cell stacks one line per field, and each line starts with a label from
            // string resources.
            LinearLayout layoutDetailsCell = new LinearLayout(cntx);

            TextView row_details = new TextView(cntx);
            row_details.setLayoutParams(new TableRow.LayoutParams(
                                              TableRow.LayoutParams.MATCH_PARENT
                                            , TableRow.LayoutParams.MATCH_PARENT));

            if (i == -1) {
                row_details.setText(getString(R.string.str_fragment_account_details_text_details));
                row_details.setGravity(Gravity.LEFT);
                row_details.setBackgroundColor(Color.parseColor("#29992E"));
                row_details.setTextColor(Color.parseColor("#ffffff"));
                row_details.setPadding(40, 5, 0, 0);
                row_details.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                row_details.setTypeface(null, Typeface.BOLD);
                layoutDetailsCell.addView(row_details);
            } else {
                row_details.setPadding(5, 0, 0, 0);
                row_details.setTextColor(Color.parseColor("#0B000B"));
                row_details.setGravity(Gravity.TOP);
                // String concatenation turns a null coin name, sender, receiver or state into the
                // text "null".
                row_details.setText(getString(R.string.str_fragment_account_details_text_coinname) + subTransaction.getCoinName());
                row_details.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                row_details.setTypeface(null, Typeface.BOLD);

                layoutDetailsCell.setOrientation(LinearLayout.VERTICAL);
                layoutDetailsCell.addView(row_details);


                TextView row_details1 = new TextView(cntx);
                row_details1.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT
                        , TableRow.LayoutParams.MATCH_PARENT));
                row_details1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                row_details1.setPadding(5, 0, 0, 0);
                row_details1.setTextColor(Color.parseColor("#0B000B"));
                // TransactionType.from turns the raw type value into the text shown here and
                // passed to the dialog.
                String strType = TransactionType.from(subTransaction.getTransactionType());
                row_details1.setText(getString(R.string.str_fragment_account_details_text_type) + strType);
                row_details1.setTypeface(null, Typeface.BOLD);
                layoutDetailsCell.addView(row_details1);

                TextView row_details2 = new TextView(cntx);
                row_details2.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT
                        , TableRow.LayoutParams.MATCH_PARENT));
                row_details2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                row_details2.setPadding(5, 0, 0, 0);
                row_details2.setTextColor(Color.parseColor("#0B000B"));
                row_details2.setText(getString(R.string.str_fragment_account_details_text_sender) + subTransaction.getSenderAddress());
                row_details2.setTypeface(null, Typeface.BOLD);
                layoutDetailsCell.addView(row_details2);

                TextView row_details3 = new TextView(cntx);
                row_details3.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT
                        , TableRow.LayoutParams.MATCH_PARENT));
                row_details3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                row_details3.setPadding(5, 0, 0, 0);
                row_details3.setTextColor(Color.parseColor("#0B000B"));
                row_details3.setText(getString(R.string.str_fragment_account_details_text_receiver) + subTransaction.getReceiverAddress());
                row_details3.setTypeface(null, Typeface.BOLD);
                layoutDetailsCell.addView(row_details3);

                TextView row_details4 = new TextView(cntx);
                row_details4.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT
                        , TableRow.LayoutParams.MATCH_PARENT));
                row_details4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                row_details4.setPadding(5, 0, 0, 0);
                row_details4.setTextColor(Color.parseColor("#0B000B"));
                row_details4.setTypeface(null, Typeface.BOLD);

                // Coins and fee are trimmed, and null becomes empty text, unlike the sender,
                // receiver and state lines.
                String strCoins = subTransaction.getCoins() == null ? "" : subTransaction.getCoins().trim();
                row_details4.setText(getString(R.string.str_fragment_account_details_text_coins_sent) + strCoins);
                layoutDetailsCell.addView(row_details4);

                TextView row_details5 = new TextView(cntx);
                row_details5.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT
                        , TableRow.LayoutParams.MATCH_PARENT));
                row_details5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                row_details5.setPadding(5, 0, 0, 0);
                row_details5.setTextColor(Color.parseColor("#0B000B"));
                row_details5.setTypeface(null, Typeface.BOLD);

                String strFee = subTransaction.getFee() == null ? "" : subTransaction.getFee().trim();
                row_details5.setText(getString(R.string.str_fragment_account_details_text_fee) + strFee);
                layoutDetailsCell.addView(row_details5);

                TextView row_details6 = new TextView(cntx);
                row_details6.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT
                        , TableRow.LayoutParams.MATCH_PARENT));
                row_details6.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                row_details6.setPadding(5, 0, 0, 0);
                row_details6.setTextColor(Color.parseColor("#0B000B"));
                // The state line is the only detail line with its own background color.
                row_details6.setBackgroundColor(Color.parseColor("#DEC0DE"));
                String strState = subTransaction.getState();
                row_details6.setText(getString(R.string.str_fragment_account_details_text_state) + strState);
                row_details6.setTypeface(null, Typeface.BOLD);
                layoutDetailsCell.addView(row_details6);

                TextView row_details7 = new TextView(cntx);
                row_details7.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT
                        , TableRow.LayoutParams.MATCH_PARENT));
                row_details7.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                row_details7.setPadding(5, 0, 0, 0);
                row_details7.setTextColor(Color.parseColor("#0B000B"));

                // The end date is parsed like the send date, but a parse failure here leaves out
                // the whole line instead of showing it empty.
                try {
                    String sDate = subTransaction.getEndDateTime();
                    Log.d(TAG_NAME, "loadAllAccountDetailsList, sDate=" + sDate);

                    String newDate = "";
                    if(sDate != null && !sDate.isEmpty()) {
                        Date date = new Date(Long.parseLong(sDate));
                        newDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
                        Log.d(TAG_NAME, "loadAllAccountDetailsList, formattedDate=" + newDate);
                    }

                    Log.d(TAG_NAME, "loadAllAccountDetailsList, formattedDate=" + newDate);

                    row_details7.setText(getString(R.string.str_fragment_account_details_text_end_date) + newDate);
                    row_details7.setTypeface(null, Typeface.BOLD);
                    layoutDetailsCell.addView(row_details7);

                }  catch (Exception e) {
                    e.printStackTrace();

                    Log.e(TAG_NAME, "loadAllAccountDetailsList, sNewDate, e=" + e.getMessage());
                }
            }



            TableRow row = new TableRow(cntx);

            // The row id is the list index + 1
            row.setId(i + 1);
            // The same layout params are also passed to addView further down.
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                                                  TableLayout.LayoutParams.MATCH_PARENT
                                                , TableLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 0, 0, 0);
            row.setPadding(0, 0, 0, 0);
            row.setLayoutParams(lp);

            // The cell order matches the header columns: index, send date, details.
            row.addView(layoutIndexCell);
            row.addView(layoutSendDateCell);
            row.addView(layoutDetailsCell);

            // set onClickListener
            if (i > -1) {
                // Only data rows get a listener; the header does nothing when tapped.
                row.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TableRow row = (TableRow) v;
                        Log.d(TAG_NAME,"row=" + row);

                        // Subtracting one from the id recovers the list index. Example: the row
                        // with id 3 opens transactionList.get(2). transactionList is final so this
                        // listener can read it.
                        int selectedIndex = row.getId() - 1;
                        ReturnTransactionListData.SubTransaction subTransaction = transactionList.get(selectedIndex);

                        // Only the type is converted for the dialog; every other field passes as
                        // the raw string.
                        openDialogPrintTransactionInfo(TransactionType.from(subTransaction.getTransactionType())
                                , subTransaction.getCoinName()
                                , subTransaction.getSenderAddress()
                                , subTransaction.getReceiverAddress()
                                , subTransaction.getCoins()
                                , subTransaction.getFee()
                                , subTransaction.getGeneratedMaxCoins()
                                , subTransaction.getMessage()
                                , subTransaction.getSendDateTime()
                                , subTransaction.getEndDateTime()
                                , subTransaction.getExpiryDateTime()
                                , subTransaction.getState());
                    }
                });
            }


            table_all_account_details_list.addView(row, lp);

            // draw horizontal line
            if (i > -1) {
                // A separator row follows each data row; none is drawn under the header.
                TableRow rowLine = new TableRow(cntx);
                TableLayout.LayoutParams lpL = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                lpL.setMargins(0, 0, 0, 0);
                rowLine.setLayoutParams(lpL);

                TextView wall = new TextView(cntx);
                TableRow.LayoutParams walllp = new TableRow.LayoutParams(
                                TableRow.LayoutParams.MATCH_PARENT
                                , TableRow.LayoutParams.WRAP_CONTENT);
                // Spanning four columns lets one line reach across the whole row.
                walllp.span = 4;

                wall.setLayoutParams(walllp);

                wall.setBackgroundColor(Color.parseColor("#2BB347"));
                // setHeight takes pixels, so the line is 2 px tall whatever the screen density.
                wall.setHeight(2);
                rowLine.addView(wall);

                table_all_account_details_list.addView(rowLine, lpL);
            }
        }

        // Blank rows at the end of the table
        for (int i = 0; i < 8; i++) {
            TableRow row = new TableRow(cntx);
            // These rows get no click listener, so their ids are never read back.
            row.setId(length + i);
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT
                    , TableLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 0, 0, 0);
            row.setPadding(0, 0, 0, 0);
            row.setLayoutParams(lp);
            // Each blank row holds one TextView with a single space, which gives the row one line
            // of text height.
            TextView tv = new TextView(cntx);
            tv.setText(" ");
            row.addView(tv);

            table_all_account_details_list.addView(row);
        }
    }



    /**
     * Re-enables the UI, shows an error and moves to the login screen.
     */
    @Override
    public void responseFailure(JSONObject response) throws JSONException {
        // Used for any reply that is not a success; the reply's content is not read.
        enableUIs(true);

        ToastUtil.show(root.getContext().getApplicationContext()
                , getString(R.string.str_fragment_account_details_failure_search_details));

        GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
    }

    /**
     * true enables the spinner and hides the loading image; false disables the spinner and shows
     * the image, which sendMessageToGetAllTransactionDetail reads as busy.
     */
    private final  void enableUIs(boolean enabled) {
        spinner_searched_account_list.setEnabled(enabled);

        // INVISIBLE, not GONE, keeps the image's space in the layout so the views around it do not
        // shift.
        img_loading.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
    }


}
