package dli.model;

import android.content.Context;
import android.content.SharedPreferences;

import dli.model.operationdata.IOperationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The accounts saved on this device, kept in SharedPreferences: "accounts" is a JSON array of
 * objects with account, pass, uid and local_name, and "in_use" the index of the one in use.
 */
public class AccountsData {

	public static final String PREFS = "accounts";

	private final SharedPreferences prefs;

	public AccountsData (Context context)
	{
		// Private mode: only this app reads the saved accounts.
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Null when no account is saved or the index in use points at none.
	 */
	public JSONObject getInUseDataByIndex ()
	{
		try {
			JSONArray accounts = new JSONArray(prefs.getString("accounts", "[]"));
			// optJSONObject gives null for an index out of range, including the -1 used when
			// "in_use" is unset, and for an element that is not an object.
			return accounts.optJSONObject(prefs.getInt("in_use", -1));
		} catch (JSONException e) {
			// Stored text that is not a JSON array counts as no account.
			return null;
		}
	}

	public static AccountsData getData (IOperationData op)
	{
		// Null when op does not carry accounts.
		return ((op != null && op instanceof IAccountsOperationData) ? ((IAccountsOperationData)op).getAccountsData() : null);
	}

	public static interface IAccountsOperationData
	{
		AccountsData getAccountsData ();
	}
}
