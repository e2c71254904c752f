package dli.ui.tab;

/**
 * A pager adapter that gives each tab its icons; 0 means none. getTextSelect is a colour-state
 * list resource for the tab text and getTabIndicator a background drawable, each 0 for none.
 */
public interface IconPagerAdapter {
	/**
	 * Called for each tab index. Returns 0 for no icon.
	 */
	int getIconSelectResId(int index);

	int getIconUnSelectResId(int index);

	int getTextSelect();

	int getTabIndicator();
}
