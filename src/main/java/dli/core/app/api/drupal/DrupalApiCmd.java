package dli.core.app.api.drupal;

import org.json.JSONObject;

/**
 * What DrupalApi sends: the action after "api/", the page (sent when pageSize > 0), the params and
 * the encryption mode (0 none, 1 token, 2 pack).
 */
public interface DrupalApiCmd {
	String getAction();

	/**
	 * At 0 or less no page is sent, and pageNo is not used.
	 */
	int getPageSize();

	int getPageNo();

	JSONObject getParams();

	int getEncrypt();
}
