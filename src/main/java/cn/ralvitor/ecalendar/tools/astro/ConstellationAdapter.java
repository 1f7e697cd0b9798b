/*
 * Supplies grid cells for the constellation picker. Each position shows a logo, a name and a date
 * range: names and dates come from string arrays, logos from a fixed drawable list. getCount
 * follows the name array, so the name, date and logo arrays must line up by index. Views are
 * reused through a holder stored in each view's tag.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weather.cool.R;

public class ConstellationAdapter extends BaseAdapter {
    String[] names;
    String[] dates;
    /**
     * Twelve logos in order; position i takes logoIds[i], so the names array must have no more
     * than twelve entries.
     */
    int[] logoIds = {R.drawable.astro_logo_baiyang, R.drawable.astro_logo_jinniu, R.drawable.astro_logo_shuangzi, R.drawable.astro_logo_juxie, R.drawable.astro_logo_shizi, R.drawable.astro_logo_chunv,
            R.drawable.astro_logo_tianping, R.drawable.astro_logo_tianxie, R.drawable.astro_logo_sheshou, R.drawable.astro_logo_mojie, R.drawable.astro_logo_shuiping, R.drawable.astro_logo_shuangyu};
    Context context;
    ViewHolder holder;
    LayoutInflater inflater;

    public ConstellationAdapter(Context context) {
        this.context = context;
        names = this.context.getResources().getStringArray(R.array.astro_name);
        dates = this.context.getResources().getStringArray(R.array.astro_date);
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and tagged with a fresh holder only when no recycled view is
        // given; otherwise the recycled view supplies its holder. The holder field is only scratch
        // for the current call.
        if (convertView == null) {
            inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.horoscope_item, null);
            holder = new ViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.ItemImage);
            holder.nameText = (TextView) convertView.findViewById(R.id.ItemText);
            holder.dateText = (TextView) convertView.findViewById(R.id.ItemDate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.logo.setImageDrawable(context.getResources().getDrawable(logoIds[position]));
        holder.nameText.setText(names[position]);
        holder.dateText.setText(dates[position]);

        return convertView;
    }

    class ViewHolder {
        ImageView logo;
        TextView nameText;
        TextView dateText;
    }
}
