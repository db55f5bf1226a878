/*
 * Timer task that, on each run, starts a new LogCleaner with progress display off, so every tick
 * uses a fresh cleaner.
 */
package ru.mivera.lama.TMS.Batches;

import android.content.Context;

import java.util.TimerTask;

public class LogCleanScheduler extends TimerTask {
    Context context;

    public LogCleanScheduler(Context _context) {
        context = _context;
    }

    @Override
    public void run() {
        LogCleaner logCleaner = new LogCleaner(context);
        logCleaner.setShowProgress(false);

        logCleaner.execute();
    }
}
