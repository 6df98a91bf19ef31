/*
 * Shows a return routing path by toggling six line views in an inflated layout, using fixed
 * visibility arrays keyed by RoutingMode2. The attribute constructors read the mirror and focus
 * flags before setup runs. setup inflates the layout, finds the anchors and lines, and then
 * applies mirrored or normal alignment rules and anchor centring. After that, callers drive the
 * lines through setState, and setMirrorView and setFocus can rewrite the layout rules again.
 */
package com.selvonix.ace8android.view.routingViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.RoutingMode2;
import com.selvonix.ace8android.utilities.ViewHelper;

import java.util.HashMap;
import java.util.Map;

public class RetPathOldRoutingView extends RelativeLayout
{
	/**
	 * Each six-entry array sets, in order, the top, middle and bottom lines, then the top
	 * horizontal line, the edge line and the bottom horizontal line.
	 */
	private static final Map<RoutingMode2, int[]> routingStateMap;
	
	static
	{
		// 0 = VISIBLE, 4 = INVISIBLE, 8 = GONE
		// COMBINED/COMBINED_NONE:
		int[] combinedArray = new int[]{VISIBLE, GONE, VISIBLE, VISIBLE, VISIBLE, VISIBLE};
		// Compared with COMBINED, this variant also hides the top line and the top horizontal
		// line. SEPARATE shows only the top, middle and bottom lines.
		int[] combinedNoneArray = new int[]{GONE, GONE, VISIBLE, GONE, VISIBLE, VISIBLE};
		
		// SEPARATE:
		int[] separateArray = new int[]{VISIBLE, VISIBLE, VISIBLE, GONE, GONE, GONE};
		
		routingStateMap = new HashMap<>();
		routingStateMap.put(RoutingMode2.COMBINED, combinedArray);
		routingStateMap.put(RoutingMode2.COMBINED_NONE, combinedNoneArray); // for dealing with not being "Connected"
		routingStateMap.put(RoutingMode2.SEPARATE, separateArray);
	}

	private View root;
	
	private boolean mMirrorView = false;
	/**
	 * This flag is read from XML and applied once in setup; later focus changes go straight
	 * through setFocus.
	 */
	private boolean mOnFocus = false;
	
	private View mAnchorView;
	private View mUpperMiddleAnchorView;
	private View mLowerMiddleAnchorView;
	
	private View mTopLineView;
	private View mMiddleLineView;
	private View mBottomLineView;
	
	private View mEdgeLineView;
	private View mHorizontalTopLineView;
	private View mHorizontalBottomLineView;

	public RetPathOldRoutingView(Context context)
	{
		super(context);
		
		setup();
	}

	public RetPathOldRoutingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		readAttributeSet(attrs);
		setup();
	}
	
	public RetPathOldRoutingView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		readAttributeSet(attrs);
		setup();
	}
	
	/**
	 * Only mirrorView and onFocus are read here; any other attribute index is ignored.
	 */
	protected void readAttributeSet(AttributeSet attrs)
	{
		TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.RetPathOldRoutingView);
        final int n = a.getIndexCount();
        
        for ( int i = 0; i < n; i++ )
        {
        	int attr = a.getIndex(i);
            switch ( attr )
            {
	        	case R.styleable.RetPathOldRoutingView_mirrorView:
				{
					mMirrorView = a.getBoolean(attr,false);
				}
				break;
				
	        	case R.styleable.RetPathOldRoutingView_onFocus:
				{
					mOnFocus = a.getBoolean(attr, false);
				}
				break;
            }
        }
        a.recycle();
	}
	
	private void setup()
	{	
		root = View.inflate(getContext() , R.layout.ret_path_old_routing_view, this);
		
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewHelper.pixelsFromDP(getContext(), 80)));
		
		// These views must be found before setMirrorView and setFocus run, because both methods
		// edit the layout params of the anchor, the edge line and the horizontal lines.
		mAnchorView = root.findViewById(R.id.anchor);
		mUpperMiddleAnchorView =  root.findViewById(R.id.anchor_upper_center);
		mLowerMiddleAnchorView =  root.findViewById(R.id.anchor_lower_center); 
		
		mMiddleLineView = root.findViewById(R.id.middleLine);
		mTopLineView = root.findViewById(R.id.topLine);
		mBottomLineView = root.findViewById(R.id.bottomLine);
		
		mEdgeLineView = root.findViewById(R.id.edgeLine);
		
		mHorizontalTopLineView = root.findViewById(R.id.topHorizontalLine);
		mHorizontalBottomLineView = root.findViewById(R.id.bottomHorizontalLine);
		
		// apply mirror or non-mirror layout rules
		setMirrorView(mMirrorView);
		
		if ( mOnFocus == true )
		{
			setFocus(true);
		}
		else
			setFocus(false);
		
		// The layout editor preview shows the connected COMBINED state.
		if ( isInEditMode() == true )
			setState(RoutingMode2.COMBINED.ordinal(), true);
	}
	
	/**
	 * Passing true clears the CENTER_HORIZONTAL rule (0 removes it), which leaves the anchor to
	 * its other layout rules. Passing false centres the anchor in the parent.
	 */
	public void setFocus(boolean value)
	{
		 RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams) mAnchorView.getLayoutParams();
		 
		 if ( value )
		 {
			 relLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
		 }
		 else
		 {
			 relLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		 }
		 
		 mAnchorView.setLayoutParams(relLayoutParams);
	}
	
	/**
	 * The connected flag matters only for COMBINED. When connected is false, COMBINED is swapped
	 * for COMBINED_NONE: the top line, top horizontal line and middle line become GONE, while the
	 * bottom, edge and bottom horizontal lines stay visible. An unknown state code makes all six
	 * views INVISIBLE rather than GONE.
	 */
	public void setState(int state, boolean connected)
	{
		RoutingMode2 routingMode = RoutingMode2.getRoutingMode(state);
				
		if ( routingMode != null  )
		{
			if ( routingMode == RoutingMode2.COMBINED )
			{
				if ( connected == false )
					routingMode = RoutingMode2.COMBINED_NONE;
			}
			
			// we position our state change using the mapping defined at the top of this class
			int[] childStates = routingStateMap.get(routingMode);
			mTopLineView.setVisibility(childStates[0]);
			mMiddleLineView.setVisibility(childStates[1]);
			mBottomLineView.setVisibility(childStates[2]);
			
			mHorizontalTopLineView.setVisibility(childStates[3]);
			
			mEdgeLineView.setVisibility(childStates[4]);
			mHorizontalBottomLineView.setVisibility(childStates[5]);
		}
		else
		{
			mTopLineView.setVisibility(View.INVISIBLE);
			mMiddleLineView.setVisibility(View.INVISIBLE);
			mBottomLineView.setVisibility(View.INVISIBLE);
			
			mHorizontalTopLineView.setVisibility(View.INVISIBLE);
			
			mEdgeLineView.setVisibility(View.INVISIBLE);
			mHorizontalBottomLineView.setVisibility(View.INVISIBLE);
		}
	}
	
	// this changes configuration of settings, to match Mirror or non-mirror style
	public void setMirrorView(boolean value)
	{
		mMirrorView = value;
		
		// Mirrored, the edge line loses its parent-right pin, and both horizontal lines align
		// their right edge with the anchor's. Not mirrored, the edge line is pinned to the
		// parent's right, and the horizontal lines align their left edges with the anchor. Each
		// branch passes 0 for the opposite rule, so only one alignment is active at a time.
		if ( value == true )
		{
			RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams) mEdgeLineView.getLayoutParams();
			relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			mEdgeLineView.setLayoutParams(relLayoutParams);
			
			relLayoutParams = (RelativeLayout.LayoutParams) mHorizontalTopLineView.getLayoutParams();
			relLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, mAnchorView.getId());
			relLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
			mHorizontalTopLineView.setLayoutParams(relLayoutParams);
			
			relLayoutParams = (RelativeLayout.LayoutParams) mHorizontalBottomLineView.getLayoutParams();
			relLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, mAnchorView.getId());
			relLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
			mHorizontalBottomLineView.setLayoutParams(relLayoutParams);
		}
		else
		{
			RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams) mEdgeLineView.getLayoutParams();
			relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			mEdgeLineView.setLayoutParams(relLayoutParams);
			
			relLayoutParams = (RelativeLayout.LayoutParams) mHorizontalTopLineView.getLayoutParams();
			relLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, mAnchorView.getId());
			relLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
			mHorizontalTopLineView.setLayoutParams(relLayoutParams);
			
			relLayoutParams = (RelativeLayout.LayoutParams) mHorizontalBottomLineView.getLayoutParams();
			relLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, mAnchorView.getId());
			relLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
			mHorizontalBottomLineView.setLayoutParams(relLayoutParams);
		}
	}
}
