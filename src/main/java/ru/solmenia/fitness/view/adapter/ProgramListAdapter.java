/*
 * Lists programs by name over a list supplied by the caller and shared with it, so getPrograms and
 * the add and delete methods act on that same list.
 */
package ru.solmenia.fitness.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.solmenia.fitness.R;
import ru.solmenia.fitness.domain.gym.IProgram;

public class ProgramListAdapter extends BaseAdapter {

    private List<IProgram> complexs;

    private LayoutInflater mInflater;

    public ProgramListAdapter(LayoutInflater inflater, List<IProgram> complexs) {
        super();
        this.complexs = complexs;
        mInflater = inflater;
    }

    public void addComplex(IProgram c) {
        complexs.add(c);
        // Adding redraws at once; delete does not notify, so a caller must call
        // notifyDataSetChanged for a removal to show.
        notifyDataSetChanged();
    }
    public void delete(IProgram c) {
        complexs.remove(c);
    }
    @Override
    public int getCount() {
        return complexs.size();
    }

    @Override
    public IProgram getItem(int position) {
        return complexs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public List<IProgram> getPrograms() {
    	return complexs;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
    	View view = mInflater.inflate(R.layout.abstract_simple_name_list_item,null);
    	TextView t = (TextView)view.findViewById(R.id.name_complex);
        IProgram c = getItem(position);
        t.setText(c.getName());
        View popupBtn = view.findViewById(R.id.popupWrapper);
        // The program is stored on the popup wrapper so a listener on that view can tell which
        // program it belongs to.
        popupBtn.setTag(c);
        return view;
    }

}
