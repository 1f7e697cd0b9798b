/*
 * Wraps a plain Dialog holding a picture and three image buttons for grading, feedback and
 * closing, and reports the user's choice to a ThreeButtonListener passed to show. The
 * buttonClicked flag is shared between the button handlers and the dismiss listener, so a button
 * press is not also reported as a dismissal without a choice, while any other way of closing ends
 * in onDismissWithoutChoice.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.weather.cool.R;

public class ThreeButtonDialog {
    private Context context;
    private Dialog dialog;
    /**
     * Reset on each show; tells the dismiss listener whether a button closed the dialog.
     */
    private boolean buttonClicked = false;
    private ImageView feedbackButton, closeButton, gradeButton;
    private ImageView imageView;

    public ThreeButtonDialog(Context context) {
        this.context = context;
        dialog = new Dialog(this.context, R.style.no_background_dialog);
        View view = LayoutInflater.from(this.context).inflate(R.layout.three_btn_dialog, null);
        imageView = view.findViewById(R.id.imageView_threeBtn);
        gradeButton = view.findViewById(R.id.btn_threeBtn_grade);
        feedbackButton = view.findViewById(R.id.btn_threeBtn_feedback);
        closeButton = view.findViewById(R.id.iv_grade_close);
        // Outside touches do not close the dialog unless setCanceledOnTouchOutside changes this; a
        // back-press still dismisses it, which ends in onDismissWithoutChoice.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
    }

    public void show(final ThreeButtonListener listener) {
        // All listeners are replaced on each show, so only the latest listener is called, and
        // resetting the flag keeps a choice from an earlier showing from hiding this showing's
        // dismissal.
        buttonClicked = false;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!buttonClicked) {
                    listener.onDismissWithoutChoice();
                }
            }
        });
        gradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before dismiss so the dismiss listener sees a choice was made
                // and skips onDismissWithoutChoice.
                buttonClicked = true;
                listener.onGrade();
                dialog.dismiss();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClicked = true;
                listener.onClose();
                dialog.dismiss();
            }
        });
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClicked = true;
                listener.onFeedback();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void setCanceledOnTouchOutside(boolean isCancel) {
        dialog.setCanceledOnTouchOutside(isCancel);
    }

    /**
     * Receives one of the three button choices, or onDismissWithoutChoice when the dialog closes
     * without one.
     */
    public interface ThreeButtonListener {
        void onGrade();

        void onClose();

        void onFeedback();

        void onDismissWithoutChoice();
    }
}
