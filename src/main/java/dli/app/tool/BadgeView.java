package dli.app.tool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A small count badge for a target view: white text on a red circle, hidden until a count is set
 * on it.
 */
public class BadgeView extends TextView {
	/**
	 * Only stored here; this class does not attach the badge to it.
	 */
	private final View target;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setColor(Color.rgb(204, 0, 0));
		setBackground(shape);
		setTextColor(Color.WHITE);
		// The size is in scaled pixels, so it follows the user's font setting.
		setTextSize(10);
		setGravity(Gravity.CENTER);
		// GONE takes no layout space until the badge is shown.
		setVisibility(View.GONE);
	}

	public View getTarget() {
		return target;
	}
}
