/*
 * Backs the record ListView with the adapter's own list of EcalendarTableDataBean rows. Each row's
 * layout is picked from its needShowViewType, and building the view is handed to a lazily created
 * RecordRowFactory. The controller appends to items directly and then calls notifyDataSetChanged,
 * while setItems replaces the whole list.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.SelectableAdapter;
import cn.ralvitor.ecalendar.tools.record.adapter.RecordRowFactory;

import java.util.ArrayList;
import java.util.List;

public class RecordListAdapter extends SelectableAdapter {
    public ArrayList<EcalendarTableDataBean> items = new ArrayList<>();
    private Activity activity;
    private RecordRowFactory viewFactory;
    private ListView listView;
    private ItemListener listener;

    public interface ItemListener {

    }

    public RecordListAdapter(ListView listView, List<EcalendarTableDataBean> data, Activity activity,
                             ItemListener listener){
        this.activity = activity;
        if (data != null) {
            // Copies the elements into the adapter's own list, so later adds or removes on the
            // caller's list do not reach the adapter.
            this.items.addAll(data);
        }
        this.listView = listView;
        this.listener = listener;
    }

    public void setItems(ArrayList<EcalendarTableDataBean> newItems){
        items.clear();
        // newItems must not be null, since addAll would throw after the old rows were already
        // cleared.
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(items == null){
            return 0;
        }else {
            return items.size();
        }
    }

    @Override
    public Object getItem(int i) {
        if(items == null || items.size() < 1){
            return null;
        }
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int pos){
        if(items == null || items.size() < 1){
            // -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not recycle a view
            // under that type.
            return -1;
        }
        return items.get(pos).needShowViewType;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent){
        int type = getItemViewType(pos);
        if(viewFactory == null){
            viewFactory = new RecordRowFactory();
        }

        return viewFactory.getRowView(listView, activity, type, items.get(pos), this, convertView, multiSelect, pos);
    }

    @Override
    public int getViewTypeCount() {
        // Every needShowViewType shown must lie in 0 to 13, because ListView sizes its view
        // recycler by this count.
        return 14;
    }

}
