/*
 * Sends one API command as a form-encoded POST to the service host under "api/" plus the command's
 * action, and turns the reply into a DrupalApiResult. send() gathers the client name, language,
 * optional paging, the parameters in the command's encryption mode and an optional access token,
 * runs the request through the service's HTTP client, and maps each failure to an unsuccessful
 * result carrying a message. The request and the message are fields so cancel() can abort a
 * running send() from another thread.
 */
package dli.core.app.api.drupal;

import android.util.Log;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import dli.core.app.api.Cipher;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tw.norradex.R;

public class DrupalApi {
	private DrupalService service;
	private String path;
	private DrupalApiCmd command;
	private HttpPost post;
	private String msg;
	public DrupalApi(DrupalService service, DrupalApiCmd command) {
		this.service = service;
		this.command = command;
		msg = "";
		path = service.getHost() + "api/" + this.command.getAction();
	}

	public DrupalApiResult send() {
		DrupalApiResult result = null;
		Object errorData = null;
		try {
			errorData = "";

			post = new HttpPost(path);
			List<NameValuePair> args = new ArrayList<NameValuePair>();
			args.add(new BasicNameValuePair("client", service.getClient().getName()));
			args.add(new BasicNameValuePair("lang", service.getLang()));
			// pagination
			if (command.getPageSize() > 0) {
				args.add(new BasicNameValuePair("pageSize", Integer.toString(command.getPageSize())));
				args.add(new BasicNameValuePair("pageNo", Integer.toString(command.getPageNo())));
			}
			// params
			JSONObject param = command.getParams();
			// Mode 1 sends the parameters as plain JSON beside a token that encrypts the client
			// pass and current time; mode 2 encrypts pass, time and parameters together as one
			// pack; any other value sends plain parameters and no pass.
			switch (command.getEncrypt()) {
			case 1: // plain params, encrypted token
				if (param != null) {
					args.add(new BasicNameValuePair("param", JSONObjectInstrumentation.toString(param)));
				}
				HashMap<String, Object> token = new HashMap<String, Object>();
				token.put("pass", service.getClient().getPass());
				token.put("timestamp", System.currentTimeMillis());
				args.add(new BasicNameValuePair("token", Cipher.encrypt(token, service.getClient().getKey())));
				break;
			case 2: // params and token encrypted together
				HashMap<String, Object> pack = new HashMap<String, Object>();
				pack.put("pass", service.getClient().getPass());
				pack.put("timestamp", System.currentTimeMillis());
				pack.put("param", param);
				args.add(new BasicNameValuePair("pack", Cipher.encrypt(pack, service.getClient().getKey())));
				break;
			default: // none encryption
				if (param != null) {
					args.add(new BasicNameValuePair("param", JSONObjectInstrumentation.toString(param)));
				}
				break;
			}
			if(service.getAccessToken() != null){
				args.add(new BasicNameValuePair("access_token", service.getAccessToken()));
			}

			post.setEntity(new UrlEncodedFormEntity(args, "UTF-8"));

			DefaultHttpClient httpClient = service.getHttpClient();
			HttpResponse rp = HttpInstrumentation.execute(httpClient, post);
			int httpStatus  = rp.getStatusLine().getStatusCode();
			if (httpStatus == 200) {
				String str = EntityUtils.toString(rp.getEntity());
				try {
					JSONObject jobj = JSONObjectInstrumentation.init(str);
					// A reply flagged with "encrypt" carries "result" as ciphertext, which is
					// replaced in place by the decrypted value before the result object reads it.
					if (jobj.has("encrypt")) {
						jobj.put("result", Cipher.decrypt(jobj.getString("result"), service.getClient().getKey()));
					}
					if(jobj.has("extra")){
						JSONObject j = jobj.getJSONObject("extra");
						Log.e("extra", JSONObjectInstrumentation.toString(j));
						jobj.put("extra", jobj.getJSONObject("extra"));
					}
					// The constructor reads "success" with getBoolean, so a reply without it
					// throws JSONException here and lands in the catch below, keeping the raw body
					// as error data.
					result = new DrupalApiResult(jobj);
				} catch (JSONException je){
					je.printStackTrace();
					msg = je.getMessage();
					errorData = str;
				}
			} else {
				String str = EntityUtils.toString(rp.getEntity());
				errorData = "HTTP ERROR";
				// 403 and 404/500 use localized strings, the latter filled with the code; 503
				// shows the server's body text; any other status shows the status line, such as
				// "HTTP/1.1 502 Bad Gateway".
				switch (httpStatus) {
				case 403:
					msg = service.getContext().getString(R.string.err_http_403);
					break;
				case 404:
				case 500:
					msg = service.getContext().getString(R.string.err_http_error, httpStatus);
					break;
				case 503:
					msg = str;
					break;
				default:
					msg = rp.getStatusLine().toString();
					break;
				}
			}
		} catch (UnknownHostException e) {
			msg = service.getContext().getString(R.string.err_host_unavailable);
			errorData = e;
		} catch (Exception e) {
			// An aborted request also ends up here, so the aborted flag picks the cancel message
			// over the generic connection error; post is null if the failure came before it was
			// built.
			msg = service.getContext().getString(post != null && post.isAborted() ? R.string.abort : R.string.err_connect_error);
			errorData = e;
		}
		// Every failure path leaves result null and has already set msg.
		if (result == null) {
			result = new DrupalApiResult(false, errorData, msg);
		}
		return result;
	}

	/**
	 * May be called from another thread while send() blocks; the abort makes execute throw, and
	 * the later catch keeps the abort message.
	 */
	public void cancel() {
		if (post != null) {
			post.abort();
			msg = service.getContext().getString(R.string.abort);
		}
	}
}
