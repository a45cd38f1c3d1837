/*
 * A plain GridView subtype; the two-argument constructor is the one LayoutInflater calls when a
 * layout names it.
 */
package com.garlelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The dashboard's grids; the dashboard sizes them from their measured height.
 */
public class GarlelinGridView extends GridView {

	public GarlelinGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
