/*
 * Background job that deletes action-log rows older than a retention period in days. The period is
 * read from default shared preferences, with a resource value as the default. It runs through
 * AsyncTaskV2 and returns no result.
 */
package ru.mivera.lama.TMS.Batches;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.NetInteraction.AsyncTaskV2;
import ru.mivera.lama.TMS.R;

public class LogCleaner extends AsyncTaskV2<Void, Void> {
    private final Context context;

    public LogCleaner(Context _context) {
        super(_context);
        context = _context;
    }

    @Override
    public Void doInBackground(Void... arg0) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String strWriteToLogPeriod = sharedPreferences.getString(context.getString(R.string.prefKeyWriteToLogPeriod), context.getString(R.string.prefDefaultWriteToLogPeriod));
        try {
            Calendar cld = Calendar.getInstance();
            cld.setTime(new Date());
            // Subtracts the period in days from the current moment, so "30" gives a cutoff exactly
            // 30 days back. A null or non-numeric value throws here, is caught below, and nothing
            // is deleted.
            cld.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(Objects.requireNonNull(strWriteToLogPeriod)));
            Date startDate = new Date(cld.getTimeInMillis());
            DBHandler.getInstance(context).cleanActionLogOldData(startDate);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
