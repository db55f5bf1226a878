/*
 * Runs one background job with a progress dialog around it. execute calls onPreExecute on the
 * caller's thread, which shows the dialog unless progress is turned off, then runs doInBackground
 * on a new thread. When that finishes, it posts either onPostExecute with the result or an error
 * toast to the main looper. The three setters only take effect if called before execute, because
 * onPreExecute reads them once. One dialog object per instance is shared by the pre, post and
 * error steps.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public abstract class AsyncTaskV2<Params, Result> {
    private final ProgressDialogV2 progressDialog;
    private final Context context;
    /**
     * Null means the dialog keeps its own default, which is not cancelable; only
     * setProgressDialogCancelable sets it.
     */
    private Boolean pgCancelable;
    /**
     * Null keeps the dialog's default message, taken from resources.
     */
    private String  pgMessage;
    private boolean showProgress;

    public AsyncTaskV2(Context _context) {
        progressDialog = new ProgressDialogV2(_context);
        context         = _context;
        pgCancelable    = null;
        pgMessage       = null;
        showProgress    = true;
    }

    public void setShowProgress(boolean _showProgress) {
        showProgress = _showProgress;
    }

    public void setProgressDialogCancelable(boolean _cancelable) {
        pgCancelable = _cancelable;
    }

    public void setProgressDialogMessage(String _message) {
        pgMessage = _message;
    }

    @SafeVarargs
    public final void execute(Params ...params) {
        onPreExecute();
        new Thread(() -> {
            try {
                Result result = doInBackground(params);
                // Posting to the main looper brings the result back to the UI thread, so
                // onPostExecute can touch views and dismiss the dialog.
                new Handler(Looper.getMainLooper()).post(() -> onPostExecute(result));
            } catch (Exception e) {
                // On an exception the progress dialog is closed and a toast with its message is
                // shown; onPostExecute is not called.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    Toast.makeText(context.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    @SuppressWarnings("unused")
    public void onPreExecute() {
        if (showProgress) {
            if (pgCancelable != null) {
                progressDialog.setCancelable(pgCancelable);
            }
            if (pgMessage != null) {
                progressDialog.setMessage(pgMessage);
            }
            progressDialog.show();
        }
    }

    @SuppressWarnings("unused")
    public void onPostExecute(Result result) {
        if (showProgress) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @SuppressWarnings("unused")
    public abstract Result doInBackground(Params ...params);
}
