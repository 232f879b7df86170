/*
 * Registration screen. It checks the email format, the length of both password fields and that the
 * two match, then builds a JSON body with the email, the password and the device MAC address. The
 * IP, latitude and longitude are left as empty strings. Each request generates a new key pair;
 * every value is replaced by its encryption with the private key, and the base64 public key
 * travels in the RegisterRequest header through a Volley queue created on first use. The
 * response's "css" field chooses between success, which opens LoginActivity, and failure, which
 * shows a toast chosen by the "redirect" code. While a request is in flight the inputs are
 * disabled and the loading image is visible, and every outcome enables them again.
 */
package com.jalvitra.okamua.okamuaandroidapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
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
import com.jalvitra.okamua.common.crypt.ACKeyGenerator;
import com.jalvitra.okamua.common.util.ACKeyUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.GeoLocationUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.MacAddressUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ToastUtil;
import com.jalvitra.okamua.okamuaandroidapp.util.ValidatorUtil;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the IBaseRequestMsg contract: makeJsonObject builds the body, sendRequest queues it,
 * and responseSuccess and responseFailure handle the parsed reply.
 */
public class RegisterActivity extends AppCompatActivity implements IBaseRequestMsg {
	private static final String TAG_NAME = "RegisterActivity=>";

	private EditText et_email;
	private EditText et_password;
	private EditText et_re_password;
	private Button btn_register;
	private ImageView img_loading;
	/**
	 * Created the first time a request is sent and reused after that; onDestroy cancels and stops
	 * it.
	 */
	private RequestQueue requestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		Log.d(TAG_NAME, "onCreate");

		this.et_email = (EditText) findViewById(R.id.et_email);
		this.et_password = (EditText) findViewById(R.id.et_password);
		this.et_re_password = (EditText) findViewById(R.id.et_re_password);
		this.btn_register = (Button) findViewById(R.id.btn_regiter);
		this.img_loading = (ImageView) findViewById(R.id.gif_loading);
		// Loading through Glide into this target lets the loading drawable animate as a GIF rather
		// than show a single frame.
		GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(this.img_loading);
		// Glide library
		Glide.with(this).load(R.drawable.loading).into(imageViewTarget);

		this.btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickRegister();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (requestQueue != null) {
			// The always-true filter cancels every pending request. Volley does not deliver
			// responses for cancelled requests, so no callback touches views after destruction.
			requestQueue.cancelAll(request -> true);
			requestQueue.stop();
		}
		super.onDestroy();
	}

	/**
	 * The loading image is visible exactly when the UI is disabled. clickRegister uses that
	 * visibility as its "request in progress" flag, so the two must stay tied together.
	 */
	private final void enableUIs(boolean enable) {
		this.et_email.setEnabled(enable);
		this.et_password.setEnabled(enable);
		this.et_re_password.setEnabled(enable);
		this.btn_register.setEnabled(enable);
		this.img_loading.setVisibility(
				enable ? View.INVISIBLE : View.VISIBLE);
		if(enable){
			this.btn_register.setAlpha(1f);
		}else{
			this.btn_register.setAlpha(0.5f);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the fine location request is handled. An empty result, as when the dialog is
		// dismissed, counts as a denial and leads to the toast and the app details screen.
		if (requestCode == MyConfig.REQUEST_PERMISSIONS_CODE_ACCESS_FINE_LOCATION) {

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG_NAME, "already grant");

			} else {
				ToastUtil.show(this, getString(R.string.str_activity_register_recheck_location_permission));
				GeoLocationUtil.startInstalledAppDetailsActivity(this);
			}
		}
	}

	@Override
	public JSONObject makeJsonObject(String... data) {
		JSONObject jsonObject = null;

		if (data != null && data.length > 0) {
			String email = data[0];
			String password = data[1];
			
			String macAddress = MacAddressUtil.getMacAddress();
			Log.v(TAG_NAME, "makeJsonObject, email=" + email);
			Log.v(TAG_NAME, "makeJsonObject, macAddress=" + macAddress);

			// 위치 정보는 보내지 않는다
			String latitude = "";
			String longitude = "";

			Log.d(TAG_NAME, "makeJsonObject, macAddress=" + macAddress);
			Log.d(TAG_NAME, "makeJsonObject, latitude=" + latitude);
			Log.d(TAG_NAME, "makeJsonObject, longitude=" + longitude);
			Map<String, String> params = new HashMap<String, String>();
			params.put("email", email);
			params.put("registerIP", "");
			params.put("registerMacAddress", macAddress);
			params.put("registerLatitude", "");
			params.put("registerLongitude", "");
			params.put("password", password);
			jsonObject = new JSONObject(params);
			// Overwrites any location stored earlier in GlobalDataManager with the empty strings.
			GlobalDataManager.getInstance().setLatitude(latitude);
			GlobalDataManager.getInstance().setLongitude(longitude);
		}
		return jsonObject;
	}

	@Override
	public void sendRequest(Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener,
							String... data) {
		JSONObject jsonObject = null;
		if (data != null && data.length > 0) {
			String email = data[0];
			String password = data[1];
			Log.v(TAG_NAME, "sendRequest, email=" + email);
			jsonObject = makeJsonObject(email, password);

			if (jsonObject == null) {
				ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_register_recheck_network_permission));
				return;
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

			final RegisterRequest request = encryptRegisterRequest(jsonObject, responseListener, errorListener);
			// One retry after the first attempt. The initial timeout comes from MyConfig, and the
			// backoff multiplier is Volley's default.
			request.setRetryPolicy(new DefaultRetryPolicy(MyConfig.VOLLEY_TIME_OUT, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
			requestQueue.add(request);
		}
	}

	/** encrypting json. 에러 발생할 경우 null 리턴한다. */
	private RegisterRequest encryptRegisterRequest(JSONObject jsonObject, Response.Listener<JSONObject> responseListener,
							   Response.ErrorListener errorListener){

		// Returns null if key generation or JSON access fails; those exceptions are only printed.
		RegisterRequest retObject = null;
		try {
			// 전송 보낼 값들
			// 1. private key, public key 생성
			// public key 는 header 에 넣어 보내진다.
			ACKeyGenerator acKeyGenerator = new ACKeyGenerator();
			// A new key pair is made on every call, so each registration attempt has its own keys.
			// The public key is the one placed in the Authorization header.
			acKeyGenerator.createKeys();
			byte[] privateKeyEncoding = acKeyGenerator.getPrivateKeyEncoded();
			byte[] publicKeyEncoding = acKeyGenerator.getPublicKeyEncoded();

			// 2. sending 용으로. key 들 base64 로 encode.
			String privateKey = Base64.encodeToString(privateKeyEncoding, Base64.NO_WRAP);
			// NO_WRAP keeps the base64 on one line, which the header value needs, since line
			// breaks cannot appear inside an HTTP header.
			String publicKey = Base64.encodeToString(publicKeyEncoding, Base64.NO_WRAP);
			Base64.decode(privateKey, Base64.NO_WRAP);

			// value 만을 encoding
			String email = jsonObject.getString("email");
			String registerMacAddress = jsonObject.getString("registerMacAddress");
			String password = jsonObject.getString("password");


			// All six values, the empty ones included, are encrypted with the same base64 private
			// key before being written back.
			email = ACKeyUtil.encryptWithPrivateKeyData(privateKey, email);
			String registerIP = jsonObject.getString("registerIP");
			registerIP = ACKeyUtil.encryptWithPrivateKeyData(privateKey, registerIP);
			registerMacAddress = ACKeyUtil.encryptWithPrivateKeyData(privateKey, registerMacAddress);
			String registerLatitude = jsonObject.getString("registerLatitude");
			registerLatitude = ACKeyUtil.encryptWithPrivateKeyData(privateKey, registerLatitude);
			String registerLongitude = jsonObject.getString("registerLongitude");
			registerLongitude = ACKeyUtil.encryptWithPrivateKeyData(privateKey, registerLongitude);
			password = ACKeyUtil.encryptWithPrivateKeyData(privateKey, password);

			// These puts overwrite the plaintext in the same JSONObject that sendRequest passed
			// in, so that object holds only encrypted values afterwards.
			jsonObject.put("email", email);
			jsonObject.put("registerIP", registerIP);
			jsonObject.put("registerMacAddress", registerMacAddress);
			jsonObject.put("registerLatitude", registerLatitude);
			jsonObject.put("registerLongitude", registerLongitude);
			jsonObject.put("password", password);

			// 4. 보냄
			retObject = new RegisterRequest(publicKey, jsonObject, responseListener, errorListener);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retObject;
	}

	@Override
	public void responseSuccess(JSONObject response) throws JSONException {
		// A missing "msg" key throws JSONException. The listener catches it and shows the generic
		// failure toast.
		final String msg = response.get("msg").toString();
		final Handler handler = new Handler();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				
			}
		}, MyConfig.SHOW_POPUP_TIME_POST_REGISTRATION_SUCCESS);
		// The server's "msg" is handed to LoginActivity under the key success_registered_email.
		// This activity is not finished, so it stays on the back stack.
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("success_registered_email", msg);
		
		startActivity(intent);
		enableUIs(true);
	}

	@Override
	public void responseFailure(JSONObject response) throws JSONException {
		String msg = response.get("msg").toString();
		// Only the "redirect" code that means the email already exists gets its own message; any
		// other code gets the generic failure toast.
		String redirect = response.get("redirect").toString();

		if (redirect.equals(AllErrorCode.CODE_ALREADY_EXISTING_EMAIL)) {
			ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_register_failure_email_already_existing));
		} else {
			ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_register_failure_registration));
		}
		enableUIs(true);
	}

	private void clickRegister() {
		// A visible loading image means a request is already in flight, so repeated taps are
		// ignored.
		if (this.img_loading.getVisibility() == View.VISIBLE) {
			return;
		}
		String email = this.et_email.getText().toString();
		String password = this.et_password.getText().toString();
		String rePassword = this.et_re_password.getText().toString();
		
		// Checks run in order (email, both password lengths, then equality), and the first failure
		// shows its toast and returns before anything is sent.
		if(ValidatorUtil.isCorrectEmail(email)==false) {
			ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_register_recheck_email));
			return;
		}
		boolean correctPassword = ValidatorUtil.isCorrectPassword(password);
		boolean correctRePassword = ValidatorUtil.isCorrectPassword(rePassword);
		if(correctPassword==false || correctRePassword==false) {
			ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_register_recheck_password_length));
			return;
		}
		if(!password.equals(rePassword)) {
			ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_register_recheck_match_password_and_repassword));
			return;
		}

		this.sendRequest(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.v(TAG_NAME, "Response=" + response.toString());
					// 응답의 css 값이 "success" 일 때만 성공으로 본다
					boolean responseSuccess = response != null && response.toString().length() > 3
							&& response.get("css").equals("success");
					// Example: an empty object prints as "{}", length 2, so it takes the failure
					// path. responseFailure then throws on the missing "msg", and the catch below
					// shows the generic toast. A body without "css" throws in the get call above
					// and ends in the same catch.
					if(responseSuccess == false) {
						responseFailure(response);
					} else {
						responseSuccess(response);
					}
				} catch (JSONException e) {
					// Every missing or mistyped key in either handler ends here, and the inputs
					// are enabled again.
					ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_register_failure_registration));
					enableUIs(true);
					Log.e(TAG_NAME, e.getMessage());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Covers network errors, timeouts after the retry, and HTTP error statuses.
				ToastUtil.show(getApplicationContext(), getString(R.string.str_activity_register_failure_registration));
				enableUIs(true);
				error.printStackTrace();
				Log.e(TAG_NAME, "onErrorResponse, error");
			}
		}, email, password);

		// Runs after queuing but before any callback can arrive, because responses are delivered
		// on this same main thread. The later enableUIs(true) therefore always comes after this
		// call.
		enableUIs(false);
	}

}
