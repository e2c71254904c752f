/*
 * Builds an action bar from an inflated layout holding a back button, two title views of which
 * only one shows at a time, an optional text label and a row of menu icons. The two-argument
 * constructor inflates the layout and then calls init(), which looks up the child views, hides the
 * label and the icon row, and wires the back button to close the given activity. Callers attach
 * getView() to their screen, switch titles with setTitle or setWebTitle, show text with setStr,
 * and fill the icon row with setMenus.
 */
package dli.app.tool;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dli.mepub.controller.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomActionBar extends View{
	private View root;
	private TextView txtTitle;
	private TextView webTitle;
	private TextView txtStr;
	private LinearLayout iconGroup;
	private Context context;
	private RelativeLayout backLayout;
	private ImageView imgBack;
	private Activity activity;
	private ArrayList<HashMap<String,ImageView>> iconArray;
	public CustomActionBar(Context context) {
		super(context);
		this.context = context;
	}
	public CustomActionBar(Context context,Activity activity) {
		super(context);
		this.context = context;
		this.activity = activity;
		// The layout is inflated without a parent, so the bar appears only where a caller attaches
		// getView().
		root = LayoutInflater.from(context).inflate(R.layout.custom_actionbar, null);
		init();
	}
	public void init(){
		txtTitle = (TextView)root.findViewById(R.id.title);
		webTitle = (TextView)root.findViewById(R.id.webTitle);
		// The web title is capped at ten ems and ends in an ellipsis when the text is longer,
		// unlike the plain title.
		webTitle.setMaxEms(10);
		webTitle.setEllipsize(TextUtils.TruncateAt.END);
		txtStr = (TextView)root.findViewById(R.id.menuStr);
		imgBack = (ImageView)root.findViewById(R.id.back);
		txtStr.setVisibility(View.GONE);
		backLayout = (RelativeLayout)root.findViewById(R.id.backLayout);
		// Without an activity the back area gets no click listener at all.
		if(activity!=null){
			backLayout.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
		            // The window token comes from the focused view, so the keyboard step runs only
		            // when some view has focus.
		            if(activity.getCurrentFocus()!=null){//防錯關鍵字
		    			InputMethodManager im=(InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE); 
		    			//透過Activity取得焦點調用隱藏方法
		    			im.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		            }
					activity.finish();
					// Called right after finish() so the closing activity slides out to the right
					// instead of using the default transition.
					activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
			});
		}
		iconGroup = (LinearLayout)root.findViewById(R.id.iconGroup);
		iconGroup.setVisibility(View.GONE);
	}
	
	public View getView(){
		return root;
	}
    /**
     * Each title setter shows its own view and hides the other.
     */
    public void setTitle(String title) {
    	txtTitle.setVisibility(View.VISIBLE);
    	webTitle.setVisibility(View.GONE);
        txtTitle.setText(title);
    }
    public void setTitle(int resid) {
    	txtTitle.setVisibility(View.VISIBLE);
    	webTitle.setVisibility(View.GONE);
    	txtTitle.setText(context.getString(resid));
    }
    
    public void setWebTitle(String title){
    	txtTitle.setVisibility(View.GONE);
    	webTitle.setVisibility(View.VISIBLE);
    	webTitle.setText(title);
    }
    
    public void setStr(String str) {
    	txtStr.setText(str);
    	txtStr.setVisibility(View.VISIBLE);
    }
    public void setStr(int resId) {
    	// Resolves the resource to text and reuses setStr(String), which also makes the label
    	// visible.
    	final String str = context.getResources().getString(resId);
    	setStr(str);
    }
    
    public void setBackIcon (int resId) {
    	imgBack.setImageResource(resId);
    }
    
    public RelativeLayout getBackLayout(){
    	return backLayout;
    }
    
    public TextView getStr() {
    	return txtStr;
    }
    
    /**
     * Each list entry is a one-pair map from an icon's label string to its ImageView, in the order
     * given to setMenus; the result is null until setMenus has run.
     */
    public ArrayList<HashMap<String,ImageView>> getMenu(){
    	if (iconArray!=null) {
    	return iconArray;
    	}
    	return null;
    }
    public void hideIcon(){
    	iconGroup.setVisibility(View.GONE);
    }
    
    public void hideStr(){
    	txtStr.setVisibility(View.GONE);
    }
    public void showIcon(){
    	iconGroup.setVisibility(View.VISIBLE);
    }
    public void setMenus(int[] resIcons, int[] resStrs) {
		//移除所有物件
		iconGroup.removeAllViews();
		// A new list replaces the old one, so lists returned by earlier getMenu() calls keep only
		// the removed icons.
		iconArray = new ArrayList<HashMap<String,ImageView>>();
    	// When resIcons is empty the row is cleared but its visibility is left as it was; resIcons
    	// must not be null, and resStrs must be at least as long, since resStrs[i] is read for
    	// each icon.
    	if (resIcons.length > 0) {//如果有要設置的功能介面
    		iconGroup.setVisibility(View.VISIBLE);
        	for (int i = 0; i < resIcons.length; i++) {//將icon依序capture到ArrayList中
             	ImageView icon = new ImageView(context);
    			icon.setImageResource(resIcons[i]);
    			icon.setBackgroundResource(R.drawable.custom_actionbar_style);
    			float scale = context.getResources().getDisplayMetrics().density;
    			// Converts 43 dp to pixels with rounding and uses it as the icon height; at
    			// density 2.0 that is (int)(86 + 0.5) = 86 px, at 1.5 it is (int)(64.5 + 0.5) = 65
    			// px.
    			Integer iconWidth = (int) (43 * scale + 0.5f);
    			LinearLayout.LayoutParams ls= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,iconWidth);
    			icon.setLayoutParams(ls);
    			int dp = (int)getResources().getDimension(R.dimen.padding_medium);
    			icon.setPadding(0, dp, 0,dp);
        		// The label is the map key; two icons with the same label still get separate
        		// entries because each has its own map.
        		String str = context.getResources().getString(resStrs[i]);
        		HashMap <String,ImageView> temp = new HashMap<String,ImageView>();
						temp.put(str, icon);
						iconArray.add(temp);
						iconGroup.addView(icon);
				}
    		}
    	}
}
