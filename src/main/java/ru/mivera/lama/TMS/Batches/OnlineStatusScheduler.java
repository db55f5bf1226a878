/*
 * Timer task that, on each run, builds a fresh OnlineStatusChecker with progress display off and
 * executes it, so the given FinishListener is invoked once per tick.
 */
package ru.mivera.lama.TMS.Batches;

import android.content.Context;

import java.util.TimerTask;

public class OnlineStatusScheduler extends TimerTask {
    Context context;
    OnlineStatusChecker.FinishListener finishListener;

    public OnlineStatusScheduler(Context context, OnlineStatusChecker.FinishListener finishListener) {
        this.context = context;
        this.finishListener = finishListener;
    }

    @Override
    public void run() {
        OnlineStatusChecker osc = new OnlineStatusChecker(context, finishListener);

        osc.setShowProgress(false);

        osc.execute();
    }
}
