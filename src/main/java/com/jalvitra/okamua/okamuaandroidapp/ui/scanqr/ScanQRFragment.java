/*
 * Lets the user pick one of their stored coin accounts, scan a QR code and send the encrypted code
 * to the server to learn what kind of QR it is. onCreateView fills a spinner from the local
 * account database, asks for camera permission and opens BarcodeReaderActivity, and the scanned
 * value is handled in onScanned. onScanned looks up the selected account's private key in the
 * database. sendRequest then builds the JSON body with makeJsonObject and queues a ScanQRRequest
 * on a Volley queue that is created on first use. The server reply goes to responseSuccess, which
 * opens SendCoinsFragment or shows an alert depending on the QR type, or to responseFailure;
 * enableUIs dims the controls while a request is in flight and restores them afterwards.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.scanqr;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.Gson;
import com.jalvitra.okamua.common.util.ACKeyUtil;
import com.jalvitra.okamua.common.util.MyBigDecimalUtil;
import com.jalvitra.okamua.common.util.SHA512HashUtil;
import com.jalvitra.okamua.okamuaandroidapp.GlobalDataManager;
import com.jalvitra.okamua.okamuaandroidapp.IBaseRequestMsg;
import com.jalvitra.okamua.okamuaandroidapp.MyConfig;
import com.jalvitra.okamua.okamuaandroidapp.R;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfo;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfoDBHelper;
import com.jalvitra.okamua.okamuaandroidapp.ui.home.HomeFragment;
import com.jalvitra.okamua.okamuaandroidapp.ui.sendcoins.SendCoinsFragment;
import com.jalvitra.okamua.okamuaandroidapp.util.AlertUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.CoinNameUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ToastUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the spinner's selection listener, the receiver of the scan callbacks, and the request
 * builder, sender and response handler declared by IBaseRequestMsg.
 */
public class ScanQRFragment extends Fragment implements AdapterView.OnItemSelectedListener
                                                         ,IQRScannedMessage,IBaseRequestMsg {

    private final static String TAG_NAME = "ScanQRFragment=>";

    private View root;
    private Spinner spinner_account_list_for_scan_qr ;
    private Button btn_scan_qr;
    private ImageView img_loading;
    private Button btn_move_home;
    /**
     * Created by the first sendRequest and reused for later scans; onDestroy cancels its requests
     * and stops it.
     */
    private RequestQueue requestQueue;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_scan_qr, container, false);
        ((TextView)root.findViewById(R.id.tv_scan_qr_title)).setText(getString(R.string.str_fragment_scan_qr_title_text));
        ((Toolbar)getActivity().findViewById(R.id.toolbar)).setTitle(getString(R.string.str_fragment_scan_qr_title_text));

        // checkPermission reads root's context, so this must run after root is inflated above.
        if(!checkPermission()) {
            requestPermission();
        }
        // Spinner
        spinner_account_list_for_scan_qr = root.findViewById(R.id.spinner_account_list_for_scan_qr);
        spinner_account_list_for_scan_qr.setOnItemSelectedListener(this);
        // If the user has no accounts, the spinner is left without an adapter, and onScanned later
        // finds no selected item and asks the user to select an account.
        loadAccountsFromDB(container.getContext());

        btn_scan_qr = root.findViewById(R.id.btn_scan_qr);
        btn_scan_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses startActivity rather than startActivityForResult, so no activity result
                // comes back to this fragment.
                Intent intent = new Intent(root.getContext(), BarcodeReaderActivity.class);
                startActivity(intent);
            }
        });

        img_loading = root.findViewById(R.id.gif_loading);
        GlideDrawableImageViewTarget gifImage = new GlideDrawableImageViewTarget(img_loading);
        // The loading GIF is loaded into img_loading once here; enableUIs only toggles its
        // visibility.
        Glide.with(root.getContext()).load(R.drawable.loading).into(gifImage);

        btn_move_home = root.findViewById(R.id.btn_move_home);
        btn_move_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The replace is not added to the back stack, so this fragment is removed and its
                // onDestroy cancels any pending request.
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_content_main_menu, new HomeFragment())
                        .commit();
            }
        });

        // Stores this instance in the GlobalDataManager singleton, where code outside the fragment
        // can reach it.
        GlobalDataManager.getInstance().setTempFragment(this);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /***
     * Permission Check
     * @return boolean
     */
    private boolean checkPermission() {
        int camera = ContextCompat.checkSelfPermission(root.getContext(), Manifest.permission.CAMERA);
        return camera == PackageManager.PERMISSION_GRANTED;
    }

    /***
     * Permission Request
     */
    private void requestPermission() {
        // The handler below reacts only to a result carrying this same request code.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, MyConfig.REQUEST_PERMISSIONS_CODE_CAMERA);
    }

    /***
     * Check authority acknowledgment result
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == MyConfig.REQUEST_PERMISSIONS_CODE_CAMERA) {
            // An empty grantResults array falls into the denied branch just like an explicit
            // refusal.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //access allowed
                Toast.makeText(root.getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
            } else {
                // rejected
                Toast.makeText(root.getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                // On API 23 and later, a denial leads straight to another permission request while
                // the camera is still not granted.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(root.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        //Show message asking to allow permissions
                        ToastUtil.show(root.getContext(), "You need to allow access permissions");
                        // Ask for the permission again
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermission();
                        }
                    }
                }
            }
        }
    }

    /***
     * Load accounts from local database
     * @param context
     */
    private void loadAccountsFromDB(Context context) {
        // get all accounts from local database.
        AccountInfoDBHelper dbHelper = new AccountInfoDBHelper(context);
        String email = GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME,"loadAccountsFromDB, userEmail="+email);
        // Accounts are filtered by the signed-in user's email; the helper is closed right after
        // the read because only the returned list is used.
        List<AccountInfo> accountInfoList = dbHelper.getAll(email);
        dbHelper.close();
        if(accountInfoList != null && accountInfoList.size()>0){
            // set them on spinner component.
            List<String> strings = new ArrayList<String>();
            for(AccountInfo each : accountInfoList){
                // Each label is the wrapped coin name followed by the trimmed address; onScanned
                // later splits this label on ':' and unwraps the coin name from it, so both
                // formats must stay in step.
                strings.add(CoinNameUtil.wrapCoinName(each.getCoinName())+each.getAddress().trim());
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, strings);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_account_list_for_scan_qr.setAdapter(dataAdapter);
        }else{
            ToastUtil.show(root.getContext(),getString(R.string.str_fragment_scan_qr_no_account_text));
        }
    }


    /*******************************************************************************************
     * Overrided methods
     *******************************************************************************************/

    /***
     * Action for spinner item selection.
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Object o=parent.getItemAtPosition(position);
        String selected=o.toString();
    }

    /***
     * Action for no selection.
     * @param parent
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /***
     * Interface of QR Code scan.
     * @param barcode
     */
    @Override
    public void onBitmapScanned(SparseArray<Barcode> barcode) {
    }

    /***
     * Interface of QR Code scan.
     * Do it when several QR Codes were scanned.
     * @param barcodes
     */
    @Override
    public void onScannedMultiple(List<Barcode> barcodes) {
        Log.e(TAG_NAME, "onScannedMultiple: " + barcodes.size());
        String codes = "";
        for (Barcode barcode : barcodes) {
            codes += barcode.displayValue + ", ";
        }
    }

    /***
     * Interface of QR Code scan.
     * Do it when a QR Code was scanned.
     * @param barcode
     */
    @Override
    public void onScanned(Barcode barcode) {
        Log.e(TAG_NAME, "onScanned: "+barcode.displayValue);

        // Null, missing or blank scan text stops here with an error toast, before any account
        // lookup or network call.
        if(barcode==null
                || barcode.displayValue==null || barcode.displayValue.trim().isEmpty()){
            ToastUtil.show(root.getContext(),getString(R.string.str_fragment_scan_qr_error_qr_code));
            return;
        }
        String selectedAccount = "";
        // getSelectedItem is null when no adapter was set, which leaves selectedAccount empty.
        if(spinner_account_list_for_scan_qr != null && spinner_account_list_for_scan_qr.getSelectedItem()!=null)
            selectedAccount = spinner_account_list_for_scan_qr.getSelectedItem().toString().trim();
        if(selectedAccount==null || selectedAccount.isEmpty()){
            ToastUtil.show(root.getContext(),getString(R.string.str_fragment_scan_qr_select_account_text));
        }else{
            // strings[1] is the text between the first and second ':' of the label and is used as
            // the sender address, so the label must hold a ':' before the address.
            String[] strings = selectedAccount.split(":");
            String coinName = CoinNameUtil.unWrapCoinName(selectedAccount);
            String pureSenderAccount = strings[1];
            Log.d(TAG_NAME,"onScanned, coinName="+coinName);
            Log.d(TAG_NAME,"onScanned, pureSenderAccount="+pureSenderAccount);
            // The lookup key joins coin name and email with a double underscore, giving
            // "name__email", and SHA512HashUtil hashes it together with the fixed first argument;
            // the same hash is also sent to the server.
            String strCoinNameAndEmail = coinName+ "__"+GlobalDataManager.getInstance().getUserEmail();
            Log.d(TAG_NAME,"onScanned, strCoinNameAndEmail="+strCoinNameAndEmail);
            String coinNameEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA",strCoinNameAndEmail);
            Log.d(TAG_NAME,"onScanned, coinNameEmailHash="+coinNameEmailHash);
            AccountInfoDBHelper dbHelper = new AccountInfoDBHelper(root.getContext());
            // A row is returned only when both the address and the coin/email hash match; if none
            // matches, no request is sent and no message is shown.
            AccountInfo row = dbHelper.getRow(pureSenderAccount,coinNameEmailHash);
            dbHelper.close();
            if(row!=null) {
                sendRequest(new Response.Listener<JSONObject>() {
                               @Override
                               public void onResponse(JSONObject jsonObject) {
                                   try {
                                       // Success needs a body longer than three characters, which
                                       // excludes an empty "{}", and a "css" value equal to
                                       // "success"; a missing "css" key throws JSONException,
                                       // which is handled in the catch.
                                       Log.v(TAG_NAME,"Response="+jsonObject.toString());
                                       //getting the string from json object
                                       boolean isSuccess = (jsonObject!=null&&jsonObject.toString().length()>3)
                                               ?(jsonObject.get("css").equals("success")?true:false):false;
                                       if(!isSuccess){
                                           // For example, {"css":"fail","msg":"alreadyused"} goes
                                           // to responseFailure and shows the already-used alert.
                                           responseFailure(jsonObject);
                                       }else{
                                           responseSuccess(jsonObject);
                                       }
                                   } catch (JSONException e) {
                                       //displaying the error in toast if occurrs
                                       ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_scan_qr_error_qr_code));
                                       enableUIs(true);
                                       Log.e(TAG_NAME,e.getMessage());
                                       // A malformed reply, like a network error below, re-enables
                                       // the controls and then sends the user to the login
                                       // activity.
                                       GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                                   }
                                }
                               },new Response.ErrorListener() {
                           @Override
                           public void onErrorResponse(VolleyError volleyError) {
                               //displaying the error in toast if occurrs
                               ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_scan_qr_error_qr_code));
                               enableUIs(true);
                               Log.e(TAG_NAME,"onErrorResponse, error");
                               GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                           }},
                        selectedAccount,barcode.displayValue,coinNameEmailHash,row.getPrivateKeyForEncryption());
                // When onScanned runs on the main thread, Volley posts its reply to that thread
                // too, so the controls are disabled before either listener can run.
                enableUIs(false);
            }
        }
    }

    /***
     * Interface of QR Code scan.
     * Do it when the user did not allow the camera to be used.
     */
    @Override
    public void onCameraPermissionDenied() {
        ToastUtil.show(root.getContext(),getString(R.string.str_fragment_scan_qr_camera_grant_not_allowed));

        // The negative button's handler is empty, so clicking it only dismisses the dialog.
        new AlertDialog.Builder(root.getContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.str_fragment_scan_qr_alert))
                .setMessage(getString(R.string.str_fragment_scan_qr_camera_grant_not_allowed))
                .setNegativeButton(getString(R.string.str_fragment_scan_qr_alert_close),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }})
                .show();
    }

    /***
     * Interface of QR Code scan.
     * Do it when error occurs.
     * @param s
     */
    @Override
    public void onScanError(String s) {
        // Scan errors are only logged and the user sees no message.
        Log.e(TAG_NAME, "onScanError: "+s);
    }

    /***
     * Make JsonObject
     * @param params
     * @return
     */
    @Override
    public JSONObject makeJsonObject(String... params){
        if(params==null ) return null;
        if(params.length<=0 ) return null;
        // Expects the order sendRequest passes: the spinner label, the raw scan text, the
        // coin/email hash, then the private key.
        String senderAccount = params[0];
        String qrCode = params[1];
        String coinNameEmailHash = params[2];
        String myPrivateKey = params[3];
        Log.v(TAG_NAME,"makeJsonObject, senderAccount="+senderAccount);
        Log.v(TAG_NAME,"makeJsonObject, qrCode="+qrCode);
        Log.v(TAG_NAME,"makeJsonObject, coinNameEmailHash="+coinNameEmailHash);
        String latitude = GlobalDataManager.getInstance().getLatitude();
        String longitude = GlobalDataManager.getInstance().getLongitude();
        String token = GlobalDataManager.getInstance().getUserToken();
        String email = GlobalDataManager.getInstance().getUserEmail();
        String emailCompany = GlobalDataManager.getInstance().getUserEmailOnlyCompanyNamePart();
        Log.v(TAG_NAME,"makeJsonObject, latitude="+latitude);
        Log.v(TAG_NAME,"makeJsonObject, longitude="+longitude);
        Log.v(TAG_NAME,"makeJsonObject, userEmail="+email);
        Log.v(TAG_NAME,"makeJsonObject, userEmailOnlyCompanyNamePart="+emailCompany);
        // The trimmed scan text is encrypted with the account's private key, and only the
        // encrypted form is placed in the body.
        String encryptedQRCode = ACKeyUtil.encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKeyData(myPrivateKey,qrCode.trim());
        Log.d(TAG_NAME,"makeJsonObject, encryptedQRCode="+encryptedQRCode);
        // The body holds the token, selectedAccount as the full spinner label including the coin
        // prefix, the encrypted scannedQRCode and coinNameEmailHash, plus latitude, longitude and
        // senderIP fields.
        Map<String, String> jsonParams = new HashMap<String, String>();
        jsonParams.put("latitude", "");
        jsonParams.put("longitude", "");
        jsonParams.put("senderIP", "");
        jsonParams.put("token", token);//token
        jsonParams.put("selectedAccount", senderAccount.trim());
        jsonParams.put("scannedQRCode", encryptedQRCode.trim());
        jsonParams.put("coinNameEmailHash", coinNameEmailHash);//coinNameEmailHash
        return new JSONObject(jsonParams);
    }

    /***
     * Send a request with the information inputted.
     * params[0] => senderAccount
     * params[1] => qrCode
     * params[2] => coinNameEmailHash
     * params[3] => private key for encryption
     */
    @Override
    public void sendRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String... params){
        if(params==null ) return;
        if(params.length<=0 ) return;
        String senderAccount = params[0];
        String qrCode = params[1];
        String coinNameEmailHash = params[2];
        String myPrivateKey = params[3];
        Log.v(TAG_NAME,"sendRequest, senderAccount="+senderAccount);
        Log.v(TAG_NAME,"sendRequest, qrCode="+qrCode);
        Log.v(TAG_NAME,"sendRequest, coinNameEmailHash="+coinNameEmailHash);
        // A null result shows an input-error toast and nothing is queued.
        JSONObject jsonObject = makeJsonObject(senderAccount,qrCode,coinNameEmailHash,myPrivateKey);
        if(jsonObject==null){
            ToastUtil.show(root.getContext().getApplicationContext(),getString(R.string.str_fragment_send_check_success_input_error));
            return;
        }
        //creating volley json request
        ScanQRRequest scanQRRequest = new ScanQRRequest(jsonObject, listener, errorListener);
        // Applies the app's configured timeout with Volley's default retry count and backoff
        // multiplier.
        scanQRRequest.setRetryPolicy(new DefaultRetryPolicy(MyConfig.VOLLEY_TIME_OUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //adding the request to request queue
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(root.getContext());
        requestQueue.add(scanQRRequest);
    }

    @Override
    public void onDestroy() {
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);   // a reply after the screen is gone is dropped
            // Runs after all queued requests are cancelled, so no listener fires once the fragment
            // is gone.
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Called after super.onSaveInstanceState, so the reflective call below follows the saving
        // of state.
        invokeFragmentManagerNoteStateNotSaved();
    }

    private void invokeFragmentManagerNoteStateNotSaved() {
        // HONEYCOMB is API 11; releases older than that skip the reflective call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        try {
            Class cls = getActivity().getClass();
            // The loop always moves up at least once, skipping the activity's own class, and stops
            // at the first ancestor whose simple name is exactly "Activity"; if there is none,
            // getSuperclass eventually returns null and the resulting exception is caught below.
            do {
                cls = cls.getSuperclass();
            } while (!"Activity".equals(cls.getSimpleName()));
            // Reads mFragments from that ancestor and invokes a no-argument noteStateNotSaved on
            // the object it holds; a missing field or method, or a failed access, is only logged.
            Field fragmentMgrField = cls.getDeclaredField("mFragments");
            fragmentMgrField.setAccessible(true);

            Object fragmentMgr = fragmentMgrField.get(getActivity());
            Method noteStateNotSavedMethod = fragmentMgr.getClass().getDeclaredMethod("noteStateNotSaved", new Class[] {});
            noteStateNotSavedMethod.invoke(fragmentMgr, new Object[] {});

            Log.d(TAG_NAME, "Successful call for noteStateNotSaved!!!");
        } catch (Exception ex) {
            Log.e(TAG_NAME, "Exception on worka FM.noteStateNotSaved", ex);
        }
    }
    /***
     * JsonObjectRequest NextActions
     * @param jsonObject
     */
    @Override
    public void responseSuccess(JSONObject jsonObject) throws JSONException {
        //for main actions : get values returned from server.
        String json = jsonObject.get("redirect").toString();
        Log.d(TAG_NAME,"responseSuccess, json="+json);
        // The "redirect" value is turned into text and parsed by Gson into QRCodeTypeReturn, which
        // supplies the type, account, price, tax and product name used below; a missing key throws
        // JSONException to the response listener's catch.
        QRCodeTypeReturn qrCodeTypeReturn = new Gson().fromJson(json, QRCodeTypeReturn.class);
        Log.d(TAG_NAME,"responseSuccess, qrCodeTypeReturn.getType()="+qrCodeTypeReturn.getType());
        Log.d(TAG_NAME,"responseSuccess, qrCodeTypeReturn.getSenderAccount()="+qrCodeTypeReturn.getSenderAccount());
        Log.d(TAG_NAME,"responseSuccess, qrCodeTypeReturn.getPrice()="+qrCodeTypeReturn.getPrice());
        Log.d(TAG_NAME,"responseSuccess, qrCodeTypeReturn.getTax()="+qrCodeTypeReturn.getTax());
        Log.d(TAG_NAME,"responseSuccess, qrCodeTypeReturn.getProductName()="+qrCodeTypeReturn.getProductName());
        // hide the loading image
        img_loading.setVisibility(View.INVISIBLE);
        // The loading image is hidden and the controls are restored before the type switch, so
        // every branch, including the default, leaves the screen usable.
        enableUIs(true);
        // move page according to the type
        switch (qrCodeTypeReturn.getType()){
            case QRCodeType.QR_ACCOUNT:
                // open send coins page with the receiver account
                FragmentManager fragmentManager = getFragmentManager();
                Bundle bundle = new Bundle();
                // An account QR passes its account to SendCoinsFragment as the receiver;
                // commitAllowingStateLoss lets the switch go through even if the reply arrives
                // after the activity has saved its state.
                bundle.putString(MyConfig.KEY_FRAGMENT_SCANQR_RECEIVER_ACCOUNT,qrCodeTypeReturn.getSenderAccount());
                SendCoinsFragment fragmentSendCoin = new SendCoinsFragment();
                fragmentSendCoin.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.fragment_content_main_menu, fragmentSendCoin).commitAllowingStateLoss();
                break;
            case QRCodeType.QR_CHECK:
                // Check and donation QRs only show an informational alert, and the page does not
                // change.
                AlertUtil.open(root.getContext(),getString(R.string.str_fragment_scan_qr_alert),getString(R.string.str_fragment_scan_qr_check_processing),getString(R.string.str_fragment_scan_qr_alert_close));
                break;
            case QRCodeType.QR_DONATION:
                AlertUtil.open(root.getContext(),getString(R.string.str_fragment_scan_qr_alert),getString(R.string.str_fragment_scan_qr_donation_processing),getString(R.string.str_fragment_scan_qr_alert_close));
                break;
            case QRCodeType.QR_SELL:
                // open send coins page with the total price and product memo
                FragmentManager fragmentManager2 = getFragmentManager();
                Bundle bundle2 = new Bundle();
                bundle2.putString(MyConfig.KEY_FRAGMENT_SCANQR_RECEIVER_ACCOUNT,qrCodeTypeReturn.getSenderAccount());
                // The amount handed to SendCoinsFragment is whatever MyBigDecimalUtil.sum returns
                // for the price and tax strings, while the memo lists name, price and tax on three
                // lines, each after its label string.
                String totalPrice = MyBigDecimalUtil.sum(qrCodeTypeReturn.getPrice(),qrCodeTypeReturn.getTax());
                Log.d(TAG_NAME,"responseSuccess, totalPrice="+totalPrice);
                String memo = getString(R.string.str_fragment_scan_qr_button_product_name)+qrCodeTypeReturn.getProductName()+"\n"+getString(R.string.str_fragment_scan_qr_button_product_price)+qrCodeTypeReturn.getPrice()+"\n"+getString(R.string.str_fragment_scan_qr_button_product_tax)+qrCodeTypeReturn.getTax();
                Log.d(TAG_NAME,"responseSuccess, memo="+memo);
                bundle2.putString(MyConfig.KEY_FRAGMENT_SCANQR_SELL_PRICE,totalPrice);
                bundle2.putString(MyConfig.KEY_FRAGMENT_SCANQR_SELL_PRODUCT_NAME,memo);
                SendCoinsFragment fragmentSendCoin2 = new SendCoinsFragment();
                fragmentSendCoin2.setArguments(bundle2);
                fragmentManager2.beginTransaction().replace(R.id.fragment_content_main_menu, fragmentSendCoin2).commitAllowingStateLoss();
                break;
            default:
                // Any other type value is treated like an unreadable code.
                ToastUtil.show(root.getContext().getApplicationContext(),getString(R.string.str_fragment_scan_qr_error_qr_code));
                break;
        }
    }

    /***
     * JsonObjectRequest Error actions
     * @param jsonObject
     */
    @Override
    public void responseFailure(JSONObject jsonObject) throws JSONException {
        //display error msg.
        String msg = jsonObject.get("msg").toString();
        Log.d(TAG_NAME,"responseFailure, msg="+msg);
        // Only the "alreadyused" message, compared ignoring case, gets its own alert; every other
        // message shows the generic error toast.
        if(msg.equalsIgnoreCase("alreadyused")){
            AlertUtil.open(root.getContext(),getString(R.string.str_fragment_scan_qr_alert),getString(R.string.str_fragment_scan_qr_already_used),getString(R.string.str_fragment_scan_qr_alert_close));
        }else{
            ToastUtil.show(root.getContext().getApplicationContext(),getString(R.string.str_fragment_scan_qr_error_qr_code));
        }
        // Unlike the network and parse error paths, a failure reported by the server keeps the
        // user on this screen.
        enableUIs(true);
    }
    /***
     * Enable or disable UIs for (Progress + GIF Image)
     */
    private final void enableUIs(boolean enabled){
        // Passing false disables the spinner, shows the loading GIF and dims the scan button to
        // half opacity, and passing true reverses all three; the scan button's enabled state is
        // never changed, only its alpha.
        spinner_account_list_for_scan_qr.setEnabled(enabled);
        img_loading.setVisibility(enabled?View.INVISIBLE:View.VISIBLE);
        if(enabled){
            btn_scan_qr.setAlpha(1.0f);
        }else{
            btn_scan_qr.setAlpha(0.5f);
        }
    }
}
