/*
 * Gives list rows alternating background colors taken from the app's color resources. The colors
 * are cached as ints, so configurationChanged must be called with the new Resources for them to
 * follow a resource change.
 */
package com.selvonix.ace8android.utilities;

import android.content.res.Resources;
import android.view.View;

import com.selvonix.ace8android.R;

public class EvenOddColoring
{
	private int evenColor, oddColor;

	public EvenOddColoring(Resources resources)
	{
		this.configurationChanged(resources);
	}

	public void configurationChanged(Resources resources)
	{
		this.evenColor = resources.getColor(R.color.table_even_row_background_color);
		this.oddColor = resources.getColor(R.color.table_odd_row_background_color);
	}

	public void applyColor(int position, View item)
	{
		// Positions 0 and 2 take the even color, and 1 and 3 the odd one; a negative odd position
		// gives -1 here and also takes the odd color.
		if(position % 2 == 0)
		{
			item.setBackgroundColor(evenColor);	
		}
		else
		{
			item.setBackgroundColor(oddColor);
		}
	}
}
