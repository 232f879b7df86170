/*
 * Shows a dialog where the user types a search text for the coin named in the arguments, asks the
 * server for matching receiver accounts, and lists them in a table. When a row is tapped, that
 * account goes to the target fragment and the dialog closes. A tap on Search goes through
 * clickSearch for validation, then sendRequestToFindAllReceiverAccount to build the listeners,
 * then sendRequest, which uses makeJsonObject for the body and queues it with Volley. The reply is
 * routed to responseSuccess or responseFailure. While a request is pending, enableUIs(false) shows
 * the loading image, and clickSearch treats that visible image as a busy flag.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.jalvitra.okamua.common.util.file.JsonUtil;
import com.jalvitra.okamua.okamuaandroidapp.GlobalDataManager;
import com.jalvitra.okamua.okamuaandroidapp.IBaseRequestMsg;
import com.jalvitra.okamua.okamuaandroidapp.MyConfig;
import com.jalvitra.okamua.okamuaandroidapp.R;
import com.jalvitra.okamua.okamuaandroidapp.util.ToastUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ValidatorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IBaseRequestMsg itself, so the request body, sending and the success and failure
 * handling of the search all live in this dialog.
 */
public class DialogSearchReceiver extends DialogFragment implements IBaseRequestMsg {
    private static final String TAG_NAME = "DialogSearchReceiver=>";

    /**
     * Kept as a field because the click handlers and the Volley listeners use its context long
     * after onCreateDialog has returned.
     */
    private View view;

    private Button btn_close;
    private Button btn_search;
    private EditText et_receiver_search;
    private TableLayout table_all_receiver_accounts_list;
    /**
     * Its visibility doubles as the in-flight flag: VISIBLE means a search request is still
     * waiting for a reply.
     */
    private ImageView img_loading;
    /**
     * Stays null until the first search is sent; onDestroy relies on that null to know no queue
     * exists.
     */
    private RequestQueue requestQueue;

    //Coin name is set by the caller through the arguments.
    private String coinName;

    /**
     * Null when no target fragment was set; row taps then only close the dialog.
     */
    private OnCompleteListener mCallback;

    //callback interface
    public interface OnCompleteListener {
        /**
         * Receives the text of the Account cell of the tapped row, exactly as the server returned
         * it.
         */
        void onSearchedData(String searchedAccount);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // The cast throws ClassCastException if the target fragment does not implement
        // OnCompleteListener.
        mCallback = (OnCompleteListener)getTargetFragment();

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        view = getActivity().getLayoutInflater().inflate(R.layout.dialog_search_receiver,null);
        mBuilder.setView(view);

        // The caller must supply an arguments bundle, because getArguments() returns null
        // otherwise and this call would throw.
        coinName = this.getArguments().getString(MyConfig.KEY_SEARCH_RECEIVER_COIN_NAME);
        Log.d(TAG_NAME, "onCreateDialog, coinName=" + coinName);

        btn_close = view.findViewById(R.id.btn_close);
        btn_search = view.findViewById(R.id.btn_search);
        et_receiver_search = view.findViewById(R.id.et_receiver_search);
        table_all_receiver_accounts_list = view.findViewById(R.id.table_all_receiver_accounts_list);
        // Stretching makes the No.# and Account columns share the full dialog width.
        table_all_receiver_accounts_list.setStretchAllColumns(true);
        img_loading = view.findViewById(R.id.gif_loading);

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //close dialog.
                DialogSearchReceiver.this.dismiss();
            }
        });

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //find all receivers.
                String strSearch = et_receiver_search.getText().toString();
                Log.d(TAG_NAME, "btn_search.setOnClickListener, strSearch=" + strSearch);
                // The raw text is passed on; trimming happens only when the JSON body is built.
                clickSearch(coinName, strSearch);
            }
        });
        return mBuilder.create();
    }

    private void clickSearch(String coinName, String strSearch) {

        // A second tap while a request is pending returns here, so repeated taps never queue
        // duplicate searches.
        if (img_loading.getVisibility() == View.VISIBLE) {
            return;
        }

        // Both checks run before any network call, and each failure only shows a toast and leaves
        // the UI enabled.
        if  (!ValidatorUtil.isCorrectCoinName(coinName)) {
            ToastUtil.show(view.getContext().getApplicationContext(),
                    getString(R.string.str_dialog_search_receiver_coinname_wrong));
            return;
        }

        if  (!ValidatorUtil.isCorrectSearchText(strSearch)) {
            ToastUtil.show(view.getContext().getApplicationContext(),
                    getString(R.string.str_dialog_search_receiver_search_account_wrong));
            return;
        }

        sendRequestToFindAllReceiverAccount(coinName, strSearch);
        // The UI is disabled after the request is queued; a listener re-enables it when the reply
        // or error arrives.
        this.enableUIs(false);
    }

    // ------------------ Request for Find All Receiver Accounts by Coin Name and Search -------------------

    @Override
    public JSONObject makeJsonObject(String... params) {
        // The expected order is params[0] as the coin name and params[1] as the search text; null
        // or empty params give null, which sendRequest turns into a failure toast.
        if (params == null || params.length <= 0) {
            return null;
        }
        String coinName = params[0];
        String searchAccount = params[1];

        Log.v(TAG_NAME, "makeJsonObject, coinName=" + coinName);
        Log.v(TAG_NAME, "makeJsonObject, searchAccount=" + searchAccount);

        // These values are read and logged, but of them only the token reaches the body; latitude,
        // longitude and senderIP are sent as empty strings.
        String latitude = GlobalDataManager.getInstance().getLatitude();
        String longitude = GlobalDataManager.getInstance().getLongitude();
        String token = GlobalDataManager.getInstance().getUserToken();
        String email = GlobalDataManager.getInstance().getUserEmail();
        String companyName = GlobalDataManager.getInstance().getUserEmailOnlyCompanyNamePart();

        Log.v(TAG_NAME, "makeJsonObject, latitude=" + latitude);
        Log.v(TAG_NAME, "makeJsonObject, longitude=" + longitude);
        Log.v(TAG_NAME, "makeJsonObject, userEmail=" + email);
        Log.v(TAG_NAME, "makeJsonObject, userEmailOnlyCompanyNamePart=" + companyName);

        Map<String, String> mapForJsonObject = new HashMap<>();
        mapForJsonObject.put("latitude", "");
        mapForJsonObject.put("longitude", "");
        mapForJsonObject.put("senderIP", "");
        mapForJsonObject.put("token", token);
        // Trimming means a search of " abc " is sent as "abc".
        mapForJsonObject.put("coinName", coinName.trim());
        mapForJsonObject.put("searchAccount", searchAccount.trim());
        return new JSONObject(mapForJsonObject);
    }

    @Override
    public void sendRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String... params) {
        // Calls from this class always pass both values, so this return applies only to other
        // callers; it gives no toast and no UI change.
        if (params == null || params.length <= 0) {
            return;
        }

        String coinName = params[0];
        String searchAccount = params[1];

        Log.v(TAG_NAME, "sendRequest, coinName=" + coinName);
        Log.v(TAG_NAME, "sendRequest, searchAccount=" + searchAccount);

        JSONObject object = makeJsonObject(coinName, searchAccount);
        if (object == null) {
            //show toast message that complete failure to searchAccount as receiver account.
            ToastUtil.show(view.getContext().getApplicationContext(),
                    getString(R.string.str_dialog_search_receiver_failure_search_account));
            return ;
        }
        // The built body and both listeners are handed to the request object, which Volley later
        // dispatches.
        CallAllReceiverAccountRequest request =
                new CallAllReceiverAccountRequest(object, listener, errorListener);

        //set timeout and retry policy of volley.
        // The retry count and backoff multiplier use Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(
                MyConfig.VOLLEY_TIME_OUT,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        //make request queue once; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(view.getContext());
        // Adding the request starts it; Volley delivers the listener callbacks on the main thread,
        // so they can touch the views directly.
        requestQueue.add(request);
    }

    @Override
    public void onDestroy() {
        // The queue is null if no search was ever sent, so there is nothing to cancel or stop.
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);   // a reply after the dialog is gone is dropped
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public void responseSuccess(JSONObject response) throws JSONException {
        // "redirect" holds the account list as JSON text, which JsonUtil turns into a List of
        // strings; a missing "msg" or "redirect" key throws JSONException, which the response
        // listener catches.
        String msg = response.get("msg").toString();
        String redirect = response.get("redirect").toString();
        List<String> list = JsonUtil.toObject(redirect, List.class);
        Log.d(TAG_NAME, "responseSuccess, msg=" + msg);
        Log.d(TAG_NAME, "responseSuccess, list=" + list);
        // The UI is re-enabled before the table is rebuilt, so the loading image is hidden even if
        // building the rows fails.
        this.enableUIs(true);
        this.loadAllReceiverAccountList(view.getContext(), list);
    }

    @Override
    public void responseFailure(JSONObject response) throws JSONException {
        // A reply the server marks as failed only toasts; unlike the error paths, it does not send
        // the user to the login screen.
        this.enableUIs(true);
        ToastUtil.show(view.getContext().getApplicationContext(),
                getString(R.string.str_dialog_search_receiver_failure_search_account));
    }

    /**
     * Builds the success and error listeners as closures over this dialog, then delegates to
     * sendRequest with the coin name and search text in that order.
     */
    public void sendRequestToFindAllReceiverAccount(String coinName, String strSearch ) {

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                //get response from server.
                try {
                    final String strJson = response.toString();
                    Log.v(TAG_NAME, "Response=" + strJson);

                    boolean success = true;
                    // The length test treats near-empty replies as failures: "{}" has length 2, so
                    // it goes to responseFailure.
                    if  (response == null || strJson.length() <= 3) {
                        success = false;
                    } else {
                        // The reply counts as a success only when "css" equals the string
                        // "success"; if the key is absent, get throws JSONException and the catch
                        // below handles it.
                        Object result = response.get("css");
                        if (!result.equals("success")) {
                            success = false;
                        }
                    }
                    if (success) {
                        responseSuccess(response);
                    } else {
                        responseFailure(response);
                    }
                }
                catch (JSONException jsone) {
                    // Any JSONException here, including one thrown inside responseSuccess, shows
                    // the failure toast, re-enables the UI and then moves the user to the login
                    // activity.
                    ToastUtil.show(view.getContext().getApplicationContext(),
                            getString(R.string.str_dialog_search_receiver_failure_search_account));
                    enableUIs(true);
                    Log.e(TAG_NAME, jsone.getMessage());
                    GlobalDataManager.getInstance().moveToLoginActivity(view.getContext());
                }
            }
        };

        //be executed in error case.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs for network errors and timeouts once Volley's retries are used up; it ends
                // the same way as a parse error, on the login activity.
                ToastUtil.show(view.getContext().getApplicationContext(),
                        getString(R.string.str_dialog_search_receiver_failure_search_account));
                enableUIs(true);
                error.printStackTrace();
                Log.e(TAG_NAME, "onErrorResponse, error");
                GlobalDataManager.getInstance().moveToLoginActivity(view.getContext());
            }
        };

        this.sendRequest(listener, errorListener, coinName, strSearch);
        enableUIs(false);
    }

    /**
     * Rebuilds the whole table from the list: one header row (i = -1), then for each account a
     * data row followed by a separator row, then two blank rows. For example, 3 accounts give 1 +
     * 3×2 + 2 = 9 rows.
     */
    void loadAllReceiverAccountList(Context ctx, List<String> list) {
        List<String> returnReceiverList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String item = new String(list.get(i));
            returnReceiverList.add(item);
        }

        //Capacity of list:returnReceiverList
        int listAllCapacity = returnReceiverList.size();

        // Clearing first makes a new search replace the previous results instead of appending to
        // them.
        table_all_receiver_accounts_list.removeAllViews();

        //create table rows: header row plus one row per account
        for (int i = -1; i < listAllCapacity; i++) {
            // sAccount stays null for the header pass and holds the account name for every later
            // pass.
            String sAccount = null;

            if (i > -1) {
                //account name
                sAccount = returnReceiverList.get(i);
            } else {
                TextView tvAccount = new TextView(ctx);
                tvAccount.setText("");
            }

            TextView tvNo = new TextView(ctx);
            TableRow.LayoutParams layoutParamsRow = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
            tvNo.setLayoutParams(layoutParamsRow);
            // At i = -1 the row is styled as the green header; data rows are numbered from 1
            // because they show i + 1, so the first account displays "1".
            if (i == -1) {
                //header style of NO.# column
                tvNo.setText("No.#");
                tvNo.setGravity(Gravity.LEFT);
                tvNo.setBackgroundColor(Color.parseColor("#29992E"));
                tvNo.setTextColor(Color.parseColor("#ffffff"));
                tvNo.setPadding(5, 5, 0, 0);
                tvNo.setTextSize((TypedValue.COMPLEX_UNIT_SP), 14);
                tvNo.setTypeface(null, Typeface.BOLD);
            } else {
                tvNo.setPadding(5, 30, 0, 30);
                //row style of NO.# column
                tvNo.setBackgroundColor(Color.parseColor("#F9F8E6"));
                tvNo.setTextColor(Color.parseColor("#0B000B"));
                tvNo.setText(String.valueOf(i + 1));
                tvNo.setTextSize((TypedValue.COMPLEX_UNIT_SP), 12);
                tvNo.setTypeface(null, Typeface.BOLD);
            }

            //create column of Account
            TextView tvReceiverAccount = new TextView(ctx);
            tvReceiverAccount.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
            if (i == -1) {
                //header style of Account column
                tvReceiverAccount.setText("Account");
                tvReceiverAccount.setGravity(Gravity.LEFT);
                tvReceiverAccount.setBackgroundColor(Color.parseColor("#29992E"));
                tvReceiverAccount.setTextColor(Color.parseColor("#ffffff"));
                tvReceiverAccount.setPadding(40, 5, 0, 0);
                tvReceiverAccount.setTextSize((TypedValue.COMPLEX_UNIT_SP), 14);
                tvReceiverAccount.setTypeface(null, Typeface.BOLD);
            } else {
                //row style of Account column
                try {
                    Log.d(TAG_NAME, "loadAllReceiverAccountList, row=" + sAccount);
                    tvReceiverAccount.setPadding(5, 30, 0, 30);
                    tvReceiverAccount.setText(sAccount);
                    tvReceiverAccount.setTypeface(null, Typeface.BOLD);
                    tvReceiverAccount.setTextColor(Color.parseColor("#0B000B"));
                    tvReceiverAccount.setBackgroundColor(Color.parseColor("#AEE3EA"));
                    tvReceiverAccount.setTextSize((TypedValue.COMPLEX_UNIT_SP), 12);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG_NAME, "loadAllReceiverAccountList, sNewDate, e=" + e.getMessage());
                }

            }

            //add no and account name to row.
            TableRow tableRows = new TableRow(ctx);
            // Row ids follow the loop index: -1 for the header and 0 to n-1 for the accounts. The
            // padding rows continue with n and n+1.
            tableRows.setId(i);
            TableLayout.LayoutParams allRowsLayoutParams = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
            allRowsLayoutParams.setMargins(0, 0, 0, 0);
            // The order of these two calls matters, because the click handler reads the account
            // text from child index 1.
            tableRows.addView(tvNo);
            tableRows.addView(tvReceiverAccount);

            //add click event listener to account rows.
            if (i > -1) {
                // Only account rows are clickable; the header and separator rows get no listener.
                tableRows.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TableRow tableRow = (TableRow) view;
                        // Child 0 is the No.# cell, so child 1 is the account cell added second.
                        TextView tv = (TextView) tableRow.getChildAt(1);
                        String account = tv.getText().toString();
                        Log.d(TAG_NAME, "account=" + account);
                        if (mCallback != null) {
                            mCallback.onSearchedData(account);
                        }
                        //close dialog.
                        DialogSearchReceiver.this.dismiss();
                    }
                });
            }

            table_all_receiver_accounts_list.addView(tableRows, allRowsLayoutParams);

            //border line below each account row.
            if (i > -1) {
                //create table row:2
                TableRow tableRow2 = new TableRow(ctx);

                //set layout of table row2
                TableLayout.LayoutParams layoutParams2 = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
                layoutParams2.setMargins(0, 0, 0, 0);
                tableRow2.setLayoutParams(layoutParams2);

                //create text view:line of table row 2;
                TextView txtLine = new TextView(ctx);
                //set layoutParams of text view:line
                TableRow.LayoutParams layoutParamsTxtLine = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                // The span lets the green line run across both table columns.
                layoutParamsTxtLine.span = 4;
                txtLine.setLayoutParams(layoutParamsTxtLine);
                txtLine.setBackgroundColor(Color.parseColor("#2BB347"));
                // The height is in pixels, so the separator is a thin 2 px bar.
                txtLine.setHeight(2);
                tableRow2.addView(txtLine);
                table_all_receiver_accounts_list.addView(tableRow2, layoutParams2);
            }
        }

        //create table rows for scroll padding
        for (int i = 0; i < 2; i++) {
            //create table row: last
            TableRow tableRow = new TableRow(ctx);
            // The id continues after the account rows, so with 3 accounts the two blank rows get
            // ids 3 and 4.
            tableRow.setId(listAllCapacity + i);
            TableLayout.LayoutParams layoutParamsRow = new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);

            //set padding of row
            layoutParamsRow.setMargins(0, 0, 0, 0);
            tableRow.setPadding(0, 0, 0, 0);
            tableRow.setLayoutParams(layoutParamsRow);

            TextView txtLine = new TextView(ctx);
            // A single space gives the row one line of text height, which adds the scroll padding
            // below the last account.
            txtLine.setText(" ");
            tableRow.addView(txtLine);
            table_all_receiver_accounts_list.addView(tableRow);
        }
    }


    /**
     * Toggles the close button, the search button and the text field together. It dims the buttons
     * to half opacity while disabled and shows the loading image, which is the busy flag
     * clickSearch checks. INVISIBLE keeps the image's layout space, so the dialog does not jump
     * when the image toggles.
     */
    private final void enableUIs(boolean enabled) {
        btn_close.setEnabled(enabled);
        btn_search.setEnabled(enabled);
        et_receiver_search.setEnabled(enabled);

        img_loading.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);

        if (enabled) {
            btn_close.setAlpha(1.0F);
            btn_search.setAlpha(1.0F);
        } else {
            btn_close.setAlpha(0.5F);
            btn_search.setAlpha(0.5F);
        }
    }
}
