/*
 * Horizontal scrolling strip of tabs bound to a ViewPager. notifyDataSetChanged builds one TabView
 * per adapter page, and selection flows both ways: tab clicks set the pager's item, while the
 * pager's page callbacks update the selected tab, its icons and the scroll position. When the
 * adapter is an IconPagerAdapter, each tab swaps between its selected and unselected icon
 * resources and also takes a text color selector and a background from the adapter. Page changes
 * are passed on to an optional ViewPager listener and to the OnTabReselectedListener. They are
 * also broadcast through Singleton.dispatchEvent, so OnCustomTabChangeListener receivers
 * registered with Singleton.addListener see them.
 */
package dli.ui.tab;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dli.app.EventListener;
import dli.app.tool.BadgeView;
import dli.mepub.controller.R;
import dli.model.singleton.Singleton;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {
	public static String EVENT = "dli.app.tab.TabPageIndicator.EVENT";

	/**
	 * Event type sent as "eventType" in the broadcast; OnCustomTabChangeListener handles only this
	 * value.
	 */
	private static final int EVENT_PAGE_SELECT = 0;

	/**
	 * Title text used when no title is provided by the adapter.
	 */
	private static final CharSequence EMPTY_TITLE = "";

	/**
	 * Interface for a callback when the selected tab has been reselected.
	 */
	public interface OnTabReselectedListener {
		/**
		 * Callback when the selected tab has been reselected.
		 * 
		 * @param position Position of the reselected tab.
		 */
		void onTabReselected(int position);

		/**
		 * Called from onPageSelected after each page change the pager reports.
		 */
		void onTabSelected(int position);
	}

	/**
	 * Holder for one tab. The visible tab is the inflated rootView, not the TabView itself, so the
	 * setters reach its children through rootView, and addTab adds rootView to the strip.
	 */
	private class TabView extends RelativeLayout {
		private int mIndex;
		/**
		 * A value of 0 for size and -1 for style mean unset. setText applies them only when set,
		 * so setTextSize and setTextTypeFace must be called before setText.
		 */
		private Integer textSize = 0;
		private Integer typeFace = -1;
		private Context context;
		private View rootView;
		private BadgeView badgeView;

		public TabView(Context context) {
			super(context, null, R.attr.vpiTabPageIndicatorStyle);
			this.context = context;
			// Only this constructor inflates rootView, and addTab uses only this constructor.
			rootView = LayoutInflater.from(context).inflate(R.layout.msg_tabs, null);
		}

		public TabView(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.context = context;
		}

		public TabView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			this.context = context;
		}

		public void setTextSize(Integer textSize) {
			this.textSize = textSize;
		}

		public void setTextTypeFace(Integer typeFace) {
			this.typeFace = typeFace;
		}

		public void setText(CharSequence text) {
			TextView tabText = (TextView) rootView.findViewById(R.id.tabText);
			tabText.setText(text);
			if (textSize != 0)
				tabText.setTextSize(textSize);
			// Passing null as the family applies the style to the default typeface.
			if (typeFace > -1)
				tabText.setTypeface(null, typeFace);
		}

		public void setTextSelector(int resid) {
			TextView tabText = (TextView) rootView.findViewById(R.id.tabText);
			// The resource must be a color state list XML. Parse failures are only printed and
			// leave the text color unchanged, and the parser is closed either way.
			XmlResourceParser xrp = getResources().getXml(resid);
			try {
				ColorStateList csl = ColorStateList.createFromXml(getResources(), xrp);
				tabText.setTextColor(csl);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				xrp.close();
			}
		}

		@SuppressWarnings("deprecation")
		@TargetApi(16)
		public void setTabIndicator(int resid) {
			// setBackground exists from API 16 on; older devices use the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < 16)
				rootView.setBackgroundDrawable(context.getResources().getDrawable(resid));
			else
				rootView.setBackground(context.getResources().getDrawable(resid));
		}

		public void setImg(int resId) {
			ImageView tabImg = (ImageView) rootView.findViewById(R.id.tabImage);
			tabImg.setImageResource(resId);
		}

		public void setImgVis(int vis) {
			ImageView tabImg = (ImageView) rootView.findViewById(R.id.tabImage);
			tabImg.setVisibility(vis);
		}

		public View getRootView() {
			return rootView;
		}

		/**
		 * The badge anchors to the image when it is visible, otherwise to the text. Each call
		 * creates a new BadgeView.
		 */
		public BadgeView getBadgeView() {
			if (rootView.findViewById(R.id.tabImage).getVisibility() == View.VISIBLE) {
				badgeView = new BadgeView(context, rootView.findViewById(R.id.tabImage));
			} else {
				badgeView = new BadgeView(context, rootView.findViewById(R.id.tabText));
			}
			return badgeView;
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Re-measure if we went beyond our maximum size.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// mMaxTabWidth is set by the outer onMeasure, and -1 turns the cap off. A tab wider
			// than the cap is measured again at exactly the cap width.
			if (mMaxTabWidth > 0 && getMeasuredWidth() > mMaxTabWidth) {
				super.onMeasure(MeasureSpec.makeMeasureSpec(mMaxTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		}

		public int getIndex() {
			return mIndex;
		}
	}

	/**
	 * Handles clicks on a tab's rootView, whose id is its page index as set in addTab.
	 */
	private final OnClickListener mTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int oldSele = mViewPager.getCurrentItem();
			int newSele = view.getId();

			mViewPager.setCurrentItem(newSele);

			// A reselect is detected only by comparing against the pager's item as it was before
			// setCurrentItem.
			if (oldSele == newSele && mTabReselectedListener != null) {
				mTabReselectedListener.onTabReselected(newSele);
			}
			// Refreshes every tab icon: the clicked index gets its selected icon and the others
			// their unselected one. A resource id of 0 leaves that tab's image untouched.
			PagerAdapter ap = mViewPager.getAdapter();
			IconPagerAdapter iconAdapter = (ap instanceof IconPagerAdapter) ? (IconPagerAdapter) ap : null;
			int count = ap.getCount();
			for (int i = 0; i < count; i++) {
				int iconId = 0;
				if (iconAdapter != null) {
					if (i == view.getId())
						iconId = iconAdapter.getIconSelectResId(i);
					else
						iconId = iconAdapter.getIconUnSelectResId(i);
				}
				if (iconId != 0)
					((TabView) tabList.get(i)).setImg(iconId);
			}
		}
	};

	private final IcsLinearLayout mTabLayout;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	private OnTabReselectedListener mTabReselectedListener;
	public boolean SHOW_DIVIDER = true;
	private Integer textSize = 0;
	private Integer typeface = -1;

	/**
	 * Cap on a tab's width, recomputed in each onMeasure; it is -1 when there is no cap.
	 */
	private int mMaxTabWidth;
	private int mSelectedTabIndex;
	/**
	 * Pending scroll-to-tab Runnable, kept so it can be cancelled or posted again after the view
	 * is reattached.
	 */
	private Runnable mTabSelector;
	/**
	 * tabList and badgeViews are rebuilt in notifyDataSetChanged and filled in page order, so
	 * index i holds the tab and the badge of page i.
	 */
	private ArrayList<View> tabList;
	private ArrayList<BadgeView> badgeViews;
	private int customLayout = 0;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public void isShowDivider(Boolean isShow) {
		SHOW_DIVIDER = isShow;
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);

		mTabLayout = new IcsLinearLayout(context, R.attr.vpiTabPageIndicatorStyle, this);
		addView(mTabLayout, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnTabReselectedListener(OnTabReselectedListener listener) {
		mTabReselectedListener = listener;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
		// With an exact width the content is stretched to fill the viewport, so the weighted tabs
		// share the full width.
		setFillViewport(lockedExpanded);

		final int childCount = mTabLayout.getChildCount();
		// Example: an exact width of 1000 px gives a cap of 400 with three or more tabs and 500
		// with two. One tab, or an unspecified width, gives -1.
		if (childCount > 1 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
			if (childCount > 2) {
				mMaxTabWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.4f);
			} else {
				mMaxTabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
			}
		} else {
			mMaxTabWidth = -1;
		}

		final int oldWidth = getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int newWidth = getMeasuredWidth();

		// When the width changed under an exact spec, selecting the current tab again scrolls it
		// back to the centre.
		if (lockedExpanded && oldWidth != newWidth) {
			// Recenter the tab display if we're at a new (scrollable) size.
			setCurrentItem(mSelectedTabIndex);
		}
	}

	private void animateToTab(final int position) {
		final View tabView = mTabLayout.getChildAt(position);
		// Only the latest request survives; an earlier pending scroll is cancelled.
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
		// Posted rather than run now, so tab positions come from a finished layout. Example: tab
		// left 600, tab width 200 and strip width 1000 give a scroll of 600 - (1000 - 200) / 2 =
		// 200, which centres the tab.
		mTabSelector = new Runnable() {
			@Override
			public void run() {
				final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
				smoothScrollTo(scrollPos, 0);
				mTabSelector = null;
			}
		};
		post(mTabSelector);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mTabSelector != null) {
			// Re-post the selector we saved
			post(mTabSelector);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels the pending scroll while detached. mTabSelector stays set, so onAttachedToWindow
		// posts it again.
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public void setTextStyle(int style) {
		typeface = style;
	}

	/**
	 * Builds one tab and appends it. The index becomes the rootView id, which mTabClickListener
	 * reads as the page to select. An icon id of 0, or a selector or indicator id below 1, means
	 * none.
	 */
	private void addTab(int index, CharSequence text, int iconResId, int textSelector, int tabIndicator) {
		TabView tabView = new TabView(getContext());
		tabView.mIndex = index;
		tabView.getRootView().setId(index);
		tabView.setFocusable(true);
		tabView.setClickable(true);
		tabView.getRootView().setOnClickListener(mTabClickListener);
		// The global text size and style must be passed on before setText, which applies them.
		if (textSize != 0)
			tabView.setTextSize(textSize);
		if (typeface > -1)
			tabView.setTextTypeFace(typeface);

		tabView.setText(text);
		if (iconResId != 0) {
			tabView.setImg(iconResId);
			tabView.setImgVis(View.VISIBLE);
		} else
			tabView.setImgVis(View.GONE);

		if (textSelector > 0)
			tabView.setTextSelector(textSelector);
		if (tabIndicator > 0)
			tabView.setTabIndicator(tabIndicator);

		tabList.add(tabView);
		// The badge is created here, anchored to the image when an icon is shown and otherwise to
		// the text, so setImgVis must come first.
		badgeViews.add(tabView.getBadgeView());
		// Width 0 with weight 1 gives every tab an equal share of the strip's width.
		mTabLayout.addView(tabView.getRootView(), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
		PagerAdapter ap = mViewPager.getAdapter();
		IconPagerAdapter iconAdapter = (ap instanceof IconPagerAdapter) ? (IconPagerAdapter) ap : null;
		int count = ap.getCount();
		// Same icon refresh as in the click listener, keyed on position.
		for (int i = 0; i < count; i++) {
			int iconId = 0;
			if (iconAdapter != null) {
				if (i == position)
					iconId = iconAdapter.getIconSelectResId(i);
				else
					iconId = iconAdapter.getIconUnSelectResId(i);
			}
			if (iconId != 0)
				((TabView) tabList.get(i)).setImg(iconId);
		}
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
		if (mTabReselectedListener != null)
			mTabReselectedListener.onTabSelected(position);

		// Broadcasts the page under "pos". It goes out only once Singleton holds a context;
		// otherwise it is just logged.
		Bundle data = new Bundle();
		data.putInt("pos", position);
		Singleton.dispatchEvent(EVENT, EVENT_PAGE_SELECT, data);
	}

	@Override
	public void setViewPager(ViewPager view) {
		 Log.e("setViewPager",view.getId()+"");
		// Binding the same pager again does nothing. Switching pagers first removes the old
		// pager's page listener.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.setOnPageChangeListener(null);
		}
		final PagerAdapter adapter = view.getAdapter();
		// Throws before mViewPager is replaced.
		if (adapter == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Drops all tabs and builds new ones from the adapter. It reads mViewPager, so it needs a
		// bound pager.
		mTabLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		IconPagerAdapter iconAdapter = (adapter instanceof IconPagerAdapter) ? (IconPagerAdapter) adapter : null;
		final int count = adapter.getCount();
		tabList = new ArrayList<View>();
		badgeViews = new ArrayList<BadgeView>();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			if (title == null) {
				title = EMPTY_TITLE;
			}
			int iconId = 0;
			int textSel = 0;
			int tabIndi = 0;
			if (iconAdapter != null) {
				// Initial icons mark page 0 as selected, whatever mSelectedTabIndex holds; they
				// change on the next page selection or tab click.
				if (i == 0)
					iconId = iconAdapter.getIconSelectResId(i);
				else
					iconId = iconAdapter.getIconUnSelectResId(i);
				textSel = iconAdapter.getTextSelect();
				tabIndi = iconAdapter.getTabIndicator();
			}
			addTab(i, title, iconId, textSel, tabIndi);

		}
		// Keeps the saved selection within the new page count; for example, index 5 with 3 pages
		// becomes 2.
		if (mSelectedTabIndex >= count) {
			mSelectedTabIndex = count - 1;
		}
		setCurrentItem(mSelectedTabIndex);
		requestLayout();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		// The tabs are rebuilt for the new pager before the starting page is applied.
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mSelectedTabIndex = item;
		mViewPager.setCurrentItem(item);

		// Marks only the matching child as selected, so state-list backgrounds and text selectors
		// switch, and scrolls that tab into view; tab i is taken to be page i.
		final int tabCount = mTabLayout.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			final View child = mTabLayout.getChildAt(i);
			final boolean isSelected = (i == item);
			child.setSelected(isSelected);
			if (isSelected) {
				animateToTab(item);
			}
		}
	}

	public ArrayList<BadgeView> getBadgeViews() {
		return badgeViews;
	}

	public LinearLayout getTabLayout() {
		return mTabLayout;
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Receiver for this indicator's broadcasts. Register it with Singleton.addListener, which
	 * filters on getListen, and override onPageSelected to get the page index.
	 */
	public static class OnCustomTabChangeListener extends EventListener {
		public void onPageSelected(int pos) {

		}

		@Override
		protected void onEvent(int type, Bundle data) {
			switch (type) {
			case EVENT_PAGE_SELECT:
				// Reads the "pos" value set by onPageSelected; other event types are ignored.
				onPageSelected(data.getInt("pos"));
				break;
			default:
			}
		}

		@Override
		public String getListen() {
			return EVENT;
		}
	}

}
