/*
 * Feeds a list of OverclockEntry objects to an Android list, using three row layouts:
 * increment/decrement, on/off switch and channel selection. getItemViewType picks the layout from
 * each entry's type and error flag. getView inflates that layout once per recycled view and caches
 * its child views in a holder kept as the view's tag. Each bind writes the label and value texts
 * from getAllDataStringByIndex and tags the controls with the entry's Entry_Type ordinal. The list
 * is held by reference, so the caller's changes and clearItems act on the same list.
 */
package com.telvevel.commandcenter.overclock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvevel.commandcenter.R;

import java.util.List;

public class OverclockEntryAdapter extends BaseAdapter
{	
	final Context context;
    private List<OverclockEntry> items;
    
    private static final int ROW_TYPE_DECINC = 0;
    private static final int ROW_TYPE_SWITCH = 1;
    private static final int ROW_TYPE_SELECTION = 2;

    
   	public OverclockEntryAdapter(Context context, List<OverclockEntry> items)
	{
		this.context = context;
	    this.items = items;
	}
    
    /**
     * LEDAll and OCGenie entries whose units are not "G" are switches, and Channel is a selection;
     * everything else, error entries included, uses increment/decrement, the layout getView gives
     * an error row. Results must stay within 0..getViewTypeCount() - 1.
     */
    @Override
    public int getItemViewType(int position)
    {
    	int retype = ROW_TYPE_DECINC;
    	final OverclockEntry i = (OverclockEntry)getItem(position);
    	if(i != null && !i.getIsError())
    	{
    		// getEntryID returns an ordinal, so values() turns it back into the constant to switch
    		// on.
    		switch(OverclockEntry.Entry_Type.values()[i.getEntryID()])
    		{
    			case OCOV_LEDAll:
    				retype = ROW_TYPE_SWITCH;
    				break;
    			case OCOV_Channel:
    				retype = ROW_TYPE_SELECTION;
    				break;
    			case OCOV_OCGenie:
    				if(!i.getUnits().equals("G"))
    					retype = ROW_TYPE_SWITCH;
    				break;
    			default:
    				break;
    		}
    	}
    	
    	return retype;
    }
    
    @Override
    public int getViewTypeCount()
    {
        // The list keeps one recycling pool per type, so this count must cover every value
        // getItemViewType returns, 0 to 2.
        return 3;
    }
    
	public int getCount()
	{
		return items.size();
	}

	public long getItemId(int position)
	{
		// Ids are positions, so they shift when items are inserted or removed.
		return position;
	}

	public Object getItem(int position)
	{
		return items.get(position);
	}
	
	public void clearItems()
	{
		// This also empties the caller's list, since it is the same object.
		items.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = null;
		OverclockEntry i = (OverclockEntry)getItem(position);
		if(i != null)
		{
			// A recycled convertView comes from the pool for this same type, so its tag already
			// holds a holder made for the matching layout.
			int type = getItemViewType(position);
			OverclockEntryViewHolder viewHolder;
			//No previous view to re-use, create new view from scratch
			if(convertView == null)
			{
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Error rows use the decinc layout, which matches the DECINC type that
				// getItemViewType gives them, so recycled views keep the right layout.
				if(i.getIsError())
				{
					convertView = vi.inflate(R.layout.overclock_entry_decinc, null);
				}
				else
				{
					switch(type)
					{
						case ROW_TYPE_SWITCH:
							convertView = vi.inflate(R.layout.overclock_entry_switch, null);		
							break;
						case ROW_TYPE_SELECTION:
							convertView = vi.inflate(R.layout.overclock_entry_selection, null);
							break;
						default:
							convertView = vi.inflate(R.layout.overclock_entry_decinc, null);
					}
				}
				
                	//Create view holder
    				viewHolder = new OverclockEntryViewHolder();
	                // findViewById returns null for ids the inflated layout lacks, so holder
	                // fields outside this row's layout stay null; each use below checks the field
	                // it relies on.
	                viewHolder.txtLabel = (TextView) convertView.findViewById(R.id.label);
	                viewHolder.txtData = (TextView) convertView.findViewById(R.id.data);
	
	                viewHolder.ImageButton_Decrement = (ImageButton)convertView.findViewById(R.id.ImageButton_Decrement);
	                viewHolder.ImageButton_Increment = (ImageButton)convertView.findViewById(R.id.ImageButton_Increment);
	
		                viewHolder.ImageButton_CurrentData = (ImageButton)convertView.findViewById(R.id.ImageButton_CurrentData);
		                viewHolder.TextView_CurrentData    = (TextView)convertView.findViewById(R.id.TextView_CurrentData);
		                
		                viewHolder.ImageButton_ChannelSelector = (ImageButton)convertView.findViewById(R.id.ImageButton_ChannelSelector);
		                viewHolder.TextView_ChannelSelector    = (TextView)convertView.findViewById(R.id.TextView_ChannelSelector);
	                
	                // Store the view holder as the tag for quick access later
	                convertView.setTag(viewHolder);
			}
            else
			{
				// View is being recycled, retrieve the viewHolder object from tag
				viewHolder = (OverclockEntryViewHolder)convertView.getTag();
			}
			
			// The ordinal goes into the button and text tags below, so each view carries the id of
			// the entry it shows.
			int idx = i.getEntryID();
			if(viewHolder.txtLabel != null)
			{
				viewHolder.txtLabel.setText(i.getLabel());
			}
			
			// Error rows show only the label, which the handler's setError replaces with the error
			// message.
			if(i.getIsError())
			{
				v = convertView;
			}
            else
            {
            	if(viewHolder.txtData != null)
            	{
            		// txtData shows the value at index data, while the current-value text below
            		// shows currentData, and the two can differ once the entry is edited.
            		viewHolder.txtData.setText(i.getAllDataStringByIndex(i.getData()));
            	}
            	
            	if(type == ROW_TYPE_DECINC || type == ROW_TYPE_SWITCH)
            	{
	            	if(viewHolder.TextView_CurrentData != null)
            		{	
            			viewHolder.TextView_CurrentData.setText(i.getAllDataStringByIndex(i.getCurrentData()));
            			viewHolder.TextView_CurrentData.setTag(idx);
            			// Only TextView_CurrentData is null-checked, so any layout holding that
            			// view must also hold ImageButton_CurrentData.
            			viewHolder.ImageButton_CurrentData.setTag(idx);
            		}
            		
            		if(type == ROW_TYPE_DECINC)
            		{
                		if(viewHolder.ImageButton_Decrement != null && viewHolder.ImageButton_Increment != null)
	        			{
	        				viewHolder.ImageButton_Decrement.setTag(idx);
	        				viewHolder.ImageButton_Increment.setTag(idx);
	        				
	        				// The minimum test comes first, so when minLimit equals maxLimit only
	        				// Decrement is disabled; for example, min 0, max 10 and current 0
	        				// disables Decrement and enables Increment.
	        				if(i.getCurrentData() <= i.getMinLimit())
	        				{
	        					viewHolder.ImageButton_Decrement.setEnabled(false);
	        					viewHolder.ImageButton_Increment.setEnabled(true);
	        				}
	        				else if(i.getCurrentData() >= i.getMaxLimit())
	        				{
	        					viewHolder.ImageButton_Decrement.setEnabled(true);
	        					viewHolder.ImageButton_Increment.setEnabled(false);
	        				}
	        				else
	        				{
	        					viewHolder.ImageButton_Decrement.setEnabled(true);
	        					viewHolder.ImageButton_Increment.setEnabled(true);
	        				}
	        				
	        			}
            		}
            		else
            		{
            			if(viewHolder.ImageButton_Decrement != null)
	        			{
	        				viewHolder.ImageButton_Decrement.setTag(idx);
	        				// Switch rows show exactly one button: at index 0, which reads
	        				// Disable, only Increment shows, and at any other index only Decrement
	        				// shows.
	        				if(i.getCurrentData() == 0)
	        					viewHolder.ImageButton_Decrement.setVisibility(View.GONE);
	        				else
	        					viewHolder.ImageButton_Decrement.setVisibility(View.VISIBLE);
	        			}
	        			if(viewHolder.ImageButton_Increment != null)
	        			{
	        				viewHolder.ImageButton_Increment.setTag(idx);
	        				if(i.getCurrentData() == 0)
	        					viewHolder.ImageButton_Increment.setVisibility(View.VISIBLE);
	        				else
	        					viewHolder.ImageButton_Increment.setVisibility(View.GONE);
	        			}
            		}
            	}
            	
    			// Update channel selector
    			if(type == ROW_TYPE_SELECTION)
    			{
    				if(viewHolder.TextView_ChannelSelector != null)
                    {
                    	// Selection rows show the channel text for the data index, the same string
                    	// written to txtData above.
                    	viewHolder.TextView_ChannelSelector.setText(i.getAllDataStringByIndex(i.getData()));
                    }
    			}
    			
                v = convertView;
			}
		}

        // Stays null when the position holds a null item.
        return v;
	}

	/**
	 * Built once per inflated row and stored as its tag, so rebinding a recycled row skips the
	 * findViewById lookups.
	 */
	static class OverclockEntryViewHolder
	{
	    TextView txtLabel;
	    TextView txtData;
	    TextView TextView_CurrentData;
	    TextView TextView_ChannelSelector;
	    ImageButton ImageButton_Decrement;
	    ImageButton ImageButton_Increment;
	    ImageButton ImageButton_CurrentData;
	    ImageButton ImageButton_ChannelSelector;
	}
}
