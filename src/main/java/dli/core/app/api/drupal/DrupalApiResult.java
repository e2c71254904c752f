/*
 * Holds the outcome of one API call, built either from the server's JSON reply or from a failure
 * flag, error data and message. The JSON constructor lifts out the success flag, paging, status
 * lines, access token and extra object, while typed getters read the "result" field and fall back
 * to fixed values. parse() is a separate path that posts a prepared entity with a new HTTP client
 * and maps errors to fixed text instead of resource strings.
 */
package dli.core.app.api.drupal;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import dli.core.app.api.Cipher;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrupalApiResult {
	private JSONObject result;
	private boolean success;
	private String messages;
	private int pageSize;
	private int pageNo;
	private int pageMax;
	private int count;
	private boolean pageMore;
	private String access_token;
	private JSONObject extra;
	private Object data;

	public static DrupalApiResult parse(DrupalService service, String path, HttpEntity entity) {
		Object data = null;
		String msg = "";
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(path);
			post.setEntity(entity);
			HttpResponse rp = HttpInstrumentation.execute(client, post);
			int httpStatus = rp.getStatusLine().getStatusCode();
			if (httpStatus == 200) {
				String str = EntityUtils.toString(rp.getEntity());
				try {
					JSONObject jobj = JSONObjectInstrumentation.init(str);
					if (jobj.has("encrypt")) {
						jobj.put("result", Cipher.decrypt(jobj.getString("result"), service.getClient().getKey()));
					}
					return new DrupalApiResult(jobj);
				} catch (JSONException je){
					je.printStackTrace();
					msg = je.getMessage();
					data = str;
				}
			} else {
				data = "HTTP ERROR";
				switch (httpStatus) {
				case 403:
					msg = "拒絕存取";
					break;
				case 404:
				case 500:
					msg = "連線失敗 [" + httpStatus + "]";
					break;
				case 503:
					msg = EntityUtils.toString(rp.getEntity());
					break;
				default:
					msg = rp.getStatusLine().toString();
					break;
				}
			}
		} catch (Exception e) {
			// Here msg stays empty and the exception itself becomes the data, so getString() later
			// returns its text.
			e.printStackTrace();
			data = e;
		}
		return new DrupalApiResult(false, data, msg);
	}

	public DrupalApiResult(boolean success, Object data, String messages) {
		this.success = success;
		this.data = data;
		this.messages = messages;
	}

	public DrupalApiResult(JSONObject result) throws JSONException {
		// A reply without "success" throws JSONException out of the constructor.
		this.success = result.getBoolean("success");
		this.result = result;

		// Without a "pager" object, or with keys missing inside it, the paging fields stay 0 and
		// pageMore stays false.
		JSONObject pager = result.optJSONObject("pager");
		if (pager != null) {
			pageSize = pager.optInt("pageSize");
			pageNo = pager.optInt("pageNo");
			pageMax = pager.optInt("pageMax");
			count = pager.optInt("count");
			pageMore = pager.optBoolean("pageMore");
		}

		// status messages
		messages = "";
		if (result.has("status")) {
			messages += "[通知] " + result.getString("status") + "\n";
		}
		if (result.has("warning")) {
			messages += "[警告] " + result.getString("warning") + "\n";
		}
		if (result.has("error")) {
			messages += "[錯誤] " + result.getString("error");
		}
		
		// A JSON-built result always has a non-null token, empty when the reply has none; the
		// failure constructor leaves it null.
		access_token = "";
		if(result.has("access_token")){
			access_token += result.getString("access_token");
		}
		if(result.has("extra")){
			extra = result.optJSONObject("extra");
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageMax() {
		return pageMax;
	}

	public int getCount() {
		return count;
	}

	public boolean isPageMore() {
		return pageMore;
	}

	public String getMessages() {
		return messages;
	}
	
	public String getAccessToken(){
		return access_token;
	}

	public Object getData() {
		return data;
	}
	
	public JSONObject getExtra(){
		return extra;
	}

	/**
	 * Both need a JSON-built result, since result is null otherwise, and throw when "result" is
	 * missing or of another type.
	 */
	public JSONObject getJsonObject() throws JSONException {
		return result.getJSONObject("result");
	}

	public JSONArray getJsonArray() throws JSONException {
		return result.getJSONArray("result");
	}

	/**
	 * With a JSON reply this is the "result" value as text, or null if the key is missing;
	 * otherwise it is the error data's text, such as "HTTP ERROR".
	 */
	public String getString() {
		String r = null;
		if (result != null) {
			try {
				r = result.getString("result");
			} catch (JSONException e) {
			}
		} else if (data != null) {
			r = data.toString();
		}
		return r;
	}

	/**
	 * Gives -1 when there is no JSON reply or "result" is missing or not numeric, as getDouble and
	 * getLong do below; getBoolean gives false.
	 */
	public int getInt() {
		if (result != null) {
			try {
				return result.getInt("result");
			} catch (JSONException e) {
			}
		}
		return -1;
	}

	public double getDouble() {
		if (result != null) {
			try {
				return result.getDouble("result");
			} catch (JSONException e) {
			}
		}
		return -1;
	}

	public boolean getBoolean() {
		if (result != null) {
			try {
				return result.getBoolean("result");
			} catch (JSONException e) {
			}
		}
		return false;
	}

	public long getLong() {
		if (result != null) {
			try {
				return result.getLong("result");
			} catch (JSONException e) {
			}
		}
		return -1;
	}
}
