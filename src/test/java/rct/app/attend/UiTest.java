/*
 * Robolectric tests of three UI pieces. The first is the custom action bar: switching between its
 * two titles, building menus, where its icons sit after layout, and finishing with slide
 * animations on back. The second is the tab page indicator: selecting from either side, the
 * selected and unselected icons, broadcast positions, keeping the selection when pages shrink, the
 * tab width cap and the divider switch. The third is the account list adapter: marking the account
 * in use by uid and drawing rows that are incomplete.
 */
package rct.app.attend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dli.app.tool.CustomActionBar;
import dli.ui.tab.IconPagerAdapter;
import dli.ui.tab.TabPageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import rct.app.attend.adapter.UserAccountsAdapter;

public class UiTest extends AppTestCase {

	/**
	 * Pager adapter whose page count tests change directly, then notify both adapter and
	 * indicator. Selected tabs show status_mark and unselected ones show back, so icons() can read
	 * the selection from drawables alone.
	 */
	private static class IconAdapter extends PagerAdapter implements IconPagerAdapter {
		int count = 3;

		public int getCount() { return count; }
		public boolean isViewFromObject(View view, Object object) { return view == object; }
		public CharSequence getPageTitle(int position) { return "Tab " + position; }
		public int getIconSelectResId(int index) { return R.drawable.status_mark; }
		public int getIconUnSelectResId(int index) { return R.drawable.back; }
		public int getTextSelect() { return 0; }
		public int getTabIndicator() { return 0; }

		/**
		 * Each page is a bare View added to the container and returned as its own key, which is
		 * why isViewFromObject compares by identity.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			View page = new View(container.getContext());
			container.addView(page);
			return page;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Reads, through the Robolectric shadow, the resource id that the tab image's drawable was
	 * created from.
	 */
	private static int icon(View tab) {
		return shadowOf(((ImageView) tab.findViewById(R.id.tabImage)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Maps each tab to 1 when it shows the selected icon and to 0 otherwise, so "[0, 0, 1]" means
	 * only the third tab looks selected.
	 */
	private static List<Integer> icons(TabPageIndicator indicator) {
		List<Integer> icons = new ArrayList<Integer>();
		for (int i = 0; i < indicator.getTabLayout().getChildCount(); i++)
			icons.add(icon(indicator.getTabLayout().getChildAt(i)) == R.drawable.status_mark ? 1 : 0);
		return icons;
	}

	@Test
	public void actionBarShowsItsPartsAndBackFinishesTheActivity() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomActionBar bar = new CustomActionBar(activity, activity);
		activity.setContentView(bar.getView());
		TextView title = (TextView) bar.getView().findViewById(R.id.title);
		TextView webTitle = (TextView) bar.getView().findViewById(R.id.webTitle);
		// The two titles are exclusive: setWebTitle hides the normal title, and setTitle shows it
		// again and hides the web title.
		bar.setWebTitle("A web page");
		assertEquals(View.GONE, title.getVisibility());
		assertEquals("A web page", webTitle.getText().toString());
		bar.setTitle(R.string.app_name);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals(View.GONE, webTitle.getVisibility());
		assertEquals("Attend", title.getText().toString());
		bar.setStr(R.string.back);
		assertEquals(View.VISIBLE, bar.getStr().getVisibility());
		bar.setMenus(new int[] { R.drawable.back, R.drawable.status_mark }, new int[] { R.string.back, R.string.app_name });
		assertEquals(2, ((LinearLayout) bar.getView().findViewById(R.id.iconGroup)).getChildCount());
		// Menu entries are keyed by the resolved label text, here "Back" and "Attend", not by
		// resource id.
		assertTrue(bar.getMenu().get(0).containsKey("Back"));
		assertTrue(bar.getMenu().get(1).containsKey("Attend"));
		// With no text on the right, the icons still sit at the bar's right end, clear of back.
		bar.hideStr();
		View root = bar.getView();
		// An exact 320 by 48 measure and layout gives real positions: the icon group must end at
		// 320 and start at or after the back layout's right edge.
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 48);
		View icons = root.findViewById(R.id.iconGroup);
		assertEquals(320, icons.getRight());
		assertTrue(icons.getLeft() >= bar.getBackLayout().getRight());

		// Clicking back finishes the activity and sets push_right_in and push_right_out as its
		// pending transition.
		bar.getBackLayout().performClick();
		assertTrue(activity.isFinishing());
		assertEquals(R.anim.push_right_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.push_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void tabStripSelectsOnClickAndPageChangeAndBroadcastsThePosition() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewPager pager = new ViewPager(activity);
		IconAdapter adapter = new IconAdapter();
		pager.setAdapter(adapter);
		TabPageIndicator indicator = new TabPageIndicator(activity);
		LinearLayout root = new LinearLayout(activity);
		root.addView(indicator);
		root.addView(pager);
		activity.setContentView(root);
		indicator.setViewPager(pager);
		final List<String> reselected = new ArrayList<String>();
		indicator.setOnTabReselectedListener(new TabPageIndicator.OnTabReselectedListener() {
			public void onTabReselected(int position) { reselected.add("again:" + position); }
			public void onTabSelected(int position) { reselected.add("selected:" + position); }
		});
		listen(new TabPageIndicator.OnCustomTabChangeListener() {
			public void onPageSelected(int pos) { events.add("tab:" + pos); }
		});
		// Three pages give three tabs and three badge views, and the first tab starts selected,
		// [1, 0, 0].
		assertEquals(3, indicator.getTabLayout().getChildCount());
		assertEquals(3, indicator.getBadgeViews().size());
		assertEquals("Tab 1", ((TextView) indicator.getTabLayout().getChildAt(1).findViewById(R.id.tabText)).getText().toString());
		assertEquals("[1, 0, 0]", icons(indicator).toString());

		// A tab click moves the pager to that page, selects the tab, swaps its icon and broadcasts
		// "tab:2" to the listener registered with listen.
		indicator.getTabLayout().getChildAt(2).performClick();
		await(1);
		assertEquals("tab:2", events.get(0));
		assertEquals(2, pager.getCurrentItem());
		assertTrue(indicator.getTabLayout().getChildAt(2).isSelected());
		assertEquals("[0, 0, 1]", icons(indicator).toString());
		// Clicking the already selected tab reports a reselect, so the list holds selected:2 from
		// the first click and again:2 from this one.
		indicator.getTabLayout().getChildAt(2).performClick();
		assertEquals("[selected:2, again:2]", reselected.toString());

		// Changing the page from the pager side also moves the indicator's selection and
		// broadcasts the new position.
		pager.setCurrentItem(1);
		await(2);
		assertEquals("tab:1", events.get(1));
		assertEquals("[0, 1, 0]", icons(indicator).toString());

		// Five pages with the last selected, then one fewer: the new last page takes the selection.
		adapter.count = 5;
		adapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
		assertEquals(5, indicator.getTabLayout().getChildCount());
		indicator.setCurrentItem(4);
		await(3);
		// Worked case: five pages with index 4 selected, then four pages. The pager falls back to
		// index 3, only tab 3 stays selected, and the fourth event (after tab:2, tab:1 and the
		// selection of 4) is tab:3.
		adapter.count = 4;
		adapter.notifyDataSetChanged();
		indicator.notifyDataSetChanged();
		await(4);
		assertEquals(3, pager.getCurrentItem());
		assertTrue(indicator.getTabLayout().getChildAt(3).isSelected());
		for (int i = 0; i < 3; i++)
			assertFalse(indicator.getTabLayout().getChildAt(i).isSelected());
		assertEquals("tab:3", events.get(3));
	}

	@Test
	public void tabStripCapsTabWidthAndShowsItsDividerWhileAsked() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewPager pager = new ViewPager(activity);
		IconAdapter adapter = new IconAdapter();
		pager.setAdapter(adapter);
		TabPageIndicator indicator = new TabPageIndicator(activity);
		indicator.setViewPager(pager);
		// The cap field is read through reflection so its computed value can be checked after each
		// measure.
		Field cap = TabPageIndicator.class.getDeclaredField("mMaxTabWidth");
		cap.setAccessible(true);
		int exactly1000 = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// With an exact width of 1000, three tabs give a cap of 400, and two tabs give 500.
		indicator.measure(exactly1000, unspecified);
		assertEquals(400, cap.getInt(indicator));
		assertEquals(LinearLayout.SHOW_DIVIDER_MIDDLE, indicator.getTabLayout().getShowDividers());
		assertTrue(indicator.getTabLayout().getDividerDrawable() != null);

		adapter.count = 2;
		indicator.notifyDataSetChanged();
		// Turning the divider off shows as SHOW_DIVIDER_NONE once the strip is measured again.
		indicator.isShowDivider(false);
		indicator.measure(exactly1000, unspecified);
		assertEquals(500, cap.getInt(indicator));
		assertEquals(LinearLayout.SHOW_DIVIDER_NONE, indicator.getTabLayout().getShowDividers());
		// An unspecified width gives the cap -1.
		indicator.measure(unspecified, unspecified);
		assertEquals(-1, cap.getInt(indicator));
	}

	@Test
	public void accountListMarksOnlyTheAccountInUse() throws Exception {
		JSONArray accounts = new JSONArray()
				.put(new JSONObject().put("uid", 1).put("account", "teacher").put("local_name", new JSONObject().put("zh_hant", "林老師")))
				.put(new JSONObject().put("uid", 2).put("account", "parent").put("local_name", new JSONObject().put("zh_hant", "陳媽媽")));
		// The last argument is a uid, not a position: 2 marks the row with uid 2, which is at
		// position 1, and getItemId returns that uid.
		UserAccountsAdapter adapter = new UserAccountsAdapter(app, accounts, 2);
		FrameLayout parent = new FrameLayout(app);
		View first = adapter.getView(0, null, parent);
		View second = adapter.getView(1, null, parent);
		assertEquals("林老師", ((TextView) first.findViewById(R.id.txt_user_name)).getText().toString());
		assertEquals("parent", ((TextView) second.findViewById(R.id.txt_user_account)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.img_status).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.img_status).getVisibility());
		assertEquals(2, adapter.getItemId(1));

		// setInUse(1) moves the mark to the row with uid 1, at position 0. The old views are
		// passed back as convertView, so recycled rows must update their status mark.
		adapter.setInUse(1);
		assertEquals(View.VISIBLE, adapter.getView(0, first, parent).findViewById(R.id.img_status).getVisibility());
		assertEquals(View.GONE, adapter.getView(1, second, parent).findViewById(R.id.img_status).getVisibility());

		// A row without a local name, and a row that is no account, still draw.
		adapter.setAccounts(new JSONArray().put(new JSONObject().put("uid", 1).put("account", "teacher")).put("broken"));
		// A missing local_name draws an empty name. The plain "broken" entry draws with no mark
		// and gets item id 0.
		assertEquals("", ((TextView) adapter.getView(0, first, parent).findViewById(R.id.txt_user_name)).getText().toString());
		assertEquals(View.GONE, adapter.getView(1, second, parent).findViewById(R.id.img_status).getVisibility());
		assertEquals(0, adapter.getItemId(1));
	}
}
