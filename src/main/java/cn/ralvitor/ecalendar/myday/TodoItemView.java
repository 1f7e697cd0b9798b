/*
 * A row view for one to-do entry, built from notebook_todo_list_item, that lets callers set the
 * check image and set or read the text. onMeasure measures each child with this view's own specs,
 * and onLayout places every visible child at the top-left corner at its measured size instead of
 * stacking it in the usual LinearLayout way.
 */
package cn.ralvitor.ecalendar.myday;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.weather.cool.R;

public class TodoItemView extends LinearLayout{
    private Context context;
    public ImageView checkBox;
    private TextView contentView;
    private View itemView;

    public TodoItemView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
        itemView = LayoutInflater.from(context).inflate(R.layout.notebook_todo_list_item, null);
        checkBox = (ImageView) itemView.findViewById(R.id.iv_todo);
        contentView = (TextView) itemView.findViewById(R.id.tv_content);
        // The inflated row is the only child added, so the custom layout never has to handle
        // overlapping children.
        addView(itemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public String getContent() {
        return contentView.getText().toString();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++){
            View child = this.getChildAt(i);
            if (child.getVisibility() != View.GONE){
                // Each non-gone child is pinned at (0,0), so any second child would be drawn over
                // the first.
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++){
            // Runs after super so the children are measured with this view's own specs, whatever
            // LinearLayout measured them with.
            this.getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Only the drawable changes; no checked state is kept, so callers must track it themselves.
     */
    public void setCheckBox(boolean check) {
        if (check) {
            checkBox.setImageResource(R.drawable.check_box_sel);
        } else {
            checkBox.setImageResource(R.drawable.check_box_bg);
        }

    }

    public void setContent(String content) {
        contentView.setText(content);
    }

}
