/*
 * Collects an email address, checks its format, and POSTs a password reset request with Volley,
 * then acts on the JSON reply. A button click runs clickSend, which validates the address and
 * calls sendRequest with a success listener and an error listener. sendRequest builds the body
 * with makeJsonObject, hides the keyboard and queues a ResetPasswordRequest on a queue it creates
 * on first use. Replies whose "css" is "success" go to responseSuccess and all others to
 * responseFailure. The loading image's visibility doubles as the busy flag: enableUIs(false) shows
 * it and blocks further clicks until a callback calls enableUIs(true).
 */
package com.jalvitra.okamua.okamuaandroidapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import com.jalvitra.okamua.okamuaandroidapp.util.ToastUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ValidatorUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity implements IBaseRequestMsg {
    private static final String TAG_NAME = "ResetPasswordAct=>";

    private EditText et_email;
    private Button btn_activity_reset_password_send_button;
    /**
     * Animated loading indicator; clickSend reads its visibility to tell whether a request is
     * still pending.
     */
    private ImageView img_loading;
    /**
     * Stays null until the first send, which is why onDestroy checks it before use.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        Log.d(TAG_NAME, "onCreate");

        et_email = (EditText) findViewById(R.id.et_email);

        btn_activity_reset_password_send_button = (Button) findViewById(R.id.btn_activity_reset_password_send_button);
        img_loading  = (ImageView) findViewById(R.id.gif_loading);
        // Loading through a GlideDrawableImageViewTarget lets the drawable animate instead of
        // showing one frame.
        GlideDrawableImageViewTarget glideDrawableImageViewTarget = new GlideDrawableImageViewTarget(img_loading);
        Glide.with(this).load(R.drawable.loading).into(glideDrawableImageViewTarget);
        btn_activity_reset_password_send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSend();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            // The predicate matches every request, so pending callbacks are dropped and never
            // touch this destroyed activity's views; stop then halts the queue.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * With false, it disables the field and button, dims the button to half opacity and shows the
     * spinner; with true, it reverses all three.
     */
    private final void enableUIs(boolean enable) {
        et_email.setEnabled(enable);
        btn_activity_reset_password_send_button.setEnabled(enable);
        img_loading.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        if(enable) {
            btn_activity_reset_password_send_button.setAlpha(1.0f);
        } else {
            btn_activity_reset_password_send_button.setAlpha(0.5f);
        }
    }

    /**
     * (interface method) make request json object
     * @return JSONObject
     */
    @Override
    public JSONObject makeJsonObject(String... params) {
        // Returning null makes sendRequest show the recheck-email toast instead of sending.
        if(params == null || params.length <= 0) return null;
        String email = params[0];

        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("email", email);
        JSONObject jsonObject = new JSONObject(jsonParams);
        return jsonObject;
    }

    /**
     * (interface method) send request to server
     */
    @Override
    public void sendRequest(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String... params) {
        if(params == null || params.length <= 0) return;

        String email = params[0];
        Log.v(TAG_NAME, "sendRequest, email=" + email);
        JSONObject jsonObject = makeJsonObject(email);
        if(jsonObject == null) {
            ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_reset_password_recheck_email));
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Closes the soft keyboard opened by the email field.
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        ResetPasswordRequest resetPasswordRequest = new ResetPasswordRequest(jsonObject, listener, errorListener);
        // One retry after the first attempt, each waiting up to MyConfig.VOLLEY_TIME_OUT, with
        // Volley's default backoff multiplier.
        resetPasswordRequest.setRetryPolicy(new DefaultRetryPolicy(MyConfig.VOLLEY_TIME_OUT, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT) );
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(resetPasswordRequest);
    }

    /**
     * (interface method) request success data process
     * @param response request msg
     */
    @Override
    public void responseSuccess(JSONObject response) throws JSONException {
        // If the reply has no "msg" key, get throws JSONException, which the catch in clickSend
        // turns into a failure toast and re-enabled inputs.
        String msg = response.get("msg").toString();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("success_passwordreset_email", msg);
        startActivity(intent);
        enableUIs(true);
    }

    /**
     * (interface method) request failure data process
     * @param response request msg
     */
    @Override
    public void responseFailure(JSONObject response) throws JSONException {
        String msg = response.get("msg").toString();
        // Both "msg" and "redirect" must be present, or the JSONException reaches the catch in
        // clickSend.
        String redirect = response.get("redirect").toString();
        // An account waiting for email authentication is sent to login with the message under
        // "success_registered_email"; any other redirect only shows a toast.
        if(redirect.equals(AllErrorCode.CODE_NEED_EMAIL_AUTHENTICATION)) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("success_registered_email", msg);
            startActivity(intent);
        } else {
            ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_reset_password_failure_resetpassword));
        }
        enableUIs(true);
    }

    /**
     * When Click Send Button, send password reset request to server
     */
    private void clickSend() {
        // Ignores clicks while a request is pending.
        if(img_loading.getVisibility() == View.VISIBLE) return;

        String email = et_email.getText().toString();
        if(!ValidatorUtil.isCorrectEmail(email)) {
            ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_reset_password_recheck_email));
            return;
        }

        sendRequest(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.v(TAG_NAME,"Response=" + response.toString());
                    // Success requires a text longer than 3 characters, so "{}" fails, and "css"
                    // equal to "success"; a missing "css" key throws and ends in the catch below.
                    boolean isSuccess = (response != null) && (response.toString().length() > 3) && (response.get("css").equals("success"));
                    if(!isSuccess) {
                        responseFailure(response);
                    } else {
                        responseSuccess(response);
                    }
                } catch (JSONException e) {
                    ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_reset_password_failure_resetpassword));
                    enableUIs(true);
                    Log.e(TAG_NAME, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_reset_password_failure_resetpassword));
               enableUIs(true);
                error.printStackTrace();
                Log.e(TAG_NAME, "onErrorResponse, error");
            }
        }, email);
        // Volley delivers responses later on the main thread, so this disabling always runs before
        // a callback re-enables the inputs.
        enableUIs(false);
    }
}
