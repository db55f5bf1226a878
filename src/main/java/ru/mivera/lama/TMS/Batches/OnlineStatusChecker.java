/*
 * AsyncTask wrapper whose background step returns null at once. Its only effect is calling the
 * given FinishListener from onPostExecute, which lets OnlineStatusScheduler fire that listener on
 * each timer tick.
 */
package ru.mivera.lama.TMS.Batches;

import android.content.Context;

import ru.mivera.lama.TMS.NetInteraction.AsyncTaskV2;

public class OnlineStatusChecker extends AsyncTaskV2<Void, Void> {
    private final FinishListener finishListener;

    public OnlineStatusChecker(Context context, FinishListener finishListener) {
        super(context);
        this.finishListener = finishListener;
    }

    @Override
    public Void doInBackground(Void... voids) {
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        finishListener.processFinish();
    }

    public interface FinishListener {
        void processFinish();
    }
}
