/*
 * Runs the login screen. onCreate binds the views, shows any registration or password-reset
 * confirmation, fills in a saved email and starts loading an interstitial ad. clickLogin checks
 * the input, saves or clears the email file, and builds the Volley listeners. sendRequest then
 * turns the credentials into JSON, encrypts them with a fresh key pair in encryptLoginRequest and
 * queues a LoginRequest. The response listener uses the "css" field to choose responseSuccess,
 * which updates local account balances and opens the main menu, or responseFailure, which shows a
 * toast. The loading image's visibility marks a request in flight.
 */
package com.jalvitra.okamua.okamuaandroidapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.gson.Gson;
import com.jalvitra.okamua.common.crypt.ACKeyGenerator;
import com.jalvitra.okamua.common.util.ACKeyUtil;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfo;
import com.jalvitra.okamua.okamuaandroidapp.sqlite.AccountInfoDBHelper;
import com.jalvitra.okamua.okamuaandroidapp.ui.common.ReturnUserAccountListData;
import com.jalvitra.okamua.okamuaandroidapp.util.FileUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ToastUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ValidatorUtil;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements IBaseRequestMsg{
    private static final String     TAG_NAME = "LoginActivity=>";

    private EditText  et_email;
    private EditText  et_password;
    private Button    btn_login;
    private Button    btn_register_page;
    private Button    btn_reset_password_page;
    private CheckBox  cb_save_id;
    private ImageView img_loading;
    /**
     * Created on the first send and reused after that; onDestroy cancels and stops it.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        et_email               = (EditText)findViewById(R.id.et_email);
        et_password            = (EditText)findViewById(R.id.et_password);
        btn_login              = (Button)findViewById(R.id.btn_login);
        btn_register_page      = (Button)findViewById(R.id.btn_register_page);
        btn_reset_password_page= (Button)findViewById(R.id.btn_reset_password_page);
        cb_save_id             = (CheckBox)findViewById(R.id.cb_save_id);
        cb_save_id.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

            }
        });

        img_loading          = (ImageView)findViewById(R.id.gif_loading);
        GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(img_loading);
        // Loads the loading drawable into the image through a drawable target so its animation
        // plays whenever the image is visible.
        Glide.with(this).load(R.drawable.loading).into(imageViewTarget);

        checkRegister();

        //btn_register ==========================================================================
        btn_register_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickRegisterPage();
            }
        });
        //btn_reset_password ==========================================================================
        btn_reset_password_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickResetPasswordPage();
            }
        });
        //btn_login ==========================================================================
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickLogin();
            }
        });

        getEmailFromSavedFile();
        // Uses the application context, which outlives this activity. init resets the ad's seen
        // flag, creates the interstitial and starts loading it.
        AdMobManager.getInstance().init(getApplicationContext());

    }

    private void getEmailFromSavedFile() {
        String email = FileUtil.readFile(getApplicationContext(), MyConfig.SAVED_EMAIL_FILENAME);
        Log.d(TAG_NAME, "getEmailFromSavedFile, email=" + email);
        // Blank or whitespace-only content leaves the field empty and the box unchecked.
        // clickLogin writes "" when the box is unchecked, so unchecking it clears the saved email
        // at the next login.
        if(email != null && email.trim().length() > 0) {
            this.et_email.setText(email);
            this.cb_save_id.setChecked(true);
        }
    }
    private void setEmailToSavedFile(String email) {
        Log.d(TAG_NAME, "setEmailToSavedFile, email=" + email);
        FileUtil.writeFile(getApplicationContext(), MyConfig.SAVED_EMAIL_FILENAME, email);
    }

    /**
     * Passing false disables every input, dims the three buttons to half opacity and shows the
     * loading image; passing true reverses all of this. The click handlers treat a visible loading
     * image as busy, so each completion path must call this with true or the screen stays locked.
     */
    private final void enableUIs(boolean bEnabled) {
        et_email.setEnabled(bEnabled);
        et_password.setEnabled(bEnabled);
        btn_login.setEnabled(bEnabled);
        btn_register_page.setEnabled(bEnabled);
        btn_reset_password_page.setEnabled(bEnabled);
        cb_save_id.setEnabled(bEnabled);

        img_loading.setVisibility(bEnabled ? View.INVISIBLE : View.VISIBLE);
        if(bEnabled) {
            btn_login.setAlpha(1.0f);
            btn_register_page.setAlpha(1.0f);
            btn_reset_password_page.setAlpha(1.0f);
        } else {
            btn_login.setAlpha(0.5f);
            btn_register_page.setAlpha(0.5f);
            btn_reset_password_page.setAlpha(0.5f);
        }
    }
    protected void onStart () {
        super.onStart();
    }
    protected void onStop () {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            // The predicate matches every request, so everything queued or in flight is cancelled
            // and Volley delivers none of their responses to this destroyed activity; stop then
            // ends the queue's worker threads.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Reads two optional extras set by the registration and password-reset screens. Values shorter
     * than MyConfig.MIN_EMAIL_SIZE are ignored. If both extras are present, two dialogs are shown.
     */
    private void checkRegister() {
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            String strEmail = (String)extras.get("success_registered_email");
            Log.d(TAG_NAME, "success_registered_email=" + strEmail);
            if(strEmail != null && strEmail.length() >= MyConfig.MIN_EMAIL_SIZE) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.str_activity_login_success_register_authentication_title))
                        .setMessage(strEmail + getString(R.string.str_activity_login_success_register_authentication_message))
                        .setNegativeButton(getString(R.string.str_activity_login_success_register_authentication_close), new DialogInterface.OnClickListener() {
                                // The button has no action of its own; the dialog dismisses itself
                                // when it is pressed.
                                public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }

            String strEmailPasswordReset = (String)extras.get("success_passwordreset_email");
            Log.d(TAG_NAME, "success_passwordreset_email=" + strEmailPasswordReset);
            if(strEmailPasswordReset != null && strEmailPasswordReset.length() >= MyConfig.MIN_EMAIL_SIZE) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.str_activity_login_success_reset_password_title))
                        .setMessage(strEmailPasswordReset + getString(R.string.str_activity_login_success_reset_password_message))
                        .setNegativeButton(getString(R.string.str_activity_login_success_reset_password_close), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }

        }
    }

    // 클릭함수 ========================================= =============================
    private void clickRegisterPage() {
        // A visible loading image means a login request is in flight, so taps are ignored until
        // enableUIs(true) runs.
        if(img_loading.getVisibility() == View.VISIBLE) return;

        Intent intent = new Intent(this, RegisterActivity.class);
        // If the target activity is already in the back stack, the activities above it are
        // finished and it is brought forward instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    private void clickResetPasswordPage() {
        if(img_loading.getVisibility() == View.VISIBLE) return;

        Intent intent = new Intent(this, ResetPasswordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /* BEGIN - IBaseRequestMsg Interface 구현 ================================== */
    @Override
    public JSONObject makeJsonObject(String... args) {
        JSONObject jsonReturn = null;
        if(args != null && args.length > 0) {
            String strEmail = args[0];
            String strPassword = args[1];
            Log.v(TAG_NAME, "makeJsonObject, email=" + strEmail);
            Log.v(TAG_NAME, "makeJsonObject, password=***");

            Map<String, String> params = new HashMap<String, String>();
            params.put("email", strEmail);
            params.put("pw", strPassword);

            jsonReturn = new JSONObject(params);
        }
        return jsonReturn;
    }
    @Override
    public void sendRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String... args) {
        // Nothing is sent when args is null or empty.
        if(args != null && args.length > 0) {
            String strEmail       = args[0];
            String strPassword    = args[1];
            Log.v(TAG_NAME, "sendRequest, email=" + strEmail);

            JSONObject json = makeJsonObject(strEmail, strPassword);
            if(json == null) {
                ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_login_login_failure_recheck_email_and_password));
                return;
            }


            //Send request ===================================================================
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Closes the soft keyboard before the request is queued.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

            LoginRequest loginRequest = encryptLoginRequest(json, listener, errorListener);
            // Allows one retry after the first attempt, starting from MyConfig.VOLLEY_TIME_OUT as
            // the timeout.
            loginRequest.setRetryPolicy(new DefaultRetryPolicy(MyConfig.VOLLEY_TIME_OUT, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
            requestQueue.add(loginRequest);

        }
    }

    /**
     * Generates a new key pair for each login and Base64-encodes both keys with NO_WRAP so each
     * fits on one line as a header value. It replaces "email" and "pw" in the passed JSON object
     * itself with their ACKeyUtil output under the private key. The public key goes to
     * LoginRequest for its Authorization header. Returns null if key creation or a JSON read or
     * write throws.
     */
    private LoginRequest encryptLoginRequest(JSONObject jsonObj, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        LoginRequest loginRequest = null;
        try {
            ACKeyGenerator kg = new ACKeyGenerator();
            kg.createKeys();
            byte[] bytePrivateKey = kg.getPrivateKeyEncoded();
            byte[] bytePublicKey  = kg.getPublicKeyEncoded();
            String strPrivateKey = Base64.encodeToString(bytePrivateKey, Base64.NO_WRAP);
            String strPublicKey  = Base64.encodeToString(bytePublicKey,  Base64.NO_WRAP);

            Base64.decode(strPrivateKey, Base64.NO_WRAP);

            String strEmail    = jsonObj.getString("email");
            String strPassword = jsonObj.getString("pw");
            strEmail    = ACKeyUtil.encryptWithPrivateKeyData(strPrivateKey, strEmail);
            strPassword = ACKeyUtil.encryptWithPrivateKeyData(strPrivateKey, strPassword);
            //Set encrypted string
            jsonObj.put("email", strEmail);
            jsonObj.put("pw",    strPassword);


            loginRequest = new LoginRequest(strPublicKey, jsonObj, listener, errorListener);
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } catch (NoSuchProviderException nspe) {
            nspe.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return loginRequest;
    }

    /**
     * On success the server uses "redirect" for the email, "msg" for the token and "extra" for the
     * account JSON. get throws JSONException when any of them is missing, and onResponse catches
     * it.
     */
    public void responseSuccess(JSONObject response) throws JSONException {
        String email = response.get("redirect").toString();
        String token = response.get("msg").toString();
        String strJsonResult = response.get("extra").toString();
        Log.v(TAG_NAME, "responseSuccess, email=" + email);
        Log.v(TAG_NAME, "responseSuccess, token=***");
        Log.v(TAG_NAME, "responseSuccess, extraJson=" + strJsonResult);

        String strAttestor = "";

        // Skips short placeholders: "{}" (2 characters) or "null" (4) fail the length check and
        // leave strAttestor as "".
        if(strJsonResult != null && strJsonResult.length() > 5) {
            ReturnUserAccountListData returnData = new Gson().fromJson(strJsonResult, ReturnUserAccountListData .class);
            if(returnData != null) {
                strAttestor                 = returnData.getAccountForAttestor();
                Log.v(TAG_NAME, "responseSuccess, accountForAttestor=" + strAttestor);

                // For Save Sqlite DB =======================================================================
                Map<String, ReturnUserAccountListData.SubUserAccount> mapSubUserAccounts = new HashMap<>();
                if(returnData.getSubUserAccountList() != null) {
                    for(ReturnUserAccountListData.SubUserAccount subUserAccount: returnData.getSubUserAccountList()) {
                        mapSubUserAccounts.put(subUserAccount.getAccountAddress(), subUserAccount);
                    }
                }

                // Update sub-account's current balance data
                AccountInfoDBHelper accountDB = new AccountInfoDBHelper(getApplicationContext());
                // Only local rows for this email whose address appears in the server list get the
                // server's coin balance; the other rows stay unchanged. The helper is closed once
                // the updates are done.
                List<AccountInfo>   accountInfolist    = accountDB.getAll(email);
                if(accountInfolist != null && accountInfolist.size() > 0 && mapSubUserAccounts.size() > 0) {
                    for(AccountInfo accountInfo :accountInfolist) {
                        ReturnUserAccountListData.SubUserAccount subUserAccount = mapSubUserAccounts.get(accountInfo.getAddress());
                        if(subUserAccount != null) {
                            accountInfo.setCurrentBalance(subUserAccount.getCoins());
                            accountDB.updateRow(accountInfo);
                        }
                    }
                }
                accountDB.close();
            }
        }


        // The attestor is passed even when it is "", so the next screen always receives the extra.
        Intent intent = new Intent(this, MainMenuActivity.class);
        intent.putExtra("login_email", email);
        intent.putExtra("login_token", token);
        intent.putExtra("account_attestor", strAttestor);
        startActivity(intent);
        // Re-enables the screen so it is usable when the user comes back from the main menu.
        enableUIs(true);
    }
    /**
     * On failure, "redirect" carries an error code: "100002" gives the email-authentication toast,
     * "100003" the blocked-user toast, and any other code the generic reconfirm toast. A missing
     * "msg" or "redirect" throws to onResponse's catch.
     */
    public void responseFailure(JSONObject response) throws JSONException {
        String msg      = response.get("msg").toString();
        String redirect = response.get("redirect").toString();
        if(redirect.equals(AllErrorCode.CODE_NEED_EMAIL_AUTHENTICATION)) {
            ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_login_login_failure_need_email_athentication));
        } else if(redirect.equals(AllErrorCode.CODE_USER_BLOCKED)) {
            ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_login_login_failure_user_blocked));
        } else {
            ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_login_login_failure_reconfirm_userinfo));
        }

        enableUIs(true);
    }
    /* END - IBaseRequestMsg Interface 구현 ================================== */

    private void clickLogin() {
        if(img_loading.getVisibility() == View.VISIBLE) return;

        String strEmail    = et_email.getText().toString();
        String strPassword = et_password.getText().toString();

        // Validation runs before anything is saved or sent; a failed check returns with the screen
        // still enabled.
        if (!ValidatorUtil.isCorrectEmail(strEmail)) {
            ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_login_recheck_email));
            return;
        }
        if (!ValidatorUtil.isCorrectPassword(strPassword)) {
            ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_login_recheck_password_length));
            return;
        }


        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    //response data
                    Log.v(TAG_NAME, "Response=" + response.toString());

                    //check validation
                    boolean bSuccess = response != null && response.toString().length() > 3 && response.get("css").equals("success");
                    // Success needs "css" equal to "success". A missing "css" throws and ends in
                    // the retry toast. For example, "{}" has length 2, so it goes to
                    // responseFailure, whose get("msg") throws and also ends in the retry toast.
                    if (!bSuccess) {
                        responseFailure(response);
                        return;
                    }
                    responseSuccess(response);
                } catch (JSONException e) {
                    ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_login_login_failure_retry));
                    enableUIs(true);

                    Log.e(TAG_NAME, e.getMessage());
                }
            }
        };

        // Handles network, timeout and HTTP errors once the single retry is used up.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                enableUIs(true);

                ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_login_login_failure_retry));

                error.printStackTrace();
                Log.e(TAG_NAME, "onErrorResponse, error");
            }
        };

        // The email is saved or cleared before the request is sent, whatever the login outcome.
        if(cb_save_id.isChecked()) {
            Log.d(TAG_NAME, "clickLogin, save email, email=" + strEmail);
            setEmailToSavedFile(strEmail);
        } else {
            Log.d(TAG_NAME, "clickLogin, remove email, email=" + strEmail);
            setEmailToSavedFile("");
        }

        //Send request
        sendRequest(listener, errorListener, strEmail, strPassword);

        // Disables the screen after the request is queued; each response path above re-enables it.
        enableUIs(false);
    }
}
