/*
 * Shows a modal, indeterminate progress dialog built in code: a bold title line, hidden when no
 * title is set, above a row holding a spinner and a message. The setters only store values. show()
 * builds the AlertDialog from them the first time and holds it until dismiss(). dismiss() runs the
 * optional listener once, closes the dialog and drops the reference, so the next show() builds
 * afresh. Defaults are not cancelable, a message from resources and no title.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.mivera.lama.TMS.R;

public class ProgressDialogV2 {
    private String title;
    private String message;
    private boolean cancelable;

    private final Context       context;
    private       AlertDialog   dialog;
    /**
     * Cleared by dismiss(), so a listener serves one showing and must be set again for the next.
     */
    private       OnDismissListener onDismissListener;

    public interface OnDismissListener {
        @SuppressWarnings("unused")
        void onDismiss(AlertDialog dialog);
    }

    public ProgressDialogV2(Context _context) {
        context             = _context;
        onDismissListener   = null;
        dialog              = null;
        cancelable          = false;

        message = context.getString(R.string.progressMessageDefault);
        title   = null;
    }

    public void setCancelable(boolean _cancelable) {
        cancelable = _cancelable;
    }

    public void setMessage(String _message) {
        message = _message;
    }

    public void setTitle(String _title) {
        title = _title;
    }

    public void setOnDismissListener(OnDismissListener _onDismissListener) {
        onDismissListener = _onDismissListener;
    }

    /**
     * Does nothing while a dialog is held, so calling it twice shows one dialog. Setters used
     * after showing change nothing until after dismiss().
     */
    public void show() {
        if (dialog == null) {
            LinearLayout llDialog = new LinearLayout(context);
            llDialog.setOrientation(LinearLayout.VERTICAL);
            // Padding values here are in pixels, not density-independent units.
            llDialog.setPadding(30, 30, 30, 30);
            llDialog.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams (
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            llParam.gravity = Gravity.CENTER;
            // The same params object is also given to the title view, so both get wrap-content
            // size and centre gravity.
            llDialog.setLayoutParams(llParam);

            // Title
            TextView tvTitle = new TextView(context);
            tvTitle.setText(title != null ? title : "");
            tvTitle.setTextColor(context.getResources().getColor(R.color.colorBlack));
            // Text sizes are in scaled pixels, the TextView default unit.
            tvTitle.setTextSize(18);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvTitle.setPadding(0, 0, 0, 15);
            tvTitle.setLayoutParams(llParam);
            tvTitle.setVisibility(title != null ? View.VISIBLE : View.GONE);

            // Progress
            LinearLayout llProgressBar = new LinearLayout(context);
            llProgressBar.setOrientation(LinearLayout.HORIZONTAL);
            llProgressBar.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams llParam2 = new LinearLayout.LayoutParams (
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            llParam2.gravity = Gravity.CENTER;
            llProgressBar.setLayoutParams(llParam2);

            ProgressBar pbProgress = new ProgressBar(context);
            pbProgress.setIndeterminate(true);
            pbProgress.setPadding(0, 0, 30, 0);
            // llParam2 is shared by the row and the spinner; the message gets its own llParam3
            // with the same values.
            pbProgress.setLayoutParams(llParam2);

            LinearLayout.LayoutParams llParam3 = new LinearLayout.LayoutParams (
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            llParam3.gravity = Gravity.CENTER;
            TextView tvMessage = new TextView(context);
            tvMessage.setText(message);
            tvMessage.setTextColor(context.getResources().getColor(R.color.colorBlack));
            tvMessage.setTextSize(16);
            tvMessage.setLayoutParams(llParam3);

            llProgressBar.addView(pbProgress);
            llProgressBar.addView(tvMessage);

            llDialog.addView(tvTitle);
            llDialog.addView(llProgressBar);

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            // The cancel flag is fixed here, at build time.
            alert.setCancelable(cancelable);
            alert.setView(llDialog);

            dialog = alert.create();
            dialog.show();

            // window size is applied after the dialog is shown
            if (dialog.getWindow() != null) {
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width      = LinearLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.height     = LinearLayout.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(layoutParams);
            }
        }
    }

    public boolean isShowing() {
        // Also asks the AlertDialog itself, so a dialog that is held but was closed by other means
        // reads as not showing.
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {

            if (onDismissListener != null) {
                // The listener sees the dialog before it is closed.
                onDismissListener.onDismiss(dialog);
            }
            onDismissListener = null;
            dialog.dismiss();
            dialog  = null;
        }
    }
}
