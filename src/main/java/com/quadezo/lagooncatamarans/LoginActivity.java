/*
 * Signs the user in by posting a username and password form, and skips itself when a session is
 * already stored. LoginAsync clears the session, posts the credentials on a background thread
 * through HttpClient, and judges success from the response cookies. On success it stores the
 * username and opens MainActivity. Otherwise it clears the session again and shows the server's
 * reason or a generic message, while the progress bar and the disabled button cover the request.
 */
package com.quadezo.lagooncatamarans;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText etUsername;
	private EditText etPassword;
	private Button btnLogin;
	private ProgressBar pb;
	private LoginAsync executor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		// A stored session is taken as valid without any server check, and in that case the login
		// form is never set up.
		if (AppPreference.get(this).getSession() != null) {
			gotoMainScreen();
			finish();
		} else {
			etUsername = findViewById(R.id.et_username);
			etPassword = findViewById(R.id.et_password);
			btnLogin = findViewById(R.id.btn_login);
			btnLogin.setOnClickListener(this);
			pb = findViewById(R.id.pb);
		}
	}

	private void gotoMainScreen() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_login) {
			String username = etUsername.getText().toString();
			String password = etPassword.getText().toString();
			if (validate(username, password)) {
				login(username, password);
			}

		}
	}

	/**
	 * Checks both fields before returning, so each empty field shows its own error; the form is
	 * sent only when both are non-empty.
	 */
	private boolean validate(String username, String password) {
		boolean pass = true;
		if (TextUtils.isEmpty(username)) {
			etUsername.setError(getString(R.string.enter_username));
			pass = false;
		}
		if (TextUtils.isEmpty(password)) {
			etPassword.setError(getString(R.string.enter_password));
			pass = false;
		}
		return pass;
	}

	/**
	 * execute runs doInBackground off the UI thread, so the keyboard is hidden at once without
	 * waiting for the reply.
	 */
	private void login(String username, String password) {
		executor = new LoginAsync();
		executor.execute(new String[] { username, password });
		hideKeyBoard();
	}

	private void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
	}

	class LoginAsync extends AsyncTask<String, Void, Boolean> {

		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
		 * UI thread.
		 */
		private String username;
		/**
		 * Stays null unless a 200 reply carries a "response" object that parses.
		 */
		private ResponseDTO responsedto;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb.setVisibility(View.VISIBLE);
			btnLogin.setEnabled(false);
			// Clearing the session first means HttpClient sends no Cookie header with the login.
			// Any PHPSESSID in this response then becomes the stored session, until a failed login
			// clears it again.
			AppPreference.get(LoginActivity.this).setSession(null);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			username = params[0];
			List<BasicNameValuePair> fields = new ArrayList<BasicNameValuePair>();
			fields.add(new BasicNameValuePair("username", params[0]));
			fields.add(new BasicNameValuePair("password", params[1]));
			try {
				UrlEncodedFormEntity form = new UrlEncodedFormEntity(fields);
				HttpClient client = HttpClient.get(LoginActivity.this);
				HttpResponse res = client.post(AppUtils.LOGIN_URL, form);
				// Any status other than 200 skips parsing and yields false.
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String response = EntityUtils.toString(res.getEntity());
					Log.e(getClass().getName(), "Res: " + response);
					// A body that fails to parse only loses the reason message; success is still
					// judged from the cookies.
					try {
						JSONObject json = new JSONObject(response);
						responsedto = new Gson().fromJson(json.getJSONObject(
								"response").toString(), ResponseDTO.class);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return isLogin(res);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		// the login counts as successful when the server sets this cookie
		private boolean isLogin(HttpResponse res) {

			// Parses the same response's headers again; only the presence of the named cookie
			// matters, not its value.
			HashMap<String, String> cookies = HttpClient.get(LoginActivity.this)
					.findCookiesFromResponse(res);
			return cookies.get("SMFCookie500") != null;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			btnLogin.setEnabled(true);
			pb.setVisibility(View.GONE);
			// On success the activity finishes, so Back does not return to the login form.
			if (result) {
				AppPreference.get(LoginActivity.this).setUsername(username);
				gotoMainScreen();
				finish();
			} else {
				// Clearing here drops any PHPSESSID the failed response may have set, so the next
				// launch shows the login form again.
				AppPreference.get(LoginActivity.this).setSession(null);
				if (responsedto != null) {
					Toast.makeText(getApplicationContext(),
							"" + responsedto.getReason(), Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(LoginActivity.this, "Login failed",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
