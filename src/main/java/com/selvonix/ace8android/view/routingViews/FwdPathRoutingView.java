/*
 * Shows a forward routing path as three line views (top, middle, bottom) whose visibility comes
 * from fixed lookup tables of visibility triples. The attribute constructors fill the fields from
 * XML. setup then turns those fields into a table index, inflates one of four layouts, finds the
 * line views and sets an initial state. Later setState calls go to the routing-mode tables or the
 * static tables, depending on useStatic. Both families are lists indexed by mapToUse, with 0 for
 * RX1 and 1 for RX2.
 */
package com.selvonix.ace8android.view.routingViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.communication.enums.RoutingMode;
import com.selvonix.ace8android.utilities.TypeHelper;
import com.selvonix.ace8android.utilities.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FwdPathRoutingView extends RelativeLayout
{
	public enum StaticState
	{
		OFFSET_CONNECTION,
	}
	
	/**
	 * The ordinals double as list indexes, so RX1 is 0 and RX2 is 1. setup upper-cases the
	 * tableToUse attribute before matching it against these names, so "rx2" selects index 1.
	 */
	public enum StateTable
	{
		RX1,
		RX2,
	}
	
	// first map is RX1 state maps, second map is RX2 state maps, etc
	// value is array of visibility options for the views
	// first item in array (index 0) maps to top line item, second to middle line, and third to bottom line
	private final static Map<RoutingMode, int[]> routingModeViewStateMap1;
	private final static Map<RoutingMode, int[]> routingModeViewStateMap2;

	private final static List<Map<RoutingMode, int[]>> routingModeViewStateMaps;
	
	// first map is RX1 state maps, second map is RX2 state maps, etc
	// value is array of visibility options for the views
	// first item in array (index 0) maps to top line item, second to middle line, and third to bottom line
	private final static Map<Integer, int[]> staticMap1; // RX1
	private final static Map<Integer, int[]> staticMap2; // RX2

	private final static List<Map<Integer, int[]>> staticMaps;
	
	// index of the map that is actually used (first or second of the routing mode or static maps)
	private int mapToUse = -1;
	
	private boolean useStatic = false;
	/**
	 * This is the key into the static table. The value -1 means the staticMode attribute was not
	 * given, and in edit mode that makes setup fall back to a routing-mode preview.
	 */
	private int staticMode = -1;
	
	private String tableName = "";
	
	private boolean ignoreDefaultMargins = false;
	private boolean centerHorizontal = false;
	private boolean wideMode = false;
	
	protected View root;
	protected MainActivity mainActivity;
	
	protected View centerAnchorView;
	
	protected View topPathLineView;
	protected View middlePathLineView;
	protected View bottomPathLineView;
	
	/**
	 * Each triple is ordered {top, middle, bottom}. DUAL hides only the middle line in both
	 * tables. RX_2_ONLY in the RX1 table and RX_1_ONLY in the RX2 table each hide the top line.
	 * The two routing tables differ only in that these two rows are swapped.
	 */
	static
	{
		routingModeViewStateMap1 = new HashMap<>();
		routingModeViewStateMap2 = new HashMap<>();
		routingModeViewStateMaps = new ArrayList<>();
		
		routingModeViewStateMap1.put(RoutingMode.RX_1_ONLY, new int[]{View.VISIBLE,View.VISIBLE,View.VISIBLE});
		routingModeViewStateMap1.put(RoutingMode.RX_2_ONLY, new int[]{View.INVISIBLE,View.VISIBLE,View.VISIBLE});
		routingModeViewStateMap1.put(RoutingMode.DUAL, new int[]{View.VISIBLE,View.INVISIBLE,View.VISIBLE});	
		
		routingModeViewStateMap2.put(RoutingMode.RX_1_ONLY, new int[]{View.INVISIBLE,View.VISIBLE,View.VISIBLE});
		routingModeViewStateMap2.put(RoutingMode.RX_2_ONLY, new int[]{View.VISIBLE,View.VISIBLE,View.VISIBLE});
		routingModeViewStateMap2.put(RoutingMode.DUAL, new int[]{View.VISIBLE,View.INVISIBLE,View.VISIBLE});
		
		routingModeViewStateMaps.add(routingModeViewStateMap1);
		routingModeViewStateMaps.add(routingModeViewStateMap2);
		
		staticMap1 = new HashMap<>();
		staticMap2 = new HashMap<>();
		staticMaps = new ArrayList<>();
		
		staticMap1.put(StaticState.OFFSET_CONNECTION.ordinal(), new int[]{View.VISIBLE,View.VISIBLE,View.VISIBLE});
		staticMap2.put(StaticState.OFFSET_CONNECTION.ordinal(), new int[]{View.INVISIBLE,View.VISIBLE,View.VISIBLE});
		
		staticMaps.add(staticMap1);
		staticMaps.add(staticMap2);
	}

	/**
	 * This constructor reads no attributes and does not call setup, so it inflates no layout and
	 * finds no line views.
	 */
	public FwdPathRoutingView(Context context) 
	{
		super(context);
	}
	
	public FwdPathRoutingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Attributes must be read before setup, because setup picks the table, the layout and the
		// initial state from the fields they fill.
		readAttributes(attrs);
		
		if ( context instanceof MainActivity )
		{
			this.mainActivity = (MainActivity) context;
		}
		
		setup();
	}
	
	public FwdPathRoutingView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		readAttributes(attrs);
		
		if ( context instanceof MainActivity )
		{
			this.mainActivity = (MainActivity) context;
		}
		
		setup();
	}
	
	/**
	 * The loop runs up to getIndexCount, which covers only attributes actually present in XML, so
	 * any attribute left unset keeps its field default.
	 */
	public void readAttributes(AttributeSet attrs)
	{
		TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.FwdPathRoutingView);
        final int n = a.getIndexCount();
        
        for ( int i = 0; i < n; i++ )
        {
        	int attr = a.getIndex(i);
            switch ( attr )
            {
                case R.styleable.FwdPathRoutingView_centerHorizontal:
                {
                	centerHorizontal = a.getBoolean(attr, false);
                }
                break;
                	
                case R.styleable.FwdPathRoutingView_ignoreParentMargins:
                {
                	ignoreDefaultMargins = a.getBoolean(attr, false);
                }
                break;

                case R.styleable.FwdPathRoutingView_tableToUse:
                {
                	tableName = a.getString(attr);
                }
                break;
                
                case R.styleable.FwdPathRoutingView_useStatic:
                {
                	useStatic = a.getBoolean(attr, false);
                }
                break;
                
                case R.styleable.FwdPathRoutingView_staticMode:
                {
                	staticMode = a.getInteger(attr, -1);
                }
                break;
            	
                case R.styleable.FwdPathRoutingView_wideMode:
                {
                	wideMode = a.getBoolean(attr, false);
                }
                break;
                default:
                {
                    // Do nothing
                }
            }
        }
        a.recycle();
	}

	private void setup()
	{
		if ( useStatic == false )
		{
			try
			{
				// The name is upper-cased so the match against StateTable names ignores case;
				// valueOf throws for an empty or unknown name.
				StateTable temp = StateTable.valueOf(tableName.toUpperCase());
				
				if ( temp != null )
				{
					mapToUse = temp.ordinal();
				}
			}
			catch ( IllegalArgumentException e )
			{
				// mapToUse stays -1 when the table name is missing or unknown
			}
		} 
		else
		{
			// In static mode the table name is read as a number that gives the table index
			// directly. When the helper yields null, mapToUse keeps -1.
			Integer temp = TypeHelper.convertStringToInt(tableName);
			
			if ( temp != null )
			{
				mapToUse = temp;
			}
		}
		
		if ( wideMode )
		{
			// Only index 0 picks the RX1 layout. Any other value, including -1 or a numeric static
			// index, inflates the RX2 layout.
			if ( mapToUse == StateTable.RX1.ordinal() )
			{
				root = View.inflate(getContext(), R.layout.fwd_path_routing_1_wide_view, this);
			}
			else
			{
				root = View.inflate(getContext(), R.layout.fwd_path_routing_2_wide_view, this);
			}
		}
		else
		{
			if ( mapToUse == StateTable.RX1.ordinal() )
			{
				root = View.inflate(getContext(), R.layout.fwd_path_routing_1_view, this);
			}
			else
			{
				root = View.inflate(getContext(), R.layout.fwd_path_routing_2_view, this);
			}
		}
		
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewHelper.pixelsFromDP(getContext(), 80)));
		
		// The anchor and line views are looked up by id in whichever layout was inflated. Each of
		// the four layouts is therefore expected to contain anchor_center, topPathLine,
		// middlePathLine and bottomPathLine.
		centerAnchorView =  root.findViewById(R.id.anchor_center);
		
		middlePathLineView = root.findViewById(R.id.middlePathLine);
		topPathLineView = root.findViewById(R.id.topPathLine);
		bottomPathLineView = root.findViewById(R.id.bottomPathLine);
		
		// At run time only static views get an initial state here; routing views keep the inflated
		// layout's visibilities until setState is called. In the layout editor, a given staticMode
		// is shown, and otherwise the DUAL routing state is shown as a preview.
		if ( isInEditMode() == false )
		{
			if ( useStatic == true )
			{
				setStaticMode(staticMode);
			}
		}
		else
		{
			if ( staticMode != -1 )
			{
				setStaticMode(staticMode);
			}
			else
			{
				setRoutingMode(RoutingMode.DUAL.getCode()); // just initialize for design-time
			}
		}
		
		// since we now have centerAnchorView found, let's optionally adjust margins and position of anchor
        RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams) centerAnchorView.getLayoutParams();
        
        if ( ignoreDefaultMargins == true )
        {
        	relLayoutParams.rightMargin = 0;
        	relLayoutParams.leftMargin = 0;
        }
        
        if ( centerHorizontal == true )
        {
        	// This centres the anchor and clears any ALIGN_PARENT_RIGHT rule, since a value of 0
        	// removes a rule, so the two placements do not compete.
        	relLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        	relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        }
        
        centerAnchorView.setLayoutParams(relLayoutParams);
	}
	
	public void setStatic(boolean val)
	{
		useStatic = val;
	}
	
	public boolean isStatic()
	{
		return useStatic;
	}
	
	/**
	 * This changes only later table lookups; the layout inflated in setup stays. Values outside
	 * 0..1 make every later state call hide all three lines.
	 */
	public void setMapToUse(int val)
	{
		mapToUse = val;
	}
	
	public void setState(int val)
	{
		if ( useStatic == false )
			setRoutingMode(val);
		else
			setStaticMode(val);
	}
	
	/**
	 * Example: mapToUse 1 with val 0 (OFFSET_CONNECTION) reads the RX2 static triple, which hides
	 * the top line and shows the middle and bottom lines. A table index or state outside 0..1
	 * hides all three lines.
	 */
	private void setStaticMode(int val)
	{
		if ( mapToUse >= 0 && mapToUse < 2 && val >= 0 && val < 2 )
		{
			int[] childStates = staticMaps.get(mapToUse).get(val);
			
			topPathLineView.setVisibility(childStates[0]);
			middlePathLineView.setVisibility(childStates[1]);
			bottomPathLineView.setVisibility(childStates[2]);
		}
		else
		{
			topPathLineView.setVisibility(View.INVISIBLE);
			middlePathLineView.setVisibility(View.INVISIBLE);
			bottomPathLineView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setRoutingMode(int val)
	{
		// The code is converted through RoutingMode. A null result is handled the same way as an
		// out-of-range table index, by hiding all three lines.
		RoutingMode routingMode = RoutingMode.getRoutingMode(val);

		if ( routingMode != null && mapToUse >= 0 && mapToUse < 2 ) 
		{
			int[] childStates = routingModeViewStateMaps.get(mapToUse).get(routingMode);

			topPathLineView.setVisibility(childStates[0]);
			middlePathLineView.setVisibility(childStates[1]);
			bottomPathLineView.setVisibility(childStates[2]);
		}
		else
		{
			topPathLineView.setVisibility(View.INVISIBLE);
			middlePathLineView.setVisibility(View.INVISIBLE);
			bottomPathLineView.setVisibility(View.INVISIBLE);
		}
	}
}
