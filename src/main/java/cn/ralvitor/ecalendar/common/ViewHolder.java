/*
 * Lets list adapters reuse an inflated row and its child lookups: get either returns the holder
 * stored in a recycled view's tag or inflates the layout and attaches a new holder to it. findView
 * then caches each child it finds by id, so repeated lookups skip findViewById.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

/**
 * 通用的ViewHolder，缓存布局中的子View.
 */
public class ViewHolder {

    /**
     * View的缓存.
     */
    private final SparseArray<View> views;
    /**
     * ViewHolder持有的布局.
     */
    private View rootView;

    private ViewHolder(final View itemView) {
        this.views = new SparseArray<View>();
        this.rootView = itemView;
        // The tag is how get finds this holder again when the same view comes back as convertView.
        itemView.setTag(this);
    }

    /**
     * 获取ViewHolder.
     *
     * @param context       Context.
     * @param convertView   ConvertView.
     * @param layoutResId   ViewHolder持有的布局的Id.
     * @return ViewHolder.
     */
    public static ViewHolder get(final Context context,
                                 final View convertView, final int layoutResId) {
        // A recycled view whose tag holds anything other than a ViewHolder is not reused and a
        // fresh view is inflated; on reuse layoutResId is ignored.
        if (convertView == null
                || !(convertView.getTag() instanceof ViewHolder)) {
            final View itemView = View.inflate(context, layoutResId, null);
            return new ViewHolder(itemView);
        } else {
            return (ViewHolder) convertView.getTag();
        }
    }

    /**
     * 获取ViewHolder持有的View.
     *
     * @return ViewHolder持有的View.
     */
    public View getRootView() {
        return this.rootView;
    }

    /**
     * 获取缓存的View.
     *
     * @param viewId View的id.
     * @param <T>    View的子类型.
     * @return View.
     */
    public <T extends View> T findView(final int viewId) {
        // A null from findViewById is stored as null, which reads back as a miss, so a missing id
        // is searched again on every call.
        View view = this.views.get(viewId);
        if (view == null) {
            view = this.rootView.findViewById(viewId);
            this.views.put(viewId, view);
        }

        // Unchecked cast: asking for the wrong T fails with ClassCastException where the caller
        // assigns the result.
        return (T) view;
    }
}
