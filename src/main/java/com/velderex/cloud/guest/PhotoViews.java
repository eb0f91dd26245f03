/*
 * Lays views out in horizontal LinearLayout rows of cols views each, which callers page through by
 * row index; the view list and the row list are changed together while holding the lock on views.
 */
package com.velderex.cloud.guest;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class PhotoViews {
	
	private Context context;
	private List<View> views = new ArrayList<View>();
	private List<LinearLayout> layouts = new ArrayList<LinearLayout>();
	private int cols = 1;
	
	public PhotoViews(Context context, int cols) {
		this.context = context;
		this.cols = cols;
	}
	
	/**
	 * Opens a new row when index%cols is 0; for example, with cols 3 the fourth view (index 3)
	 * starts row 1.
	 */
	public void add(View view) {
		synchronized (views) {
			LinearLayout layout;
			int index = views.size();
			if (index%cols>0) {
				layout = layouts.get(index/cols);
			}else {
				layout = createLayout();
				layouts.add(layout);
			}
			views.add(view);
			layout.addView(view);
		}
	}
	
	/**
	 * Inserts the view at the front and refills every row, clearing each row at its first slot, so
	 * all views shift one place and a new row is added when one overflows.
	 */
	public void addFirst(View view) {
		synchronized (views) {
			views.add(0, view);
			for (int i = 0; i < views.size(); i++) {
				View each = views.get(i);
				LinearLayout layout;
				int index = i/cols;
				if (index<layouts.size()) {
					layout = layouts.get(index);
				}else {
					layout = createLayout();
					layouts.add(layout);
				}
				if (i%cols==0) {
					layout.removeAllViews();
				}
				layout.addView(each);
			}
		}
	}

	private LinearLayout createLayout() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		return layout;
	}
	
	public int getPageSize() {
		return layouts.size();
	}
	
	public int getViewSize() {
		return views.size();
	}
	
	public LinearLayout getLayout(int index) {
		return layouts.get(index);
	}

}
