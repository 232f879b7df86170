/*
 * Lets the user pick one of their stored receiving accounts, enter a price, tax and memo, and ask
 * the server to create a product QR code. The click handler validates the inputs and looks the
 * account up in the local database by address and by a salted SHA-512 hash of the coin name and
 * user email. It then hands the values and the account's two private keys to sendRequest, which
 * builds a signed, encrypted transaction through makeJsonObject and queues it with Volley. The
 * response listener routes to responseSuccess, which locks the form and opens the print dialog, or
 * to responseFailure, which unlocks it and moves to login. The dialog reports the saved image path
 * back through onSavedPath.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.qrcode;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.jalvitra.okamua.common.util.SHA512HashUtil;
import com.jalvitra.okamua.okamuaandroidapp.GlobalDataManager;
import com.jalvitra.okamua.okamuaandroidapp.IBaseRequestMsg;
import com.jalvitra.okamua.okamuaandroidapp.MyConfig;
import com.jalvitra.okamua.okamuaandroidapp.R;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfo;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfoDBHelper;
import com.jalvitra.okamua.okamuaandroidapp.util.CoinNameUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.DateUtil;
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
 * Acts as the print dialog's completion listener and implements the shared request interface; the
 * spinner listener it creates calls back into onItemSelected.
 */
public class QRCodeGeneratorFragment extends Fragment implements DialogPrintProductQRCode.OnCompleteListener, IBaseRequestMsg {
    private static final String TAG_NAME = "QRCodeGeneratorFra=>";
    /**
     * Bundle keys read by DialogPrintProductQRCode; openDialogPrintProductQRCode fills all four
     * before showing the dialog.
     */
    public static final String KEY_QR_CODE = "key_qr_code";
    public static final String KEY_PRODUCT_NAME = "key_product_name";
    public static final String KEY_PRODUCT_PRICE = "key_product_price";
    public static final String KEY_PRODUCT_TAX = "key_product_tax";

    private TextView textTitle;
    private TextView tv_show_image_path;
    private View root;
    private Spinner spinner_receiver_account_list;
    private EditText et_product_price;
    private EditText et_tax;
    private EditText et_memo;
    private Button btn_generate_qr_code;
    private ImageView img_loading;
    /**
     * Replaced on every spinner selection, and null when no stored row matches the selected
     * address and hash.
     */
    private AccountInfo selectedAccountInfo;
    /**
     * Created on the first sendRequest and cancelled and stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept as a field because later methods take their Context from root.
        root = inflater.inflate(R.layout.fragment_qr_code_generator, container, false);
        textTitle = root.findViewById(R.id.tv_fragment_qr_code_generator_title);
        textTitle.setText(getString(R.string.str_fragment_qr_code_generator_title_text));
        // The toolbar is looked up in the host activity's layout, so that layout must contain
        // R.id.toolbar.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.str_fragment_qr_code_generator_title_text));

        spinner_receiver_account_list = root.findViewById(R.id.spinner_receiver_account_list);
        // Registered before the adapter is set, so the initial selection the spinner reports also
        // reaches onItemSelected.
        spinner_receiver_account_list.setOnItemSelectedListener(new QRCodeGeneratorOnItemSelectedListener(this));
        et_product_price = root.findViewById(R.id.et_product_price);
        et_tax = root.findViewById(R.id.et_tax);
        et_memo = root.findViewById(R.id.et_memo);

        // The boolean result is not used here; with no accounts the spinner gets no adapter, and
        // clickGenerateQRCode's null-selection check then stops any request.
        addReceiverAccountListItemsOnSpinner();

        btn_generate_qr_code = root.findViewById(R.id.btn_generate_qr_code);
        // Starts in the same enabled state that enableUIs(true) produces.
        btn_generate_qr_code.setAlpha(1f);
        btn_generate_qr_code.setEnabled(true);
        btn_generate_qr_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickGenerateQRCode();
            }
        });

        img_loading = root.findViewById(R.id.gif_loading);
        // The Glide target plays the animated loading drawable; enableUIs and responseSuccess
        // toggle its visibility.
        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(img_loading);
        Glide.with(root.getContext()).load(R.drawable.loading).into(imageViewTarget);

        tv_show_image_path = root.findViewById(R.id.tv_show_image_path);

        // Asks only when WRITE_EXTERNAL_STORAGE is not yet granted; the request goes through the
        // host activity.
        if (!checkPermission()) {
            requestPermission();
        }

        return root;
    }


    /*
     * 수신자 계좌리스트 항목 정의하는 메쏘드
     */
    public boolean addReceiverAccountListItemsOnSpinner() {
        // The helper is opened and closed around the single query, which returns only the
        // signed-in user's accounts.
        AccountInfoDBHelper dbHelper = new AccountInfoDBHelper(root.getContext());
        List<AccountInfo> accountList = dbHelper.getAll(GlobalDataManager.getInstance().getUserEmail());
        dbHelper.close();

        // A null or empty list shows the no-account toast and returns false without touching the
        // spinner.
        if (accountList != null && accountList.size() > 0) {
            List<String> arrayListCoinName = new ArrayList<String>();
            for (AccountInfo accountInfo : accountList) {
                // Each item is the wrapped coin name followed by the address; onItemSelected and
                // clickGenerateQRCode split on ':' and read the segment after the first ':' as the
                // address, so this format must keep that shape.
                arrayListCoinName.add(CoinNameUtil.wrapCoinName(accountInfo.getCoinName()) + accountInfo.getAddress());
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(root.getContext(), android.R.layout.simple_spinner_item, arrayListCoinName);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_receiver_account_list.setAdapter(spinnerArrayAdapter);
        } else {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_qr_code_generator_no_account_message));

            return false;
        }

        return true;
    }


    /*
     * 스피너 아이템 Selecting 이벤트 핸들러
     */
    public void onItemSelected(String item) {
        Log.v(TAG_NAME, "onItemSelected, item=" + item);
        // The item must contain at least one ':', otherwise reading index 1 throws
        // ArrayIndexOutOfBoundsException.
        String strAccountInfo[] = item.split(":");
        String coinName = CoinNameUtil.unWrapCoinName(item);
        String address = strAccountInfo[1];

        // The key is "coinName__email" hashed with a fixed salt; clickGenerateQRCode derives it
        // the same way, and rows are matched on this hash, so both derivations must stay
        // identical.
        String strCoinNameAndEmail = coinName + "__" + GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME, "onItemSelected, strCoinNameAndEmail=" + strCoinNameAndEmail);
        String coinNameEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", strCoinNameAndEmail);

        AccountInfoDBHelper dbHelper = new AccountInfoDBHelper(root.getContext());
        selectedAccountInfo = dbHelper.getRow(address, coinNameEmailHash);
        dbHelper.close();

        if (selectedAccountInfo != null) {
            Log.v(TAG_NAME, "onItemSelected, selectedAccountInfo.getAddress()=" + selectedAccountInfo.getAddress());
        }
    }

    /*
     * File Permission 확인 메쏘드
     */
    private boolean checkPermission() {
        // Returns true only when the permission is currently granted.
        int result = ContextCompat.checkSelfPermission(root.getContext(), WRITE_EXTERNAL_STORAGE);

        return result == PackageManager.PERMISSION_GRANTED;
    }

    /*
     * File Permission 요청 메쏘드
     */
    private void requestPermission() {
        // The request code lets onRequestPermissionsResult recognise the answer.
        ActivityCompat.requestPermissions(getActivity(), new String[]{WRITE_EXTERNAL_STORAGE}, MyConfig.REQUEST_PERMISSIONS_CODE_WRITE_STORAGE);
    }

    /*
     * File Permission 응답 메쏘드
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MyConfig.REQUEST_PERMISSIONS_CODE_WRITE_STORAGE: {
                // An empty grantResults array, as when the prompt is interrupted, is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(root.getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(root.getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                    // On a denial the user is told and asked again while the permission is still
                    // missing, so each refusal leads to a new request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(root.getContext(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ToastUtil.show(root.getContext(), "You need to allow access permissions");

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermission();
                            }
                        }
                    }
                }
            }
            break;
        }
    }


    /*
     * JsonObject 생성 메쏘드
     *   QR코드 생성 요청용
     */
    @Override
    public JSONObject makeJsonObject(String... args) {
        // The arguments are read by position: coinName, address, coinNameEmailHash, price, tax,
        // memo, signing key, encryption key; fewer than eight throws
        // ArrayIndexOutOfBoundsException, while null or empty args return null.
        if (args != null && args.length > 0) {
            int i = 0;
            String coinName = args[i++];
            String address = args[i++];
            String coinNameEmailHash = args[i++];
            String price = args[i++];
            String tax = args[i++];
            String memo = args[i++];

            String privateKeyForSignature = args[i++];
            String privateKeyForEncryption = args[i++];

            String latitude = GlobalDataManager.getInstance().getLatitude();
            String longitude = GlobalDataManager.getInstance().getLongitude();
            String userToken = GlobalDataManager.getInstance().getUserToken();
            String userEmail = GlobalDataManager.getInstance().getUserEmail();

            Log.v(TAG_NAME, "makeJsonObject, coinName=" + coinName);
            Log.v(TAG_NAME, "makeJsonObject, account=" + address);
            Log.v(TAG_NAME, "makeJsonObject, coinNameEmailHash=" + coinNameEmailHash);

            Log.v(TAG_NAME, "makeJsonObject, price=" + price);
            Log.v(TAG_NAME, "makeJsonObject, tax=" + tax);
            Log.v(TAG_NAME, "makeJsonObject, memo=" + memo);
            Log.v(TAG_NAME, "makeJsonObject, latitude=" + latitude);
            Log.v(TAG_NAME, "makeJsonObject, longitude=" + longitude);
            Log.v(TAG_NAME, "makeJsonObject, userEmail=" + userEmail);

            // Positional constructor: only the GENERATE_QR_CODE type, coin name, hash, address,
            // price, tax, memo and the current time as a millisecond date string are filled, the
            // rest stay empty, so the positions must follow Transaction's parameter order.
            Transaction transaction = new Transaction(
                                                        TransactionType.GENERATE_QR_CODE,
                                                        coinName,
                                                        coinNameEmailHash,
                                                        address,
                                                        "",
                                                        price,
                                                        "",
                                                        tax,

                                                        "",
                                                        "",
                                                        "",
                                                        memo,
                                                        "",
                                                        "",
                                                        "",
                                                        DateUtil.fromDateToStrMilliSeconds(new Date()),
                                                        ""
            );

            // Signs with the trimmed signing key; the JSON, its size and its signature are then
            // read back as separate strings.
            SignedTransaction signedTransaction = new SignedTransaction(transaction, privateKeyForSignature.trim());
            Log.d(TAG_NAME, "makeJsonObject, signedTransaction.getJsonTransaction()=" + signedTransaction.getJsonTransaction());
            Log.d(TAG_NAME, "makeJsonObject, signedTransaction.getJsonTransactionSize()=" + signedTransaction.getJsonTransactionSize());
            Log.d(TAG_NAME, "makeJsonObject, signedTransaction.getJsonTransactionSignature()=" + signedTransaction.getJsonTransactionSignature());

            // The JSON body goes through the long-message encryption call, while the size and
            // signature use encryptWithPrivateKeyData; all three use the encryption key, not the
            // signing key.
            String encryptedJsonTransaction = ACKeyUtil.encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKeyData(privateKeyForEncryption, signedTransaction.getJsonTransaction().trim());
            String encryptedJsonTransactionSize = ACKeyUtil.encryptWithPrivateKeyData(privateKeyForEncryption, signedTransaction.getJsonTransactionSize().trim());
            String encryptedJsonTransactionSignature = ACKeyUtil.encryptWithPrivateKeyData(privateKeyForEncryption, signedTransaction.getJsonTransactionSignature().trim());

            Log.d(TAG_NAME, "makeJsonObject, encryptedJsonTransaction=" + encryptedJsonTransaction);
            Log.d(TAG_NAME, "makeJsonObject, encryptedJsonTransactionSize=" + encryptedJsonTransactionSize);
            Log.d(TAG_NAME, "makeJsonObject, encryptedJsonTransactionSignature=" + encryptedJsonTransactionSignature);

            // The posted body carries the user token, the three encrypted fields and the hash;
            // latitude, longitude and senderIP are sent as empty strings.
            Map<String, String> params = new HashMap();
            params.put("latitude", "");
            params.put("longitude", "");
            params.put("senderIP", "");
            params.put("token", userToken);
            params.put("jsonTransaction", encryptedJsonTransaction.trim());
            params.put("jsonTransactionSize", encryptedJsonTransactionSize.trim());
            params.put("jsonTransactionSignature", encryptedJsonTransactionSignature.trim());
            params.put("coinNameEmailHash", coinNameEmailHash);

            return new JSONObject(params);
        }

        return null;
    }


    /*
     * QR코드 생성 요청 메쏘드
     */
    @Override
    public void sendRequest(Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener, String... args) {
        // Unpacks the same eight positional arguments that makeJsonObject expects and passes them
        // on in that order.
        if (args != null && args.length > 0) {
            int i = 0;
            String coinName = args[i++];
            String address = args[i++];
            String coinNameEmailHash = args[i++];
            String price = args[i++];
            String tax = args[i++];
            String memo = args[i++];

            String privateKeyForSignature = args[i++];
            String privateKeyForEncryption = args[i++];

            JSONObject jsonObject = makeJsonObject(
                                                    coinName,
                                                    address,
                                                    coinNameEmailHash,
                                                    price,
                                                    tax,
                                                    memo,
                                                    privateKeyForSignature,
                                                    privateKeyForEncryption
            );

            // A null body shows the recheck-input toast and returns without queueing anything, so
            // the caller's listeners are never called.
            if (jsonObject == null) {
                ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_qr_code_generator_failure_qr_code_recheck_input_data));
                return;
            }

            GenerateQRCodeRequest generateQRCodeRequest = new GenerateQRCodeRequest(jsonObject, responseListener, errorListener);
            // Uses MyConfig.VOLLEY_TIME_OUT as the timeout with at most one retry, so a timed-out
            // request can reach the server twice.
            generateQRCodeRequest.setRetryPolicy(new DefaultRetryPolicy(MyConfig.VOLLEY_TIME_OUT, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The queue is built on first use and reused for later requests from this fragment.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(root.getContext());
            requestQueue.add(generateQRCodeRequest);
        }
    }

    @Override
    public void onDestroy() {
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);   // a reply after the screen is gone is dropped
            // Stopping the queue ends its dispatch; super.onDestroy runs only after the queue is
            // shut down.
            requestQueue.stop();
        }
        super.onDestroy();
    }


    /*
     * 정상응답 처리 메쏘드
     *   상품 QR코드 출력 다이얼로그를 띄움.
     */
    @Override
    public void responseSuccess(JSONObject jsonResponse) throws JSONException {
        // Both "redirect", which holds the QR code content, and "msg" must be present; a missing
        // key throws JSONException, which the response listener catches and handles as a failure.
        String qrCode = jsonResponse.get("redirect").toString();
        String msg = jsonResponse.get("msg").toString();

        Log.d(TAG_NAME, "responseSuccess, qrCode=" + qrCode);
        Log.d(TAG_NAME, "responseSuccess, fullAccount=" + msg);

        ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_qr_code_generator_qr_success_creation_qr_code));
        // Only the loading image is hidden: the button and spinner are dimmed and locked, and the
        // text fields stay disabled from enableUIs(false), so no second code can be requested from
        // this screen.
        img_loading.setVisibility(View.INVISIBLE);

        btn_generate_qr_code.setEnabled(false);
        btn_generate_qr_code.setAlpha(0.5f);

        spinner_receiver_account_list.setEnabled(false);

        // The memo text is passed as the product name; price and tax are read from the fields,
        // which hold the formatted text written back in clickGenerateQRCode.
        openDialogPrintProductQRCode(qrCode, et_memo.getText().toString(), et_product_price.getText().toString(), et_tax.getText().toString());
    }

    public void openDialogPrintProductQRCode(String qrCode, String productName, String price, String tax) {
        Log.d(TAG_NAME, "openDialogPrintProductQRCode, qrCode=" + qrCode);
        Log.d(TAG_NAME, "openDialogPrintProductQRCode, productName=" + productName);
        Log.d(TAG_NAME, "openDialogPrintProductQRCode, price=" + price);
        Log.d(TAG_NAME, "openDialogPrintProductQRCode, tax=" + tax);

        DialogPrintProductQRCode dialog = new DialogPrintProductQRCode();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_QR_CODE, qrCode);
        arguments.putString(KEY_PRODUCT_NAME, productName);
        arguments.putString(KEY_PRODUCT_PRICE, price);
        arguments.putString(KEY_PRODUCT_TAX, tax);
        dialog.setArguments(arguments);
        dialog.setArguments(arguments);
        // Setting this fragment as target lets the dialog deliver onSavedPath back here.
        dialog.setTargetFragment(this, MyConfig.DIALOG_PRINT_PRODUCT_QR_CODE);
        dialog.show(getFragmentManager(), "Dialog ProductQRCode");
    }

    /*
     * 에러 응답 처리 메쏘드
     */
    @Override
    public void responseFailure(JSONObject jsonResponse) throws JSONException {
        // Unlocks the form before moving to the login screen.
        enableUIs(true);

        ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_qr_code_generator_failure_qr_code));
        GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
    }

    /*
     * QR코드를 생성하는 이벤트 핸들러 메쏘드
     */
    private void clickGenerateQRCode() {
        // Each check below shows a toast and returns before any network call, in this order:
        // account, price, tax, price against tax, memo, account format, request in flight, stored
        // account.
        if (spinner_receiver_account_list.getSelectedItem() == null) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_qr_code_generator_no_account_message));
            return;
        }

        if (spinner_receiver_account_list.getSelectedItem() == null) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_qr_code_generator_no_account_message));
            return;
        }

        String strReceiverAccount = spinner_receiver_account_list.getSelectedItem().toString();
        if (strReceiverAccount == null || strReceiverAccount.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_qr_code_generator_no_account_message));
            return;
        }
        Log.d(TAG_NAME, "clickGenerateQRCode, receiverAccount=" + strReceiverAccount);

        String productPriceValue = et_product_price.getText().toString();
        if (productPriceValue == null || productPriceValue.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_qr_code_generator_no_product_price_message));
            return;
        }
        // The formatted value is written back to the field and is the text that gets parsed.
        String changedPriceValue = MoneyFormatUtil.toFormattedString(productPriceValue);
        et_product_price.setText(changedPriceValue);
        Log.d(TAG_NAME, "clickGenerateQRCode, changedPriceValue=" + changedPriceValue);

        // A parse error goes to the only-number toast; a value of zero or below, for example "0"
        // parsing to 0.0, gets the no-price toast.
        Double dPrice = 0.;
        try {
            dPrice = Double.parseDouble(changedPriceValue);

            if (dPrice <= 0.) {
                ToastUtil.show(root.getContext(), getString(R.string.str_fragment_qr_code_generator_no_product_price_message));
                return;
            }
        }catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG_NAME, "clickGenerateQRCode, e.getMessage()=" + e.getMessage() );
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_qr_code_generator_only_number));
            return;
        }

        String taxValue = et_tax.getText().toString();

        if (taxValue == null || taxValue.isEmpty()) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_qr_code_generator_no_tax_message));
            return;
        }

        String changedTaxValue = MoneyFormatUtil.toFormattedString(taxValue);
        et_tax.setText(changedTaxValue);
        Log.d(TAG_NAME, "clickGenerateQRCode, changedTaxValue=" + changedTaxValue);

        Double dTax = 0.;
        try {
            dTax = Double.parseDouble(changedTaxValue);

            // Tax must also be above zero, so "0" parses to 0.0 and is rejected here.
            if (dTax <= 0.) {
                ToastUtil.show(root.getContext(), getString(R.string.str_fragment_qr_code_generator_no_tax_message));
                return;
            }
        }catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG_NAME, "clickGenerateQRCode, e.getMessage()=" + e.getMessage() );
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_qr_code_generator_only_number));
            return;
        }

        Log.d(TAG_NAME, "clickGenerateQRCode, dTax=" + dTax);
        Log.d(TAG_NAME, "clickGenerateQRCode, dPrice=" + dPrice + ",dTax=" + dTax);

        // Price may equal the tax but not be lower: price 100 with tax 10 passes, price 5 with tax
        // 10 is rejected.
        if (dPrice < dTax) {
            ToastUtil.show(root.getContext(), getString(R.string.str_fragment_qr_code_generator_no_allowed_amount_smaller_than_tax));
            return;
        }

        String strMemo = et_memo.getText().toString();
        Log.d(TAG_NAME, "clickGenerateQRCode, memo=" + strMemo);
        if (ValidatorUtil.isCorrectSmallMemo(strMemo) == false) {
            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_qr_code_generator_max_memo));
            return;
        }

        if (ValidatorUtil.isCorrectAccount(strReceiverAccount) == false) {
            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_qr_code_generator_account_wrong));
            return;
        }

        // A visible loading image means a request is already queued, so a repeated tap sends
        // nothing.
        if (img_loading.getVisibility() == View.VISIBLE) {
            return;
        }

        // Same parsing as onItemSelected: the segment after the first ':' is the address.
        String strAccountInfo[] = strReceiverAccount.split(":");
        String coinName = CoinNameUtil.unWrapCoinName(strReceiverAccount);
        String address = strAccountInfo[1];
        Log.d(TAG_NAME, "clickGenerateQRCode, coinName=" + coinName);
        Log.d(TAG_NAME, "clickGenerateQRCode, account=" + address);

        String strCoinNameAndEmail = coinName + "__" + GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME, "clickGenerateQRCode, strCoinNameAndEmail=" + strCoinNameAndEmail);
        // Must match the hash derivation in onItemSelected, since the stored rows are keyed on it.
        String coinNameEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", strCoinNameAndEmail);
        Log.d(TAG_NAME, "clickGenerateQRCode, coinNameEmailHash=" + coinNameEmailHash);

        AccountInfoDBHelper dbHelper = new AccountInfoDBHelper(root.getContext());
        // Both conditions are needed: an account must exist for this coin and email hash, and a
        // row must match this exact address.
        boolean isCoinNameExisting = dbHelper.isCoinNameAccountExisting(coinNameEmailHash);
        Log.d(TAG_NAME, "btn_generate_qr_code.setOnClickListener, isCoinNameExisting=" + isCoinNameExisting);
        AccountInfo accountInfo = dbHelper.getRow(address, coinNameEmailHash);
        dbHelper.close();

        if (isCoinNameExisting == false || accountInfo == null) {
            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_qr_code_generator_account_wrong));
            return;
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                try {
                    Log.v(TAG_NAME, "Response="+jsonResponse.toString());

                    // Success means a non-null response whose text is longer than 3 characters and
                    // whose "css" equals "success"; "{}" has length 2 and fails, and a missing
                    // "css" throws into the catch below.
                    boolean success = (jsonResponse != null && jsonResponse.toString().length() > 3 && jsonResponse.get("css").equals("success")) ? true : false;

                    if (success == false) {
                        responseFailure(jsonResponse);
                    } else {
                        responseSuccess(jsonResponse);
                    }
                } catch (JSONException e) {
                    // A malformed response is handled like responseFailure: toast, unlock the
                    // form, go to login.
                    ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_qr_code_generator_failure_qr_code));
                    enableUIs(true);
                    Log.e(TAG_NAME, e.getMessage());
                    GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on a network error or when the timeout and its one retry are used up;
                // handled like a failed response.
                ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_qr_code_generator_failure_qr_code));
                enableUIs(true);
                Log.e(TAG_NAME, "onErrorResponse, error");
                GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
            }
        };

        // The argument order must match the order in which sendRequest and makeJsonObject unpack
        // them.
        sendRequest(
                    responseListener,
                    errorListener,
                    coinName,
                    address,
                    coinNameEmailHash,
                    productPriceValue,
                    taxValue,
                    strMemo,
                    accountInfo.getPrivateKey(),
                    accountInfo.getPrivateKeyForEncryption()
        );

        // Volley delivers responses on the main thread, which is running this handler, so the form
        // is always locked before any callback can unlock it.
        enableUIs(false);
    }

    /*
     * 입력UI들 활성화/비활성화 메쏘드
     */
    private final void enableUIs(boolean isActivated) {
        // Locks or unlocks every input together; the loading image is shown exactly while the
        // inputs are locked.
        btn_generate_qr_code.setEnabled(isActivated);
        spinner_receiver_account_list.setEnabled(isActivated);
        et_product_price.setEnabled(isActivated);
        et_tax.setEnabled(isActivated);
        et_memo.setEnabled(isActivated);

        img_loading.setVisibility(isActivated==true?View.INVISIBLE:View.VISIBLE);

        if (isActivated) {
            // Full opacity when enabled and 0.5 when disabled, the same dimming responseSuccess
            // applies.
            btn_generate_qr_code.setAlpha(1f);
        } else {
            btn_generate_qr_code.setAlpha(0.5f);
        }
    }

    /*
     * QR코드 이미지 저장후 처리 콜백 이벤트 핸들러
     */
    @Override
    public void onSavedPath(String strSavedPath) {
        // Called by the print dialog after it saves the QR image; the path is shown in a view that
        // starts hidden.
        Log.d(TAG_NAME, "onSavedPath, path=" + strSavedPath);
        tv_show_image_path.setText(strSavedPath);
        tv_show_image_path.setVisibility(View.VISIBLE);
    }
}
