/*
 * Abstract base for screens that read barcodes from several sources and show an online/offline
 * indicator. The scanDevice preference, read by getParameters on each onResume, picks the source:
 * camera scanning through IntentIntegrator ("0"), a ScanManager laser ("1"), an EMDK scanner
 * ("2"), or broadcasts caught by three receivers that onResume registers and onPause unregisters.
 * Every source stores its text in barcodeStr and passes it to the subclass's processBarcode.
 * Alongside this, a Timer started in onPostCreate runs OnlineStatusScheduler, whose callback
 * redraws the indicator inside vgOnline, so subclasses must assign vgOnline before onPostCreate
 * runs.
 */
package ru.mivera.lama.TMS.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.device.ScanManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;

import ru.mivera.lama.TMS.Batches.OnlineCheckService;
import ru.mivera.lama.TMS.Batches.OnlineStatusScheduler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.R;

// тут все что нужно для работы со сканированием(камера, лазер Urovo три варианта), zebra
public abstract class BaseActivity extends AppCompatActivity implements EMDKManager.EMDKListener, Scanner.DataListener {

    // ключи параметров интента
    public static final String TASK_TYPE = "taskType";
    public static final String OPERATION_TYPE = "operationType";
    public static final String OPERATION_ID = "operationId";
    public static final String OPERATION_ID1C = "operationId1C";
    public static final String ADDRESS = "address";
    public static final String TASK_ROW_ID = "taskRowId";

    /**
     * Default preferences, set in onCreate and read by getParameters.
     */
    SharedPreferences sharedPreferences;
    // пропустить однократно создание сканера в onOpened
    boolean disableCreateEmdkManager = false;
    //для ZEBRA
    private Scanner scanner = null;
    /**
     * Set only in onOpened and cleared by destroyEmdkManager; while non-null, a manager is held
     * and must be released.
     */
    private EMDKManager emdkManager = null;
    //флаг что лазер включен
    boolean laserActive = false;
    // пункт меню, запросивший разрешение
    Integer itemCaller;
    // контейнер онлайн-оффлайн индикатора
    ViewGroup vgOnline;
    /**
     * Handed to Timer.schedule, so it is a TimerTask; a TimerTask can be scheduled only once,
     * which holds here because onPostCreate runs once per activity.
     */
    OnlineStatusScheduler onlineStatusCheck;
    /**
     * Static reference reassigned in both onCreate and onResume, so it points to the most recently
     * created or resumed screen.
     */
    public static BaseActivity instance;
    // таймер проверки на онлайн
    Timer onlineStatusCheckTimer;
    /**
     * Becomes true only after a camera result has gone through processBarcode without throwing;
     * nothing in this class resets it.
     */
    boolean fromCamera = false;
    // способ сканирования баркодов
    String scanDevice;
    //для Urovo
    ScanManager mScanManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Sets the static instance, loads preferences, routes back presses and builds the status
        // task, but leaves the timer unscheduled until onPostCreate.
        instance = this;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // обработка кнопки "назад"
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back presses go through onBackAction, so a subclass that overrides it changes
                // both the back button and the error exits that call it.
                onBackAction();
            }
        });

        // периодически проверяем статус и отображаем онлайн-оффлайн режим
        onlineStatusCheck = new OnlineStatusScheduler(this, () -> {

            // The views are looked up again on every tick; the callback dereferences vgOnline, so
            // it must not run before vgOnline is set.
            LinearLayout onlineLayout = vgOnline.findViewById(R.id.llOnlineIndicator);
            TextView onlineTxt = vgOnline.findViewById(R.id.tvOnline);
            TextView logCountTxt = vgOnline.findViewById(R.id.tvRequestLogCount);
            View onlineCircle = vgOnline.findViewById(R.id.vOnline);

            logCountTxt.setVisibility(View.VISIBLE);
            logCountTxt.setText(String.valueOf(Global.getPrefRequestLogCount(this)));

            // There are three states: with offline mode on, disable_img and offlineMode are shown
            // whatever the online status is; otherwise the online status picks online_img or
            // offline_img. The layout is made visible in all three cases.
            if (!Global.getPrefOfflineMode(this)) {
                if (Global.getPrefOnlineStatus(this)) {
                    onlineLayout.setVisibility(View.VISIBLE);
                    onlineCircle.setBackground(ContextCompat.getDrawable(this, R.drawable.online_img));
                    onlineTxt.setText(getString(R.string.online));
                } else {
                    onlineLayout.setVisibility(View.VISIBLE);
                    onlineCircle.setBackground(ContextCompat.getDrawable(this, R.drawable.offline_img));
                    onlineTxt.setText(getString(R.string.offline));
                }
            } else {
                onlineLayout.setVisibility(View.VISIBLE);
                onlineCircle.setBackground(ContextCompat.getDrawable(getAppContext(), R.drawable.disable_img));
                onlineTxt.setText(getString(R.string.offlineMode));
            }
        });
        onlineStatusCheckTimer = new Timer();
    }

    // долгим кликом на индикаторе переключаем оффлайн-режим
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // запускаем периодическую проверку онлайн-оффлайн режима
        onlineStatusCheckTimer.schedule(onlineStatusCheck, 0, getResources().getInteger(R.integer.checkOnlinePeriod));

        // Returning true consumes the long click, so no ordinary click fires after it.
        vgOnline.setOnLongClickListener(v -> {

            View onlineCircle = vgOnline.findViewById(R.id.vOnline);
            TextView onlineTxt = vgOnline.findViewById(R.id.tvOnline);
            // The mode is read when the dialog opens, and the button handler acts on this
            // snapshot.
            boolean prefOfflineMode = Global.getPrefOfflineMode(getAppContext());

            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {

                // Only the positive button acts. Turning offline mode on redraws the indicator at
                // once; turning it off only writes the preference and leaves the redraw to the
                // next timer tick.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (!prefOfflineMode) {
                        Global.setPrefOfflineMode(getAppContext(), true);
                        onlineCircle.setBackground(ContextCompat.getDrawable(getAppContext(), R.drawable.disable_img));
                        onlineTxt.setText(getString(R.string.offlineMode));
                    } else {
                        Global.setPrefOfflineMode(getAppContext(), false);
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.attention));
            builder.setMessage(prefOfflineMode
                    ? getString(R.string.disableOfflineModeQ) : getString(R.string.enableOfflineModeQ));
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.cancel, dialogClickListener);
            builder.show();
            return true;
        });
    }

    // получаем нужные параметры из настроечных
    public void getParameters() {
        // Falls back to the resource default when the preference is missing, so scanDevice is
        // non-null after this call.
        scanDevice = sharedPreferences.getString(
                getString(R.string.prefKeyScanDevice), getString(R.string.prefDefaultScanDevice));
    }

    public void onBackAction() {
        // Default exit, also used by onResume, initScan and initEmdkManager when the chosen
        // scanner cannot be used.
        finish();
    }

    public void showInfoMessage(String info, Boolean playSound) {

        // The flag is a Boolean unboxed here, so it must not be null.
        if (playSound) {
            playBadSound();
        }
        Toast.makeText(getApplicationContext(), info, Toast.LENGTH_LONG).show();
    }


    public void eventAdapterLongClick() {
        // Stub for subclasses to override; it only reports methodNotImplemented with the error
        // sound.
        showInfoMessage(getAppContext().getString(R.string.methodNotImplemented), true);
    }

    public void eventAdapterClick() {
        showInfoMessage(getAppContext().getString(R.string.methodNotImplemented), true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        instance = this;
        try {
            // Any failure to start OnlineCheckService is swallowed so that resume continues;
            // onPause stops the service.
            startService(new Intent(getApplicationContext(), OnlineCheckService.class));
        } catch (Exception ignored) {

        }

        // извлекаем параметры из настроечных xml-файлов
        getParameters();
        //создаем emdk для Zebra
        initEmdkManager();
        // initEmdkManager acts only for "2" and initScan only for "1", and both read scanDevice,
        // which getParameters has just filled.
        initScan();

        // For "3" and "4" the check looks only at installed packages; when none match, the screen
        // finishes and a message with the error sound is shown, but resume still goes on to
        // register the receivers.
        if (scanDevice.equals("3") && !checkAtolE3Device()) {
            onBackAction();
            showInfoMessage(getAppContext().getString(R.string.laserAtolE3NotFound), true);
        }

        if (scanDevice.equals("4") && !checkHWN6603Device()) {
            onBackAction();
            showInfoMessage(getAppContext().getString(R.string.laserHWN6603NotFound), true);
        }

        // для Urovo включим прослушку
        IntentFilter filterInt = new IntentFilter(UROVO_SCAN_ACTION);
        // All three receivers are registered on every resume, whatever scanDevice is, and exported
        // so other apps' broadcasts reach them; this keeps them balanced with the three
        // unconditional unregisterReceiver calls in onPause.
        ContextCompat.registerReceiver(this, urovoReceiver, filterInt, ContextCompat.RECEIVER_EXPORTED);

        // для Atol E3 включим прослушку
        filterInt = new IntentFilter(ATOL_E3_SCAN_ACTION);
        ContextCompat.registerReceiver(this, atolE3Receiver, filterInt, ContextCompat.RECEIVER_EXPORTED);

        // для HW и Cnxt N6603 включим прослушку
        filterInt = new IntentFilter(HW_N6603_SCAN_ACTION);
        ContextCompat.registerReceiver(this, hwN6603Receiver, filterInt, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // освобождаем Zebra если необходимо: сканер уходит вместе с менеджером, onResume откроет новый
        destroyScanner();
        destroyEmdkManager();
        // Matches the startService call in onResume.
        stopService(new Intent(this, OnlineCheckService.class));
        //  для Urovo выклучим прослушку и освободим сканер
        if (mScanManager != null) {
            // Only decoding stops; initScan creates a fresh ScanManager on the next resume.
            mScanManager.stopDecode();
        }

        unregisterReceiver(urovoReceiver);
        unregisterReceiver(atolE3Receiver);
        unregisterReceiver(hwN6603Receiver);
    }

    // широковещательные данные от встроенного сканера Urovo
    protected static final String UROVO_SCAN_ACTION = "urovo.rcv.message";
    protected BroadcastReceiver urovoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras are read under the keys "barocode", "length" and "barcodeType"; with no
            // byte array the broadcast is ignored.
            byte[] barcode = intent.getByteArrayExtra("barocode");
            if (barcode == null) {
                return;
            }
            int barocodelen = intent.getIntExtra("length", 0);
            // An out-of-range length falls back to the whole array: 12 bytes with a length of 20
            // decode all 12. A missing length defaults to 0, which passes the check and yields an
            // empty string.
            if (barocodelen < 0 || barocodelen > barcode.length) {
                barocodelen = barcode.length;
            }
            byte temp = intent.getByteExtra("barcodeType", (byte) 0);
            Log.i("debug", "----codetype--" + temp);
            barcodeStr = new String(barcode, 0, barocodelen);
            processBarcode(barcodeStr);
            // Clearing the flag makes the next scan() press start a new decode instead of stopping
            // one.
            laserActive = false;
        }
    };

    // широковещательные данные от сканера Atol E3
    protected static final String ATOL_E3_SCAN_ACTION = "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST";
    protected BroadcastReceiver atolE3Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // If the extra is absent, getStringExtra gives null and processBarcode receives null.
            barcodeStr = intent.getStringExtra("EXTRA_BARCODE_DECODING_DATA");
            processBarcode(barcodeStr);
        }
    };

    // широковещательные данные от сканного двигла N6603
    protected static final String HW_N6603_SCAN_ACTION = "scan.rcv.message";
    protected BroadcastReceiver hwN6603Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            barcodeStr = intent.getStringExtra("barcodeData");
            processBarcode(barcodeStr);
        }
    };

    // непосредственно обработка отсканинного баркода
    public abstract void processBarcode(String result);

    // обработка нажатия Enter
    public void pressEnterBtn() {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the ACTION_DOWN of Enter is consumed and calls pressEnterBtn; its ACTION_UP and
        // every other key go to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            pressEnterBtn();
        } else {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    // обработка результата запроса разрешений
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only Global.REQUEST_PERMISSION_CODE is handled here, and only the first permission of
        // the request is checked.
        switch (requestCode) {
            case Global.REQUEST_PERMISSION_CODE:
                // прерванный запрос приходит с пустыми массивами: считаем его отменой
                if (grantResults.length == 0) break;
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        // After the write permission is granted, the action is picked by the menu
                        // item that asked: itemCopyDB exports the database, itemSaveLog saves the
                        // action log, and any other value does nothing.
                        if (itemCaller != null) {
                            if (itemCaller == R.id.itemCopyDB) {
                                showInfoMessage(Global.exportDB(getString(R.string.dbName), this), true);
                            } else if (itemCaller == R.id.itemSaveLog) {
                                showInfoMessage(ru.mivera.lama.TMS.Log.saveActionLog(this), true);
                            }
                        }
                    }
                } else {
                    showInfoMessage(String.format(getString(R.string.permission_denied), permissions[0]), true);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // воспроизведем нужный звук в зависимости от имени файла
    private void playSound(String fileName) {
        try {
            // The file is read from the app's assets, and the player releases itself through the
            // completion listener once playback ends.
            MediaPlayer mp = new MediaPlayer();
            AssetFileDescriptor afd = getAssets().openFd(fileName);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.prepare();
            mp.setLooping(false);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playBadSound() {
        // Plays the asset file error.ogg through playSound.
        playSound("error.ogg");
    }

    public void scanBarcodeCamera() {
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setCameraId(0); // 0 - back camera, 1 - front camera
        intentIntegrator.setPrompt(getAppContext().getString(R.string.barcodeScanProcess));
        intentIntegrator.setBeepEnabled(true); // звук при сканировании
        intentIntegrator.setOrientationLocked(false); // ориентация не фиксируется
        intentIntegrator.setBarcodeImageEnabled(true); // возвращать изображение кода
        intentIntegrator.initiateScan();
    }

    // результат сканирования камерой
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result with no data intent is ignored. parseActivityResult returns null for request
        // codes other than the scanner's own, so any other result that carries data shows
        // scanDataError.
        if (data != null) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                try {
                    barcodeStr = result.getContents();
                    processBarcode(barcodeStr);
                    // The flag is set only after processBarcode returns; an exception from it
                    // shows errorTryAgain instead.
                    fromCamera = true;
                } catch (Exception e) {
                    showInfoMessage(getAppContext().getString(R.string.errorTryAgain), true);
                }
            } else {
                showInfoMessage(getAppContext().getString(R.string.scanDataError), true);
            }
        }
    }

    public void onActivityResultPostProcess(String data) {
        // Stub for subclasses; by default it only reports methodNotImplemented.
        showInfoMessage(getAppContext().getString(R.string.methodNotImplemented), true);
    }

    // обработка нажатия на кнопку Сканирования
    public void scan() {
        // если при использовании камеры и отсутствии ее, выведем ошибку
        if (scanDevice.equals("0") && !Global.haveCamera(this)) {
            showInfoMessage(getAppContext().getString(R.string.cameraNotFound), true);
            return;
        }

        // The camera check above runs before the switch, and values with no case, such as "4", do
        // nothing on press.
        switch (scanDevice) {
            case "0":
                scanBarcodeCamera();
                break;
            // проверяем второе нажатие для сброс. некоторые при выключении лазера кидают сигнал
            case "1":
                // The press toggles: the first press sets laserActive and starts a decode, and a
                // second press before a broadcast arrives stops it. If initScan left mScanManager
                // null, a press only clears the flag.
                if (laserActive || mScanManager == null) {
                    laserActive = false;
                    if (mScanManager != null) mScanManager.stopDecode();
                } else {
                    laserActive = true;
                    scanBarcodeLaser();
                }
                break;
            //для zebra и Atol E3 сканируем кнопкой
            case "2":
            case "3":
                showInfoMessage(getAppContext().getString(R.string.useScanByButton), true);
                break;
        }
    }

    protected boolean checkUrovoLaser() {
        boolean res;
        try {
            // As a side effect, mScanManager is replaced by the probe instance, or set to null
            // when the probe throws.
            mScanManager = new ScanManager();
            mScanManager.getScannerState();
            res = true;
        } catch (Exception e) {
            mScanManager = null;
            res = false;
        }
        return res;
    }

    //для Urovo
    protected void initScan() {
        if (Objects.equals(scanDevice, "1")) {
            try {
                // Any failure while opening leaves mScanManager null, finishes the screen and
                // reports the missing laser.
                mScanManager = new ScanManager();
                mScanManager.openScanner();
                mScanManager.switchOutputMode(0);
            } catch (Exception e) {
                mScanManager = null;
                onBackAction();
                showInfoMessage(getAppContext().getString(R.string.laserUrovoNotFound), true);
            }
        }
    }

    protected void scanBarcodeLaser() {
        if (Objects.equals(scanDevice, "1")) {
            // Decoding is stopped, then after a 100 ms pause on the calling thread it is started
            // again; mScanManager must be non-null, which scan() checks before calling this.
            mScanManager.stopDecode();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mScanManager.startDecode();
        }
    }


    //Для Zebra ниже
    private void initializeScanner() throws ScannerException {
        // The null guard stops a second listener from being added; emdkManager must already be set
        // by onOpened. With the HARD trigger type, read() arms a single read that the device
        // trigger fires.
        if (scanner == null) {
            BarcodeManager barcodeManager =
                    (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
            scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
            scanner.addDataListener(this);
            // Hard trigger.
            scanner.triggerType = Scanner.TriggerType.HARD;
            scanner.enable();
            scanner.read();
        }
    }

    // освобождение сканера
    public void destroyScanner() {
        try {
            if (scanner != null) {
                // The listener is removed before disabling, and the field is cleared so
                // initializeScanner can build a new scanner.
                scanner.removeDataListener(this);
                scanner.disable();
                scanner = null;
            }
        } catch (ScannerException e) {
            e.printStackTrace();
        }
    }

    public void initEmdkManager() {
        //создаем emdk только если распознали устройство как Zebra
        if (scanDevice.equals("2")) {
            try {
                // A manager is requested only when no request is recorded; destroyEmdkManager
                // clears emdkResults, and it does so only while a manager is held. When the status
                // is not SUCCESS or the call throws, the screen finishes with a silent message.
                if (emdkResults == null) {
                    emdkResults = EMDKManager.getEMDKManager(getApplicationContext(), BaseActivity.this);
                    if (emdkResults.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
                        onBackAction();
                        showInfoMessage(getString(R.string.laserZebraNotInit), false);
                    }
                }
            } catch (Exception e) {
                onBackAction();
                showInfoMessage(getString(R.string.laserZebraNotInit), false);
            }
        }
    }

    /**
     * Result of the last getEMDKManager call, also used as the marker that a request has already
     * been made.
     */
    EMDKResults emdkResults;

    public void destroyEmdkManager() {
        if (emdkManager != null) {
            // Clearing both fields lets the next initEmdkManager request a new manager.
            emdkManager.release();
            emdkManager = null;
            emdkResults = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic status checks; the EMDK manager is released here as well as in
        // onPause.
        onlineStatusCheckTimer.cancel();
        destroyEmdkManager();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Calling this again after onPause is harmless, because destroyScanner does nothing once
        // scanner is null.
        destroyScanner();
    }

    //region implemented interface methods

    //I. EMDKManager callbacks
    @Override
    public void onOpened(EMDKManager emdkManager) {

        // One-shot skip: while the flag is set, the next opened manager is not stored and no
        // scanner is made, and the flag is cleared.
        if (disableCreateEmdkManager) {
            disableCreateEmdkManager = false;
            return;
        }
        this.emdkManager = emdkManager;
        // Acquire the barcode manager resources
        try {
            // Failures are only printed, which can leave the scanner null until the next manager
            // opens.
            initializeScanner();
        } catch (ScannerException e) {
            e.printStackTrace();
        }

    }

    //II. EMDKListener methods
    @Override
    public void onClosed() {
        // Release all the resources
        destroyEmdkManager();
    }

    /**
     * Last decoded text from whichever source reported most recently; every path writes it before
     * calling processBarcode.
     */
    String barcodeStr;

    //III. Scanner Data Listener methods
    @Override
    public void onData(ScanDataCollection scanDataCollection) {
        try {
            // Reinitialize scanner to continue scanning.
            if (!scanner.isReadPending()) {
                initializeScanner();
            }
            if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {

                ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();
                // Only the last item survives the loop: with two ScanData entries, only the second
                // reaches processBarcode.
                for (ScanDataCollection.ScanData data : scanData) {
                    barcodeStr = data.getData();
                }
                // processBarcode runs on the main looper, and the runnable reads barcodeStr when
                // it runs, not when it was posted.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        processBarcode(barcodeStr);
                    }
                });
            }
            // After every callback, successful or not, the scanner and manager are torn down and a
            // new manager is requested; its onOpened then builds a fresh scanner for the next
            // scan.
            destroyScanner();
            destroyEmdkManager();

            // The status of this new request is stored but not checked here.
            emdkResults = EMDKManager.getEMDKManager(getApplicationContext(), BaseActivity.this);

        } catch (ScannerException e) {
            e.printStackTrace();
        }
    }
//endregion implemented interface methods

    //возвращаем контекст приложения
    public Context getAppContext() {
        // Returns the activity itself rather than the application context.
        return this;
    }


    public boolean checkAtolE3Device() {
        // Returns true as soon as one of the two listed package names is installed; an empty list
        // yields false.
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
        boolean atolPkg = false;
        for (ApplicationInfo info: packages) {
            if (info.packageName.equals("com.xcheng.scannere3") || info.packageName.equals("ru.atol.barcodeservice")) {
                atolPkg = true;
                break;
            }
        }
        return atolPkg;
    }

    public boolean checkHWN6603Device() {
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
        boolean hwN6603 = false;
        for (ApplicationInfo info: packages) {
            // Works like checkAtolE3Device but matches a different pair of package names.
            if (info.packageName.equals("com.bld.server.scan") || info.packageName.equals("com.android.server.blovedream")) {
                hwN6603 = true;
                break;
            }
        }
        return hwN6603;
    }
}
