/*
 * Job service that polls the server for changed tasks and notifies the user about each one. Its
 * work call loops forever. Each pass builds a fresh check request with callbacks and runs it only
 * when a user number is stored and offline mode is off, then sleeps for a configured period. Every
 * task GUID returned triggers a separate fetch, and a successful fetch shows a notification. A
 * version-too-low answer logs the user out and opens the sign-in screen, while other failures are
 * ignored until the next pass.
 */
package ru.mivera.lama.TMS.Batches;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ru.mivera.lama.TMS.Activities.AuthActivity;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.NetInteraction.SM_CheckTaskUpdates;
import ru.mivera.lama.TMS.NetInteraction.SM_GetTask;
import ru.mivera.lama.TMS.NetInteraction.SOAPInteraction;
import ru.mivera.lama.TMS.R;

public class TaskUpdateService extends JobIntentService {

    Context curCtx;
    SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        curCtx = this;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * JobIntentService job id; it is kept distinct from the request-log service's id 3.
     */
    private static final int JOB_ID = 2;

    public static void enqueueWork (Context context, Intent intent) {
        enqueueWork(context, TaskUpdateService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        while (true) {
            SM_CheckTaskUpdates checkTaskUpdates = new SM_CheckTaskUpdates(this);
            checkTaskUpdates.setICheckTaskUpdates(new SOAPInteraction.ICheckTaskUpdates() {
                @Override
                public void onSuccess(ArrayList<String> taskGuidArr) {
                    // One fetch is started per GUID in list order; an empty list starts none.
                    for (int i=0; i<taskGuidArr.size(); i++) {
                        getTask(taskGuidArr.get(i));
                    }
                }

                @Override
                public void onCheckVersionFailure(String minAppVersion) {
                    // Clears the stored user with empty fields and the driver role, then opens
                    // AuthActivity carrying the minimum version so it can show why sign-in is
                    // needed.
                    Global.setPrefAuthUser(getApplicationContext(), "", "", "", "", Global.UserRole.Driver);
                    Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
                    intent.putExtra(Global.VERSION_TOO_LOW, true);
                    intent.putExtra(Global.MIN_APP_VERSION, minAppVersion);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // NEW_TASK is required because the activity is started from a service;
                    // CLEAR_TOP drops activities above an existing AuthActivity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                @Override
                public void onFailure(Exception ex) {

                }
            });

            // проверяем, что пользователь авторизован и в автономном режиме это приложение работать не может
            if (!Global.getPreferenceAuthUserNum(getApplicationContext()).equals("")
                    && !Global.getPrefOfflineMode(getApplicationContext())) {
                checkTaskUpdates.run(false);
            }

            try {
                TimeUnit.SECONDS.sleep(Integer.parseInt(sharedPreferences.getString(getString(R.string.prefKeyCheckTaskUpdatesPeriod), getString(R.string.prefDefaultCheckTaskUpdatesPeriod))));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void getTask(String taskGuid) {
        SM_GetTask getTask = new SM_GetTask(curCtx);

        getTask.setIGetTask(new SOAPInteraction.IGetTask() {
            @Override
            public void onSuccess(String taskPresentationStr) {
                displayNotification(taskPresentationStr);
            }

            @Override
            public void onFailure(Exception ex) {
            }
        });

        getTask.run(taskGuid, false);
    }

    protected void displayNotification(String taskPresentationStr) {
        // Notification channels exist only from API 26. Creating a channel with the same id on
        // every call does not add duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Global.TASK_UPDATED_CHANNEL, getString(R.string.NotifTaskUpdatedName), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(getString(R.string.NotifTaskUpdatedDesc));
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // The id rotates through 0 to 10: after 10 the stored value goes back to 0, and otherwise
        // it grows by one. This allows up to 11 update notifications at once, and the twelfth
        // reuses id 0. For example, a stored 4 is shown as id 4 and 5 is stored.
        int updateNotifId = Global.getPrefTaskUpdateNotifId(getApplicationContext());

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), Global.TASK_UPDATED_CHANNEL)
                .setSmallIcon(R.drawable.update_done)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.lama_logo_round))
                .setContentTitle(getString(R.string.taskUpdatedTitle))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(taskPresentationStr))
                .build();

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(updateNotifId, notification);

        Global.setPrefTaskUpdateNotifId(getApplicationContext(), updateNotifId == 10 ? 0 : updateNotifId+1);
    }
}
