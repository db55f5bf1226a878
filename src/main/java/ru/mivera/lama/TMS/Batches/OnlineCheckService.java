/*
 * Unbound service that repeatedly checks whether the configured server host answers and refreshes
 * a stored request-log count. Each start spawns two threads that do their work, sleep and then
 * call stopSelf. onDestroy starts the service again, so the cycle is start, check, sleep, stop,
 * restart. Results are shared only through preference values written via Global.
 */
package ru.mivera.lama.TMS.Batches;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;

import androidx.preference.PreferenceManager;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;

import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.R;

public class OnlineCheckService extends Service {
    Context curCtx;
    SharedPreferences sharedPreferences;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        curCtx = this;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pingService();
        calcRequestLogCount();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Restarting here is what keeps the cycle alive after stopSelf; an exception from
        // startService is swallowed and ends it.
        try {
            Intent intent = new Intent(getApplicationContext(),OnlineCheckService.class);
            startService(intent);
        } catch (Exception ignored) {
        }
    }

    void calcRequestLogCount() {
        new Thread(() -> {
            Global.setPrefRequestLogCount(curCtx, DBHandler.getInstance(curCtx).getRequestLogCount());
            try {
                TimeUnit.SECONDS.sleep(getResources().getInteger(R.integer.updateUIPeriod));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // stopSelf without a start id stops the service as soon as either thread reaches it.
            stopSelf();
        }).start();
    }

    void pingService() {
        new Thread(() -> {
            // In offline mode no check is made and the stored online status keeps its last value.
            if (!Global.getPrefOfflineMode(curCtx)) {
                try {
                    String url = sharedPreferences.getString(getString(R.string.prefKeyServerAddress), "");
                    Uri uri = Uri.parse(url);
                    // Only the host of the stored address is used, always on port 80. An empty
                    // address yields a null host, fails below and stores offline.
                    SocketAddress socketAddress = new InetSocketAddress(uri.getHost(), 80);
                    Socket socket = new Socket();
                    // Connecting within 1500 ms counts as online; a timeout, refusal or unresolved
                    // host lands in the catch and stores false.
                    socket.connect(socketAddress, 1500);
                    socket.close();

                    Global.setPrefOnlineStatus(curCtx, true);
                } catch (Exception ex) {
                    Global.setPrefOnlineStatus(curCtx, false);
                }
            }

            try {
                TimeUnit.SECONDS.sleep(Integer.parseInt(sharedPreferences.getString(getString(R.string.prefKeyCheckOnlinePeriod), getString(R.string.prefDefaultCheckOnlinePeriod))));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stopSelf();
        }).start();
    }
}
