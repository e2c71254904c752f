package rct.app.attend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import rct.app.attend.R;

/**
 * Lists accounts from a JSONArray of objects, showing the local name, account text and a status
 * mark on the row whose uid equals inUse.
 */
public class UserAccountsAdapter extends BaseAdapter {

	private Context context;
	private int inUse;
	private LayoutInflater inflater;
	private JSONArray list;

	public UserAccountsAdapter(Context context, JSONArray list, int inUse) {

		this.context = context;
		this.inUse = inUse;
		this.list = list;

		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return this.list.length();
	}

	@Override
	public Object getItem(int position) {
		return this.list.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// Each item is looked up by position; its "uid" is the row id, 0 when the key is missing
		// or the item is not a JSON object.
		JSONObject accountData = this.list.optJSONObject(position);
		return accountData == null ? 0 : accountData.optInt("uid");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.user_cell_attend, parent,
					false);

		JSONObject accountData = this.list.optJSONObject(position);

		// Rows with no object at this position keep the texts of the recycled view and get no
		// status mark; an account without a local name shows an empty name.
		if (accountData != null) {
			JSONObject localName = accountData.optJSONObject("local_name");
			((TextView) convertView.findViewById(R.id.txt_user_name))
					.setText(localName == null ? "" : localName.optString(
							"zh_hant"));
			((TextView) convertView.findViewById(R.id.txt_user_account))
					.setText(accountData.optString("account"));
		}

		// Mark the account currently in use
		if (accountData != null && this.inUse == accountData.optInt("uid")) {
			((ImageView) convertView.findViewById(R.id.img_status))
					.setVisibility(android.view.View.VISIBLE);
		} else {
			((ImageView) convertView.findViewById(R.id.img_status))
					.setVisibility(android.view.View.GONE);
		}

		return convertView;
	}

	public void setAccounts(JSONArray list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	/**
	 * Redraws every row so the status mark moves to the new uid.
	 */
	public void setInUse(int uid) {
		this.inUse = uid;
		this.notifyDataSetChanged();
	}

	public boolean isSameAccount(int uid) {
		return this.inUse == uid;
	}
}
