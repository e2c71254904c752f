package dli.ui.tab;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.LinearLayout;

/**
 * The tab strip: its divider comes from the style that the theme attribute names, and it is shown
 * while the indicator's SHOW_DIVIDER is true.
 */
class IcsLinearLayout extends LinearLayout {
	private static final int[] ATTRS = { android.R.attr.divider, android.R.attr.showDividers,
			android.R.attr.dividerPadding };

	private final TabPageIndicator indicator;
	private final int dividers;

	public IcsLinearLayout(Context context, int themeAttr, TabPageIndicator indicator) {
		super(context);
		this.indicator = indicator;
		// With a null AttributeSet, every value comes from the style that themeAttr names in the
		// current theme.
		TypedArray a = context.obtainStyledAttributes(null, ATTRS, themeAttr, 0);
		setDividerDrawable(a.getDrawable(0));
		// SHOW_DIVIDER_NONE is used when that style sets no showDividers.
		dividers = a.getInt(1, SHOW_DIVIDER_NONE);
		setDividerPadding(a.getDimensionPixelSize(2, 0));
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This is read on each measure, so a change to indicator.SHOW_DIVIDER takes effect on the
		// next layout pass.
		setShowDividers(indicator.SHOW_DIVIDER ? dividers : SHOW_DIVIDER_NONE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
