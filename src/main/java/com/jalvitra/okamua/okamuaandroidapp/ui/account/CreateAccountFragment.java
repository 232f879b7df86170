/*
 * Lets a signed-in user pick a coin name and create one account for it, then shows the new address
 * and its QR code and lets the user save a screenshot of the screen. When the view is created, the
 * fragment asks the server for the coin name list. The reply fills the spinner and, when no local
 * main-coin row exists, starts account creation on its own. A create request gets a new
 * AccountInfo from AccountUtil, signs a CREATE_ACCOUNT transaction, encrypts it and posts it; the
 * reply either marks the local row VERIFY_SUCCESS and locks the form, or deletes the row and
 * unlocks the form. The visibility of img_loading, switched by enableUIs, is the in-flight flag
 * that blocks a second create while a request is pending.
 */
package com.jalvitra.okamua.okamuaandroidapp.ui.account;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountState;
import com.jalvitra.okamua.okamuaandroidapp.util.AccountUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.CoinNameUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.DateUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ExternalFileUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.QRCodeUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ToastUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ValidatorUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IBaseRequestMsg for the create-account call: makeJsonObject builds the body,
 * sendRequest posts it, and responseSuccess or responseFailure handle the reply, as chosen in
 * sendRequestToCreateNewAccount. The coin name list call uses private methods of the same shape.
 */
public class CreateAccountFragment extends Fragment implements IBaseRequestMsg {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code are ignored there.
     */
    private static final int PERMISSION_REQUEST_CODE = 1891;

    private final String TAG_NAME = "CreateAccountFragment=>";

    /**
     * Layout inflated in onCreateView; every later view lookup and context access goes through it,
     * so the methods below assume onCreateView has already run.
     */
    private View root;

    private Spinner spinner_coinname_list;
    private Button btn_create_account;
    private ImageView img_loading;
    /**
     * Backing list for the spinner adapter; on each successful coin name reply its contents are
     * replaced, not the list object itself.
     */
    private List<String> mCoinNameList = new ArrayList<>();
    private ImageView img_qr_code;
    private TextView str_account_name;
    private TextView str_show_complete_msg;
    private Button btn_screen_capture;
    private TextView str_show_image_path;
    /**
     * Queue for the coin name list call only; it is created on first send and is cancelled and
     * stopped in onDestroy.
     */
    private RequestQueue requestQueue;

    /**
     * Entry point for both the create button and the automatic first-run create; it sends a
     * request only when the selected coin passes validation and no local row exists for this coin
     * and user.
     */
    private void clickCreateAccount() {
        // A visible loading image means a request is pending, so a second tap is dropped instead
        // of sending a duplicate create.
        if(img_loading.getVisibility() == View.VISIBLE) return;

        // The selection is null while the spinner has no adapter or no items, for example before
        // the coin name list reply arrives.
        if(spinner_coinname_list == null  || spinner_coinname_list.getSelectedItem() == null ){
            Log.d(TAG_NAME,"clickCreateAccount, spinner_coinname_list is null");
            return;
        }

        String coinName = spinner_coinname_list.getSelectedItem().toString();

        //check coinName
        if(!ValidatorUtil.isCorrectCoinName(coinName)){
            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_create_account_coinname_wrong));
            return;
        }

        // The key is coinName + "__" + email, the same shape used for the main-coin lookup in
        // addCoinNameListItemsOnSpinner, so both hash to the same value for the same coin and
        // user.
        String strCoinNameAndEmail =  coinName+"__"+ GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME, "onCreateView, btn_create_account.setOnClickListener, strCoinNameAndEmail="+strCoinNameAndEmail);
        // Hashed with the same fixed first argument used for every coin-name-email key in this
        // class; changing that argument or the separator would stop existing rows from being
        // found.
        String coinNameEmailHash = SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA",strCoinNameAndEmail);
        Log.d(TAG_NAME, "onCreateView, btn_create_account.setOnClickListener, coinNameEmailHash="+coinNameEmailHash);

        // The helper is opened and closed around this single query, so no database handle stays
        // open while the request is in flight.
        AccountInfoDBHelper myDB = new AccountInfoDBHelper(root.getContext());
        boolean isCoinNameExisting = myDB.isCoinNameAccountExisting(coinNameEmailHash);
        myDB.close();

        Log.d(TAG_NAME, "onCreateView, btn_create_account.setOnClickListener, isCoinNameExisting="+isCoinNameExisting);
        // Only one account per coin and user is allowed locally; an existing row ends here with a
        // toast and no request.
        if(!isCoinNameExisting){
            //create account
            sendRequestToCreateNewAccount(coinName);
            // sendRequestToCreateNewAccount has already called enableUIs(false) by this point, so
            // this second call only keeps the form locked.
            enableUIs(false);
        }
        else{
            //already created, you can't create more
            ToastUtil.show(root.getContext().getApplicationContext()
                    , CoinNameUtil.wrapCoinName(coinName)+getString(R.string.str_fragment_create_account_already_created));
        }
    }

    /**
     * Captures the whole activity window, writes it as a JPEG under the app's files directory,
     * hands the file name to ExternalFileUtil.exportFile, and shows the path that call returns.
     */
    private void clickTakeScreenshot(){
        Date now = new Date();
        // A timestamp to the second gives each capture its own name; two captures in the same
        // second share a name, and the second write replaces the first file in the files
        // directory.
        CharSequence strNow = DateFormat.format("yyyy-MM-dd_HH-mm-ss", now);

        try {
            // image name and path in the app's files directory
            String strFileName = "screenshot_my_account_" + strNow + ".jpg";
            String imagePath = root.getContext().getFilesDir()  + File.separator+strFileName;

            Log.d(TAG_NAME,"clickTakeScreenshot, imagePath="+imagePath);

            // create bitmap screen capture
            View rootView = getActivity().getWindow().getDecorView().getRootView();
            // The drawing cache is turned on only long enough to build a Bitmap from it and is
            // switched off right after.
            rootView.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            File imageFile = new File(imagePath);

            // try-with-resources closes the stream even when compress or flush throws; quality 100
            // is the highest JPEG setting, so files are large.
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                int quality = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            }

            // Only the file name goes to exportFile, so the file must already be fully written to
            // the files directory before this call.
            String returnImagePath = ExternalFileUtil.exportFile(root.getContext(),strFileName);

            Log.d(TAG_NAME,"clickTakeScreenshot, returnImagePath="+returnImagePath);

            str_show_image_path.setText(getString(R.string.str_fragment_create_account_image_path)+returnImagePath);

            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_create_account_success_capture));
        } catch (Throwable e) {
            // Several error may come out with file handling or OOM
            e.printStackTrace();
            // Throwable is caught so that an OutOfMemoryError from the bitmap, as well as I/O
            // failures, ends in a failure toast rather than a crash.
            Log.e(TAG_NAME, "takeScreenshot failed, e="+e.getMessage());
            ToastUtil.show(root.getContext().getApplicationContext(), getString(R.string.str_fragment_create_account_failure_capture));
        }
    }

    /**
     * Wires up the views, starts the loading animation, asks for storage permission if it is
     * missing, and sends the coin name list request; the screenshot button starts disabled and
     * half transparent.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_create_account, container, false);

        TextView title = root.findViewById(R.id.tv_createaccount_title);
        title.setText(getString(R.string.str_fragment_create_account_title_text));
        // The toolbar belongs to the hosting activity, so this assumes the activity layout has a
        // view with id toolbar.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.str_fragment_create_account_title_text));

        spinner_coinname_list = root.findViewById(R.id.spinner_coin_name_list);
        spinner_coinname_list.setOnItemSelectedListener(new CoinNameListOnItemSelectedListener());

        btn_create_account = root.findViewById(R.id.btn_create_account);
        img_loading = root.findViewById(R.id.gif_loading);
        // Glide loads the loading drawable into this target, which plays it as an animation;
        // whether it is shown is controlled by enableUIs.
        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(img_loading);

        Glide.with(root.getContext())
                .load(R.drawable.loading)
                .into(imageViewTarget);

        img_qr_code  = root.findViewById(R.id.img_qr_code);
        str_account_name  = root.findViewById(R.id.tv_account_name);
        str_show_complete_msg  = root.findViewById(R.id.tv_show_complete_msg);
        str_show_image_path  = root.findViewById(R.id.tv_show_image_path);

        // The permission request is asynchronous: the rest of setup goes on, and the answer
        // arrives in onRequestPermissionsResult.
        if (!checkPermission()) {
            requestPermission();
        }

        btn_create_account.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clickCreateAccount();
            }
        });

        btn_screen_capture = root.findViewById(R.id.btn_screen_capture);
        // Enabled only in responseSuccess, so a screenshot can be taken only once an address and
        // QR code are on screen.
        btn_screen_capture.setAlpha(0.5f);
        btn_screen_capture.setEnabled(false);
        btn_screen_capture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clickTakeScreenshot();
            }
        });

        // Sent last, after every view field is set, because enableUIs and the reply handlers use
        // those fields.
        sendRequestToGetCoinNameList();

        return root;
    }

    /**
     * True when WRITE_EXTERNAL_STORAGE is already granted to the app.
     */
    private boolean checkPermission() {
        return (ContextCompat.checkSelfPermission(root.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    /**
     * Handles only PERMISSION_REQUEST_CODE; on a denial on API 23 or newer it shows a notice and
     * asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as denied.
                boolean writeAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (writeAccepted) {
                    Toast.makeText(root.getContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(root.getContext(), "Permission Denied", Toast.LENGTH_SHORT).show();

                    // Re-checks the live permission state before asking again, so a grant made in
                    // the meantime does not trigger another prompt.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && ContextCompat.checkSelfPermission(root.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ToastUtil.show(root.getContext(), "You need to allow access permissions");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermission();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Fills the spinner from the given list and, when the local database has no main-coin account
     * for the current user, starts a create at once through clickCreateAccount.
     */
    public void addCoinNameListItemsOnSpinner(List<String> coinNameList) {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(root.getContext(),
                android.R.layout.simple_spinner_item, coinNameList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // After setAdapter the spinner selects the first entry when the list is not empty, and
        // that entry is the coin the automatic create below sends.
        spinner_coinname_list.setAdapter(dataAdapter);

        AccountInfoDBHelper myDB = new AccountInfoDBHelper(root.getContext());

        String userEmail = GlobalDataManager.getInstance().getUserEmail();
        Log.d(TAG_NAME,"loadAccountsFromDB, userEmail="+userEmail);

        // Looks up the main-coin row with the same hashed key shape as clickCreateAccount, using
        // OKAMUA as the coin name; the code treats a null address on the returned object as
        // meaning there is no row.
        AccountInfo mainAccount = myDB.getRow(SHA512HashUtil.getHash("#@$@#DFSAF@#$aKOREA", "OKAMUA__" + userEmail));
        if(mainAccount.getAddress() == null){//there is no main coin account
            // clickCreateAccount still runs its own checks, so nothing is sent if the selected
            // coin already has a row.
            clickCreateAccount();
        }
    }

    //RequestForCoinNameList
    public void sendRequestToGetCoinNameList(){
        // Posts the coin name list request and then locks the form; both listeners unlock it, and
        // every failure path sends the user to the login screen.
        sendRequestForCoinNameList(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            Log.d(TAG_NAME, "Response="+response.toString());

                            JSONObject responseData = response;

                            boolean isSuccess = false;

                            // A reply whose text has three characters or fewer, such as {} with
                            // length 2, counts as a failure without css being read; a reply
                            // missing css throws JSONException and goes to the catch below.
                            if (responseData != null && responseData.toString().length() > 3) {
                                if (responseData.get("css").equals("success")) {
                                    isSuccess = true;
                                }
                            }

                            if (!isSuccess) {
                                responseFailureForCoinNameList(responseData);
                            } else {
                                responseSuccessForCoinNameList(responseData);
                            }
                        } catch (JSONException e) {
                            // A malformed reply is handled like a failed call: a toast, the form
                            // unlocked, then the login screen.
                            ToastUtil.show(root.getContext(),getString(R.string.str_fragment_create_account_something_wrong));
                            enableUIs(true);
                            Log.e(TAG_NAME,e.getMessage());
                            GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                        }
                    }
                },
                new Response.ErrorListener() {//실패시 이곳으로 오게 된다.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors and timeouts land here once the retry from the policy has
                        // been used up.
                        ToastUtil.show(root.getContext(),getString(R.string.str_fragment_create_account_something_wrong));

                        enableUIs(true);
                        error.printStackTrace();
                        Log.e(TAG_NAME, "onErrorResponse, error");
                        GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                    }
                }
        );
        // Locking runs after the request is queued; Volley delivers responses on the main thread,
        // so a reply cannot run before this line.
        enableUIs(false);
    }

    /**
     * Builds the coin name list body from the user token plus empty latitude, longitude and
     * senderIP fields; the location values read here only go to the log.
     */
    private final @NonNull JSONObject makeJsonObjectForNameList() {
        String latitude = GlobalDataManager.getInstance().getLatitude();
        String longitude = GlobalDataManager.getInstance().getLongitude();
        String userToken = GlobalDataManager.getInstance().getUserToken();

        Log.d(TAG_NAME, "makeJsonObjectForNameList, latitude="+latitude);
        Log.d(TAG_NAME, "makeJsonObjectForNameList, longitude="+longitude);
        Log.d(TAG_NAME, "makeJsonObjectForNameList, hasUserToken="+(userToken != null && !userToken.isEmpty()));

        Map<String, String> mapForJsonObject = new HashMap<>();
        mapForJsonObject.put("latitude","");
        mapForJsonObject.put("longitude","");
        mapForJsonObject.put("senderIP","");
        mapForJsonObject.put("token",userToken);

        return new JSONObject(mapForJsonObject);
    }

    /**
     * Wraps the body in a CallCoinNameListRequest with the shared timeout and adds it to the
     * screen's queue.
     */
    private void sendRequestForCoinNameList(@NonNull Response.Listener<JSONObject> callback, @NonNull Response.ErrorListener errorCallBack) {
        JSONObject jsonParams = makeJsonObjectForNameList();

        if(jsonParams == null){
            ToastUtil.show(root.getContext(),getString(R.string.str_fragment_create_account_something_wrong));
            return;
        }

        CallCoinNameListRequest jsonObjectRequest = new CallCoinNameListRequest(jsonParams, callback, errorCallBack);

        // This DefaultRetryPolicy uses MyConfig.VOLLEY_TIME_OUT as the first timeout, one retry
        // and the default backoff multiplier, so at most two attempts are made.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MyConfig.VOLLEY_TIME_OUT, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Created on first use and reused by later list calls; onDestroy cancels and stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(root.getContext());//요거 있어야 전송을 함
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * In the reply, msg is only logged and redirect holds the coin names as a JSON string array;
     * for example, a redirect of ["OKAMUA","X"] gives two spinner entries, and an empty redirect
     * gives OKAMUA alone.
     */
    @SuppressWarnings("unchecked")
    private void responseSuccessForCoinNameList(@NonNull JSONObject data) throws JSONException {
        // Unlocking first hides the loading image that clickCreateAccount checks; without this
        // step, the automatic create reached through addCoinNameListItemsOnSpinner would return at
        // its first guard.
        enableUIs(true);

        String msg = data.get("msg").toString();
        String redirect = data.get("redirect").toString();

        Log.d(TAG_NAME, "msg="+msg);
        Log.d(TAG_NAME, "jsonCoinNameList="+redirect);

        List<String> coinNameList = new ArrayList<>();

        if(redirect  == null || redirect.isEmpty()){//no coin name list, use the main coin only
            coinNameList.add("OKAMUA");
        }
        else{
            // The TypeToken keeps the element type, so Gson returns a list of String rather than
            // raw objects.
            coinNameList = new Gson().fromJson(redirect, new TypeToken<ArrayList<String>>(){}.getType());
            Log.d(TAG_NAME, "coinNameList.size()="+coinNameList.size());
        }

        // Contents are swapped in place, so mCoinNameList stays the same object across replies.
        mCoinNameList.clear();
        mCoinNameList.addAll(coinNameList);

        addCoinNameListItemsOnSpinner(mCoinNameList);
    }

    /**
     * Any reply whose css is not success lands here; the form is unlocked and the user is sent to
     * the login screen.
     */
    private void responseFailureForCoinNameList(@NonNull JSONObject data) {
        ToastUtil.show(root.getContext(), getString(R.string.str_fragment_create_account_something_wrong));
        enableUIs(true);
        GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
    }

    /**
     * Request for Creating Account
     * **/
    @Override
    public JSONObject makeJsonObject(final String... params) {

        // Builds the create-account body from params[0], the coin name; with no params it returns
        // null, which sendRequest reports as a failed create.
        if(params == null || params.length <= 0) return null;

        String coinName = params[0];

        String latitude = GlobalDataManager.getInstance().getLatitude();
        String longitude = GlobalDataManager.getInstance().getLongitude();
        String userToken = GlobalDataManager.getInstance().getUserToken();
        String userEmail = GlobalDataManager.getInstance().getUserEmail();
        String userEmailOnlyCompanyNamePart  = GlobalDataManager.getInstance().getUserEmailOnlyCompanyNamePart();

        Log.v(TAG_NAME, "makeJsonObject, coinName="+coinName);
        Log.v(TAG_NAME, "makeJsonObject, latitude="+latitude);
        Log.v(TAG_NAME, "makeJsonObject, longitude="+longitude);
        Log.v(TAG_NAME, "makeJsonObject, hasUserToken="+(userToken != null && !userToken.isEmpty()));
        Log.v(TAG_NAME, "makeJsonObject, userEmail="+userEmail);
        Log.v(TAG_NAME, "makeJsonObject, userEmailOnlyCompanyNamePart="+userEmailOnlyCompanyNamePart);

        AccountInfo accountInfo;
        // A coin name that is null, empty or OKAMUA after trimming gets a main-coin account; any
        // other name gets an account for that coin.
        if(coinName == null || coinName.isEmpty() || coinName.trim().equals("OKAMUA"))
        {
            accountInfo = AccountUtil.createAccountForMainCoin(root.getContext(),userEmail);
        }
        else
        {
            accountInfo = AccountUtil.createAccountForOtherCoin(root.getContext(),userEmail ,coinName);
        }

        //coinNameEmailHash
        String coinNameEmailHash = accountInfo.getCoinNameEmailHash().trim();
        // Every value below has trim called on it, so each getter on accountInfo and the
        // company-part string must be non-null here.
        userEmailOnlyCompanyNamePart = userEmailOnlyCompanyNamePart.trim();
        String account = accountInfo.getAddress().trim();
        String privateKey = accountInfo.getPrivateKey().trim();
        String publicKey = accountInfo.getPublicKey().trim();
        String privateKeyForEncryption = accountInfo.getPrivateKeyForEncryption().trim();
        String publicKeyForDecryption = accountInfo.getPublicKeyForDecryption().trim();

        Log.d(TAG_NAME, "makeJsonObjectForCreateAccount, latitude="+latitude);
        Log.d(TAG_NAME, "makeJsonObjectForCreateAccount, longitude="+longitude);
        Log.d(TAG_NAME, "makeJsonObjectForCreateAccount, hasUserToken="+(userToken != null && !userToken.isEmpty()));
        Log.d(TAG_NAME, "makeJsonObjectForCreateAccount, coinName="+coinName);
        Log.d(TAG_NAME, "makeJsonObjectForCreateAccount, coinNameEmailHash="+coinNameEmailHash);
        Log.d(TAG_NAME, "makeJsonObjectForCreateAccount, account="+account);
        Log.d(TAG_NAME, "makeJsonObjectForCreateAccount, publicKey="+publicKey);
        Log.d(TAG_NAME, "makeJsonObjectForCreateAccount, publicKeyForDecryption="+publicKeyForDecryption);

        // fullAccount has the same address__hash shape that the server sends back in msg or
        // redirect and that responseSuccess and responseFailure split apart; here it is only
        // logged.
        String fullAccount = account+"__"+coinNameEmailHash;
        Log.d(TAG_NAME, "makeJsonObjectForCreateAccount, fullAccount="+fullAccount);

        // A create-account transaction carries no sender, receiver, amount, content, hashes, proof
        // or block hash, so all of these are empty strings.
        String transactionFrom = "";
        String transactionTo = "";
        String transactionAmount = "";
        String transactionContent = "";
        String transactionMerkleHash = "";
        String transactionHash = "";
        String transactionProof = "";
        String transactionBlockHash = "";//new account don't have..

        //First Transaction
        String transactionTimeStamp = DateUtil.fromDateToStrMilliSeconds(new Date());
        String transactionTimeZone = "";

        // The transaction ties the coin, hash and address to both public keys and a millisecond
        // timestamp; the empty string before the timestamp fills one more field left empty for
        // account creation.
        Transaction transaction = new Transaction(TransactionType.CREATE_ACCOUNT
                                                  , coinName
                                                  , coinNameEmailHash
                                                  , account
                                                  , transactionFrom
                                                  , transactionTo
                                                  , transactionAmount
                                                  , transactionContent
                                                  , transactionMerkleHash
                                                  , transactionHash
                                                  , transactionProof
                                                  , transactionBlockHash
                                                  , publicKey
                                                  , publicKeyForDecryption
                                                  , ""
                                                  , transactionTimeStamp
                                                  , transactionTimeZone);
        // Signing uses privateKey; the signed object provides the JSON text, its size and its
        // signature, the three parts encrypted below.
        SignedTransaction signedTransaction = new SignedTransaction(transaction, privateKey.trim());

        Log.d(TAG_NAME, "makeJsonObjectForCreateAccount, signedTransaction.getJsonTransaction()="+signedTransaction.getJsonTransaction());
        Log.d(TAG_NAME, "makeJsonObjectForCreateAccount, signedTransaction.getJsonTransactionSize()="+signedTransaction.getJsonTransactionSize());
        Log.d(TAG_NAME, "makeJsonObjectForCreateAccount, signedTransaction.getJsonTransactionSignature()="+signedTransaction.getJsonTransactionSignature());

        // All three parts are encrypted with privateKeyForEncryption: the long-message variant for
        // the transaction JSON, and the plain variant for the size and signature strings.
        String encryptedJsonTransaction = ACKeyUtil.encryptFromOneLongMessageToOneLongEncryptedStringWithPrivateKeyData(privateKeyForEncryption, signedTransaction.getJsonTransaction().trim());
        String encryptedJsonTransactionSize = ACKeyUtil.encryptWithPrivateKeyData(privateKeyForEncryption,signedTransaction.getJsonTransactionSize().trim());
        String encryptedJsonTransactionSignature = ACKeyUtil.encryptWithPrivateKeyData(privateKeyForEncryption,signedTransaction.getJsonTransactionSignature().trim());


        Log.d(TAG_NAME, "makeJsonObjectForCreateAccount, encryptedJsonTransaction="+encryptedJsonTransaction);
        Log.d(TAG_NAME, "makeJsonObjectForCreateAccount, encryptedJsonTransactionSize="+encryptedJsonTransactionSize);
        Log.d(TAG_NAME, "makeJsonObjectForCreateAccount, encryptedJsonTransactionSignature="+encryptedJsonTransactionSignature);

        // The body carries the token, the three encrypted parts and publicKeyForDecryption in
        // plain form, with location and senderIP sent empty.
        Map<String, String> mapForJsonObject = new HashMap<>();

        mapForJsonObject.put("latitude","");
        mapForJsonObject.put("longitude","");
        mapForJsonObject.put("senderIP","");
        mapForJsonObject.put("token",userToken);
        mapForJsonObject.put("jsonTransaction",encryptedJsonTransaction.trim());
        mapForJsonObject.put("jsonTransactionSize",encryptedJsonTransactionSize.trim());
        mapForJsonObject.put("jsonTransactionSignature",encryptedJsonTransactionSignature.trim());
        mapForJsonObject.put("publicKeyForDecryption",publicKeyForDecryption.trim());

        return new JSONObject(mapForJsonObject);
    }

    /**
     * Builds the create body and posts it; the coin name is the first varargs value, and when
     * there is none nothing is sent.
     */
    @Override
    public void sendRequest(@NonNull Response.Listener<JSONObject> callback, @NonNull Response.ErrorListener errorCallBack, final String... params) {
        if(params  == null || params.length <= 0) return;

        String coinName = params[0];
        Log.v(TAG_NAME, "sendRequest, coinName="+coinName);

        // makeJsonObject gets a new AccountInfo from AccountUtil before any network call, so each
        // send uses a newly made address and key set.
        JSONObject jsonParams = makeJsonObject(coinName);

        if(jsonParams == null){
            ToastUtil.show(root.getContext().getApplicationContext(),getString(R.string.str_fragment_create_account_failure_createaccount));
            return;
        }

        // Uses the same retry policy as the coin name list call: one retry after the first
        // timeout.
        CreateAccountRequest jsonObjectRequest = new CreateAccountRequest(jsonParams, callback, errorCallBack);

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MyConfig.VOLLEY_TIME_OUT, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Not the screen's queue: its reply must still mark the new row verified after the user left the screen.
        RequestQueue requestQueue = Volley.newRequestQueue(root.getContext());//요거 있어야 전송을 함
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Dropping pending list replies matters because their handlers touch views and call getString,
     * which requires the fragment to still be attached.
     */
    @Override
    public void onDestroy() {
        if (requestQueue != null) {
            requestQueue.cancelAll(request -> true);   // a reply after the screen is gone is dropped
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * In the reply, msg is address__hash and redirect is the QR code text; msg must contain the __
     * separator, since the second element of the split is read.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void responseSuccess(JSONObject data) throws JSONException {
        String redirect = data.get("redirect").toString();

        String fullAccount = data.get("msg").toString();

        Log.d(TAG_NAME, "responseSuccess, qrCode="+redirect);
        Log.d(TAG_NAME, "responseSuccess, fullAccount="+fullAccount);

        // For example, a msg of abc__def splits into address abc and hash def; any further __
        // parts are ignored.
        String [] strArr = fullAccount.split("__");
        String pureAddress = strArr[0];
        String pureCoinNameEmailHash = strArr[1];

        Log.d(TAG_NAME, "responseSuccess, pureAddress="+pureAddress);
        Log.d(TAG_NAME, "responseSuccess, pureCoinNameEmailHash="+pureCoinNameEmailHash);

        AccountInfoDBHelper myDB = new AccountInfoDBHelper(root.getContext());

        // The row is found by address and hash together; if no row is found the state change is
        // skipped, but the screen still shows the result.
        AccountInfo findAccountInfoToUpdate = myDB.getRow(pureAddress, pureCoinNameEmailHash);

        if(findAccountInfoToUpdate != null){
            findAccountInfoToUpdate.setAccountState(AccountState.VERIFY_SUCCESS);
            findAccountInfoToUpdate.setQrCode(redirect);

            // A positive count from updateRow is logged as a successful update.
            boolean updateResult = myDB.updateRow(findAccountInfoToUpdate) > 0;

            Log.d(TAG_NAME, "responseSuccess, updateResult="+updateResult);
        }

        myDB.close();

        str_account_name.setText(pureAddress);

        // The QR bitmap is built from redirect, the same text stored on the row above.
        Bitmap bitmap = QRCodeUtil.generate(root.getContext(), redirect);

        img_qr_code.setImageBitmap(bitmap);

        // With no readable local row the coin name comes from the spinner, which stays on the coin sent.
        ToastUtil.show(root.getContext().getApplicationContext(),
                (findAccountInfoToUpdate != null && findAccountInfoToUpdate.getCoinName() != null
                        ? findAccountInfoToUpdate.getCoinName() : spinner_coinname_list.getSelectedItem())
                        +", "+pureAddress+" "+root.getContext().getString(R.string.str_fragment_create_account_success_createaccount));

        // After a success the form stays locked for this screen: create and the spinner are
        // disabled, only the screenshot button is enabled, and the completion message appears.
        btn_screen_capture.setEnabled(true);
        btn_screen_capture.setAlpha(1f);

        btn_create_account.setEnabled(false);
        btn_create_account.setAlpha(0.5f);
        spinner_coinname_list.setEnabled(false);
        str_show_complete_msg.setVisibility(View.VISIBLE);
    }

    /**
     * In a failure reply, extra holds a result code and redirect holds the address__hash of the
     * rejected account, or is empty.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void responseFailure(JSONObject data) throws JSONException {
        String extra = data.get("extra").toString();

        String fullAccount = data.get("redirect").toString();

        Log.d(TAG_NAME, "responseFailure, extra="+extra);
        Log.d(TAG_NAME, "responseFailure, fullAccount="+fullAccount);

        // Code 700001 is the only code with its own message, the one for an email and coin name
        // already in use; every other code shows the generic create failure.
        if(extra.equalsIgnoreCase("700001")){
            ToastUtil.show(root.getContext().getApplicationContext(), root.getContext().getString(R.string.str_fragment_create_account_failure_email_coinname_already_using));
        }
        else{
            ToastUtil.show(root.getContext().getApplicationContext(), root.getContext().getString(R.string.str_fragment_create_account_failure_createaccount));
        }

        Log.d(TAG_NAME, "responseFailure, fullAccount="+fullAccount);

        // When the server names the account, the local row with that address and hash is deleted
        // and the form is unlocked; the split here needs redirect to contain __.
        if(fullAccount != null && !fullAccount.isEmpty()){
            String [] strArr = fullAccount.split("__");
            String pureAddress = strArr[0];
            String pureCoinNameEmailHash = strArr[1];

            Log.d(TAG_NAME, "responseFailure, pureAddress="+pureAddress);
            Log.d(TAG_NAME, "responseFailure, pureCoinNameEmailHash="+pureCoinNameEmailHash);

            AccountInfoDBHelper myDB = new AccountInfoDBHelper(root.getContext());

            myDB.deleteRow(pureAddress, pureCoinNameEmailHash);

            myDB.close();

            enableUIs(true);
        }
        else{
            // When no account is named, the user is sent to the login screen instead of having the
            // form unlocked.
            GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
        }
    }



    /**
     * Posts the create request for coinName and locks the form; a success goes to responseSuccess,
     * an unsuccessful reply to responseFailure, and a malformed reply or network error to a toast,
     * an unlock and the login screen.
     */
    public void sendRequestToCreateNewAccount(final String coinName){
        sendRequest(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.v(TAG_NAME, "Response="+response.toString());

                            JSONObject responseData = response;

                            boolean isSuccess = false;

                            // Uses the same success test as the list call: reply text longer than
                            // three characters and css equal to success.
                            if(responseData != null && responseData.toString().length() > 3){
                                if (responseData.get("css").equals("success")) {
                                    isSuccess = true;
                                }
                            }


                            if(!isSuccess) {
                                responseFailure(responseData);
                            }
                            else{
                                responseSuccess(responseData);
                            }
                        } catch (JSONException e) {
                            // This catch also covers JSONExceptions thrown from responseSuccess
                            // and responseFailure, for example when a reply is missing msg,
                            // redirect or extra.
                            ToastUtil.show(root.getContext().getApplicationContext(), root.getContext().getString(R.string.str_fragment_create_account_failure_createaccount));
                            enableUIs(true);
                            Log.e(TAG_NAME,e.getMessage());
                            GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                        }
                    }
                },
                new Response.ErrorListener() {//실패시 이곳으로 오게 된다.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.show(root.getContext().getApplicationContext(), root.getContext().getString(R.string.str_fragment_create_account_failure_createaccount));
                        enableUIs(true);
                        error.printStackTrace();
                        Log.e(TAG_NAME, "onErrorResponse, error");
                        GlobalDataManager.getInstance().moveToLoginActivity(root.getContext());
                    }
                },
                coinName
        );
        // Runs once sendRequest returns, so the loading image is visible before clickCreateAccount
        // makes its own enableUIs(false) call.
        enableUIs(false);
    }

    /**
     * Single switch for the form: false disables create and the spinner, dims the button and shows
     * the loading image, and true reverses all of these.
     */
    private final void enableUIs(boolean isEnable){
        btn_create_account.setEnabled(isEnable);
        spinner_coinname_list.setEnabled(isEnable);
        // INVISIBLE keeps the image's space in the layout, so nothing shifts when loading is
        // switched on or off.
        img_loading.setVisibility(isEnable? View.INVISIBLE : View.VISIBLE);

        if(isEnable)btn_create_account.setAlpha(1f);
        else btn_create_account.setAlpha(0.5f);
    }
}
