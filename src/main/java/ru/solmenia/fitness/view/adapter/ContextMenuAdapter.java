/*
 * Backs a list menu with items added through addMenuItem, each drawn from the left_menu_item
 * layout with a title string resource and an optional icon resource. Clients read the chosen
 * entry's own id through getItem(position).getId(), since getItemId returns 0 for every position.
 */
package ru.solmenia.fitness.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.solmenia.fitness.R;

public class ContextMenuAdapter extends BaseAdapter {
	
	private List<MenuItem> menuItems = new ArrayList<MenuItem>();
	
	private LayoutInflater inflater;
	
	public ContextMenuAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	public void addMenuItem(int id, int titleId, Integer imageId) {
		menuItems.add(new MenuItem(id, titleId, imageId));
	}
	
	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
    	// A fresh row is inflated on each call and the recycled row is ignored, so no per-row
    	// state carries over between positions.
    	View view = inflater.inflate(R.layout.left_menu_item, null);
    	MenuItem item = getItem(position);
    	TextView titleTV = (TextView) view.findViewById(R.id.menu_item_title);
    	titleTV.setText(item.titleId);
    	ImageView iconIV = (ImageView) view.findViewById(R.id.menu_item_img);
    	// A null imageId leaves the icon view as the layout defines it.
    	if (item.imageId != null) {
    		iconIV.setImageResource(item.imageId);
    	}
        return view;
    }
	
	public class MenuItem {
		
		int id; //not a resource id!
		int titleId;
		Integer imageId;
		
		MenuItem(int id, int titleId, Integer imageId) {	
			this.id = id;
			this.titleId = titleId;
			this.imageId = imageId;
		}
		
		public int getId() {
			return id;
		}
	}

}
