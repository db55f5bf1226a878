/*
 * Collects the app's shared helpers as static members: date formats and a sentinel date, enums for
 * tasks, dictionaries, operations, statuses and user roles, converters from constant names to
 * enums and from enums to Russian display labels, value checks, a SOAP list converter, wrappers
 * around the default SharedPreferences and a database file export. Enum constants are exchanged
 * and stored as their names, so the string2* methods and UserRole.valueOf map those names back,
 * falling back to None where that constant exists. Each preference getter pairs with a setter
 * through the same resource key and supplies its own default when the key is absent.
 */
package ru.mivera.lama.TMS;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;

import ru.mivera.lama.TMS.Objects.ShipPlaceObject;

public class Global {
    /**
     * Each formatter is one shared static instance built with Locale.US, so digits and separators
     * do not change with the device language; sdfDateTimeUTS puts a literal T between date and
     * time and adds no zone suffix.
     */
    public static SimpleDateFormat sdfTime22Colon = new SimpleDateFormat("HH:mm", Locale.US);
    public static SimpleDateFormat sdfDate422Dash = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat sdfDate224Dot = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    public static SimpleDateFormat sdfDateTimeUTS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    public static SimpleDateFormat sdfDate422DashTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Sentinel for an absent or failed date: the Date(year, month, day) constructor counts years
     * from 1900 and months from 0, so this is the first of January 1900 at local midnight. Callers
     * compare getTime() against it, as Log.saveActionLog does, instead of testing for null.
     */
    public static Date dateNull = new Date(0, 0, 1);

    public static final String MIN_APP_VERSION = "minAppVersion";
    public static final String VERSION_TOO_LOW = "versionTooLow";

    public static final String TASK_UPDATED_CHANNEL = "TaskUpdatedChannel";

    /**
     * Request code passed by getSelfPermission, so the activity's permission-result callback can
     * match the answer against this value.
     */
    public static final int REQUEST_PERMISSION_CODE = 100;

    /** Задачи / справочники */
    public enum LoadDataType {
        Tasks, Dictionaries
    }

    /**
     * Only OperationDone and TaskDone have their own label in getSOAPMethodRusName; every other
     * constant falls to the default text.
     */
    public enum SOAPMethod {
        LogIn, ChangePassword, GetTaskList, GetDictionary, OperationDone, TaskDone, GetOperation, GetTask, CheckTaskUpdates, CheckShipPlace,
        AssembleOrder, DisassembleOrder, CheckBarcode, GetATemporaryArrivingTime
    }

    /** Статус задачи */
    public enum TaskStatus {
        New, InWork, Done
    }

    /** Тип задачи */
    public enum TaskType {
        /**
         * None is what string2TaskType returns for any unrecognised name, and getTaskTypeRusName
         * maps it to an empty string.
         */
        None, RouteSheet, AssembleSP, DisassembleSP
    }

    /** Тип справочника */
    public enum DictType {
        None, ShipPlace
    }

    /** Тип операции в задаче */
    public enum OperationType {
        None, Loading, Uploading
    }

    /** Статус операции в задаче */
    public enum OperationStatus {
        New, InWork, Done, Error
    }

    /** Статус заказа для перемещения */
    public enum TransOrderStatus {
        New, InWork, Done
    }

    /** Статус грузоместа */
    public enum ShipPlaceStatus {
        New, Done
    }

    /** Роль пользователя в программе */
    public enum UserRole {
        /**
         * Saved in preferences by constant name and read back with valueOf, so renaming a constant
         * makes a previously saved role fail to parse in getPreferenceAuthUserRole.
         */
        Driver, Admin, Shop, StockMan
    }

    /**
     * True when the device reports any camera, front or back, through the FEATURE_CAMERA_ANY
     * system feature.
     */
    public static boolean haveCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** Отформатировать пароль для вывода */
    public static String getPasswordView(String password) {
        // An empty password gets a fixed placeholder text instead of zero stars; a null password
        // throws NullPointerException here.
        if (password.length() == 0)
            return "Не заполнено";

        int passwordLength = password.length();

        // Masks by length only: one asterisk per character, so abc12 becomes five asterisks.
        final StringBuilder stars = new StringBuilder(passwordLength);
        for (int i = 0; i < passwordLength; i++) {
            stars.append('*');
        }

        return stars.toString();
    }

    /** Перевод массива "типа" задач или справочников в обычную строку, с переделыванием в русские названия или без*/
    public static String getArrayParamString(Set<String> params, boolean rusName, LoadDataType ldt) {
        // Items come out in the iteration order of the Set passed in, which depends on its
        // implementation.
        String[] simpleArray  = params.toArray(new String[params.size()]);
        StringBuilder stringBuilder = new StringBuilder();

        String strParam;

        for (String param : simpleArray) {
            // With rusName, each stored name is converted to its enum and then to its display
            // label; an unknown name becomes None and so an empty label. A null ldt matches
            // neither branch and makes the whole result empty.
            if (rusName) {
                if (ldt == LoadDataType.Tasks)
                    strParam = Global.getTaskTypeRusName(string2TaskType(param));
                else if (ldt == LoadDataType.Dictionaries)
                    strParam = Global.getDictTypeRusName(string2DictType(param));
                else
                    return "";
            } else
                strParam = param;

            // A comma is prepended only once the builder already holds text, so RouteSheet and
            // AssembleSP without rusName give RouteSheet,AssembleSP; an empty first label leaves
            // no leading comma, but an empty later label still adds a trailing one.
            if (stringBuilder.length() != 0)
                strParam = "," + strParam;

            stringBuilder.append(strParam);
        }

        return stringBuilder.toString();
    }

    /* Получение расшифровок элементов перечислений */

    /** Вывод русского наименования метода SOAP */
    public static String getSOAPMethodRusName(SOAPMethod method) {
        // Switching on a null enum throws NullPointerException; the same holds for every label
        // method below.
        switch (method) {
            case OperationDone:     return "Завершить операцию";
            case TaskDone:          return "Завершить задание";
            default:                return "Не определено";
        }
    }

    /** Вывод русского наименования типа задачи */
    public static String getTaskTypeRusName(TaskType taskType) {
        switch (taskType) {
            case RouteSheet:    return "Маршрутные листы";
            case AssembleSP:    return "Объединение грузомест";
            case DisassembleSP: return "Разъединение грузомест";
            default:            return "";
        }
    }

    public static TaskType string2TaskType(String taskTypeName) {
        // Matching is exact and case-sensitive on the constant names; a null name throws
        // NullPointerException from the string switch.
        switch (taskTypeName) {
            case "RouteSheet":      return TaskType.RouteSheet;
            case "AssembleSP":      return TaskType.AssembleSP;
            case "DisassembleSP":   return TaskType.DisassembleSP;
            default:                return TaskType.None;
        }
    }

    /** Вывод русского наименования типа справочника */
    public static String getDictTypeRusName(DictType dictType) {
        switch (dictType) {
            case ShipPlace:     return "Типы грузомест";
            default:            return "";
        }
    }

    public static DictType string2DictType(String dictTypeName) {
        switch (dictTypeName) {
            case "ShipPlace":   return DictType.ShipPlace;
            default:            return DictType.None;
        }
    }

    /** Вывод русского наименования типа операции */
    public static String getOperationTypeRusName(OperationType operationType) {
        switch (operationType) {
            case Loading:   return "Погрузка";
            case Uploading: return "Разгрузка";
            // Unlike the other label methods, None has its own dash label here, so an operation of
            // unknown type still shows a visible placeholder.
            case None:      return "-";
            default:        return "";
        }
    }

    public static OperationType string2OperationType(String operationTypeName) {
        switch (operationTypeName) {
            case "Loading":     return OperationType.Loading;
            case "Uploading":   return OperationType.Uploading;
            default:            return OperationType.None;
        }
    }

    /** Вывод русского наименования статуса операции */
    public static String getOperationStatusRusName(OperationStatus operationStatus) {
        switch (operationStatus) {
            case New:       return "Создано";
            case InWork:    return "В работе";
            case Done:      return "Завершено";
            case Error:     return "Ошибка";
            default:        return "";
        }
    }

    /** Вывод русского наименования статуса заказа для перемещения */
    public static String getTransOrderStatusRusName(TransOrderStatus transOrderStatus) {
        switch (transOrderStatus) {
            case New:       return "Создано";
            case InWork:    return "В работе";
            case Done:      return "Завершено";
            default:        return "";
        }
    }

    /** Вывод русского наименования статуса грузоместа */
    public static String getShipPlaceStatusRusName(ShipPlaceStatus shipPlaceStatus) {
        switch (shipPlaceStatus) {
            case New:       return "Создано";
            case Done:      return "Завершено";
            default:        return "";
        }
    }

    /* Преобразования и проверки значений */

    /** Разность двух дат как время "HH:mm" (часы и минуты разности); при ошибке возвращается dateNull */
    public static Date dateSubtracting(Date date1, Date date2) {
        // Starts from dateNull so that any failure, such as a null argument or text the formatter
        // rejects, returns the sentinel instead of throwing.
        Date res = Global.dateNull;

        try {
            long diff = date1.getTime() - date2.getTime();
            // The difference in milliseconds is split into whole hours (diff / 3600000) and
            // leftover minutes (diff / 60000 % 60), seconds dropped, then parsed back as HH:mm.
            // Example: 9300000 ms gives 2 and 35, text 02:35, a Date at 02:35 local time on the
            // epoch day. The formatter is lenient by default, so hours above 23 roll into the
            // following day.
            res = Global.sdfTime22Colon.parse(String.format(Locale.US, "%02d:%02d", diff / 3600000, diff / 60000 % 60));
        } catch (Exception ignored) {
        }

        return res;
    }

    /** Проверить версию приложения */
    public static boolean checkAppVersion(Context cntx, String minAppVersion) {
        String appVersion;

        // If the own package cannot be looked up, the check passes rather than blocking the user.
        try {
            PackageManager manager = cntx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(cntx.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }

        // Both versions are split on dots and padded with zeros to at least three parts, so 1.2
        // compares as 1.2.0; parts beyond the third are ignored.
        ArrayList<String> cV = new ArrayList<>(Arrays.asList(appVersion.split("\\.")));
        while (cV.size() < 3)
            cV.add("0");

        ArrayList<String> mV = new ArrayList<>(Arrays.asList(minAppVersion.split("\\.")));
        while (mV.size() < 3)
            mV.add("0");

        // Compares part by part as integers, and the first differing part decides: 1.10.0 against
        // a minimum of 1.9 returns true at the second part, 1.2 against 1.10.0 returns false. A
        // part that is not a plain integer, such as 2-beta, throws NumberFormatException, which is
        // not caught.
        for (int i = 0; i < 3; i++)
            if (Integer.parseInt(cV.get(i)) > Integer.parseInt(mV.get(i)))
                return true;
            else if (Integer.parseInt(cV.get(i)) < Integer.parseInt(mV.get(i)))
                return false;

        // Equal versions meet the minimum.
        return true;
    }

    /** Проверка роли пользователя */
    public static boolean checkUserRole(String userRole) {
        try {
            // valueOf is case-sensitive and must match a constant name exactly, so Driver passes
            // and driver does not; a null role throws NullPointerException, which this catch does
            // not cover.
            Global.UserRole.valueOf(userRole);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Форматировать номер телефона */
    public static String formatPhoneNumber(String phone) {

        // Accepts only two forms: 8 followed by ten digits, or +7 followed by ten digits, and
        // isGlobalPhoneNumber must also accept the text. The last ten digits are kept and prefixed
        // with +7, so 89161234567 becomes +79161234567; spaces, dashes or any other length give an
        // empty string.
        if (((phone.startsWith("8") && phone.length() == 11) || (phone.startsWith("+7") && phone.length() == 12))
                && PhoneNumberUtils.isGlobalPhoneNumber(phone))
            return String.format("+7%s", phone.substring(phone.length() - 10));
        else
            return "";
    }

    /** Установить требуемые разрешения */
    public static boolean getSelfPermission(String permission, Activity activity) {

        // When the permission is missing, the request is only started here; the answer arrives
        // later in the activity's permission-result callback with REQUEST_PERMISSION_CODE, so
        // false means not granted yet rather than refused.
        if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, Global.REQUEST_PERMISSION_CODE);
            return false;
        }

        return true;
    }

    /** Название устройства для сканирования */
    public static String getCurScanDeviceName(Context context) {
        // The preference holds an index into the scanDevices string array as text; an absent key
        // reads as 1 and a null value as 0. A non-numeric value or an index outside the array
        // throws instead of falling back.
        String scanDevValue = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefKeyScanDevice), "1");

        return context.getResources().getStringArray(R.array.scanDevices)
                [Integer.parseInt(scanDevValue == null ? "0" : scanDevValue)];
    }


    /* Преобразование SOAP-объектов в обычные массивы */

    /** Преобразовать SoapObject shipPlaceList (список грузомест) в ArrayList<ShipPlaceObject> */
    public static ArrayList<ShipPlaceObject> shipPlaceListSOAPToArrayList(SoapObject shipPlaceList) {
        // Element names are read from resources through the application context, so the method
        // needs no Context argument.
        Context cntx = TMSApp.getAppContext();

        ArrayList<ShipPlaceObject> shipPlaces = new ArrayList<>();

        // Each child property is cast to a nested SoapObject describing one shipping place, and a
        // child of another type throws ClassCastException. The result keeps the SOAP order, and a
        // list with no properties gives an empty ArrayList.
        for(int i = 0; i < shipPlaceList.getPropertyCount(); i++) {
            ShipPlaceObject sp = new ShipPlaceObject();

            SoapObject pii = (SoapObject) shipPlaceList.getProperty(i);

            // Only the barcode and the place type identifier are copied; each raw text value
            // passes through DBHandler.transValue before it is set.
            sp.setBarcode(DBHandler.transValue(pii.getProperty(cntx.getString(R.string.xmlBarCode)).toString()));
            sp.setDictId1C(DBHandler.transValue(pii.getProperty(cntx.getString(R.string.xmlShipPlaceTypeId)).toString()));

            shipPlaces.add(sp);
        }

        return shipPlaces;
    }


    /* Работа с настройками приложения */

    /** Сохранить настройки авторизованного пользователя */
    public static void setPrefAuthUser(Context cntx, String authUserLogin, String authUserNum, String authUserName, String authUserPassword, Global.UserRole authUserRole) {
        // All five values go into one editor and are committed together by apply, which updates
        // the in-memory preferences at once and writes to disk in the background.
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(cntx).edit();

        settings.putString(cntx.getString(R.string.prefKeyAuthUserLogin), authUserLogin);
        settings.putString(cntx.getString(R.string.prefKeyAuthUserNum), authUserNum);
        settings.putString(cntx.getString(R.string.prefKeyAuthUserName), authUserName);
        settings.putString(cntx.getString(R.string.prefKeyAuthUserPassword), authUserPassword);
        // The role is stored as its constant name, which getPreferenceAuthUserRole turns back with
        // valueOf.
        settings.putString(cntx.getString(R.string.prefKeyAuthUserRole), authUserRole.toString());

        settings.apply();
    }

    /** Получить логин авторизованного пользователя из настроек приложения */
    public static String getPreferenceAuthUserLogin(Context context) {
        // Returns an empty string until setPrefAuthUser has stored a login; the number, name and
        // password getters below behave the same for their keys.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefKeyAuthUserLogin), "");
    }

    /** Получить номер авторизованного пользователя из настроек приложения */
    public static String getPreferenceAuthUserNum(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefKeyAuthUserNum), "");
    }

    /** Получить название авторизованного пользователя из настроек приложения */
    public static String getPreferenceAuthUserName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefKeyAuthUserName), "");
    }

    /** Получить пароль авторизованного пользователя из настроек приложения */
    public static String getPreferenceAuthUserPassword(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefKeyAuthUserPassword), "");
    }

    /** Получить роль авторизованного пользователя из настроек приложения */
    public static Global.UserRole getPreferenceAuthUserRole(Context context) {
        // Falls back to Driver when no role is stored; stored text that is not a constant name
        // throws IllegalArgumentException from valueOf.
        return Global.UserRole.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefKeyAuthUserRole), Global.UserRole.Driver.toString()));
    }

    /** Установить онлайн-статус */
    public static void setPrefOnlineStatus(Context context, boolean isOnline) {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
        settings.putBoolean(context.getString(R.string.prefKeyOnlineStatus), isOnline);
        settings.apply();
    }

    /** Получить онлайн-статус */
    public static boolean getPrefOnlineStatus(Context context) {
        // Reads as offline (false) until setPrefOnlineStatus has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.prefKeyOnlineStatus), false);
    }

    /** Сохранить дату последней проверки обновлений справочников */
    public static void setPrefLastDictUpdate(Context context, long lastDictUpdate) {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
        settings.putLong(context.getString(R.string.prefKeyLastDictUpdate), lastDictUpdate);
        settings.apply();
    }

    /** Получить дату последней проверки обновлений справочников */
    public static long getPrefLastDictUpdate(Context context) {
        // Returns the long stored by setPrefLastDictUpdate, or 0 when nothing has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(context.getString(R.string.prefKeyLastDictUpdate), 0);
    }

    /** Сохранить дату последней проверки обновлений задач */
    public static void setPrefLastTasksUpdate(Context context, long lastTasksUpdate) {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
        settings.putLong(context.getString(R.string.prefKeyLastTasksUpdate), lastTasksUpdate);
        settings.apply();
    }

    /** Получить дату последней проверки обновлений задач */
    public static long getPrefLastTasksUpdate(Context context) {
        // Returns the long stored by setPrefLastTasksUpdate, or 0 when nothing has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(context.getString(R.string.prefKeyLastTasksUpdate), 0);
    }

    /** Сохранить идентификатор уведомления об обновлении задач */
    public static void setPrefTaskUpdateNotifId(Context context, int taskUpdateNotifId) {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
        settings.putInt(context.getString(R.string.prefKeyTaskUpdateNotifId), taskUpdateNotifId);
        settings.apply();
    }

    /** Получить идентификатор уведомления об обновлении задач */
    public static int getPrefTaskUpdateNotifId(Context context) {
        // Returns 0 when no notification id has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.prefKeyTaskUpdateNotifId), 0);
    }

    /** Установить режим работы */
    public static void setPrefOfflineMode(Context context, boolean offlineMode) {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
        settings.putBoolean(context.getString(R.string.prefKeyOfflineMode), offlineMode);
        settings.apply();
    }

    /** Получить кол-во строк в логах запросов */
    public static int getPrefRequestLogCount(Context context) {
        // Returns 0 when the count has never been set.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.prefKeyRequestLogCount), 0);
    }

    /** Установить кол-во строк в логах запросов */
    public static void setPrefRequestLogCount(Context context, int logCount) {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
        settings.putInt(context.getString(R.string.prefKeyRequestLogCount), logCount);
        settings.apply();
    }

    /** Получить режим работы */
    public static boolean getPrefOfflineMode(Context context) {
        // Defaults to false when the mode has never been set.
        return  PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.prefKeyOfflineMode), false);
    }

    /** Скопировать файл БД во внешнее хранилище */
    public static String exportDB(String dbName, Activity activity) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            // Builds the app's private database path under the data directory, data, package name,
            // databases, then dbName; File collapses the doubled slashes when it normalises the
            // path.
            String currentDBPath = String.format("//data//%s//databases//%s", activity.getPackageName(), dbName);
            File currentDB = new File(data, currentDBPath);
            // The copy always goes to one fixed name at the root of external storage, so each
            // export overwrites the previous one.
            File backupDB = new File(sd, "TMS_DataBase.db");

            if (currentDB.exists()) {
                // closing a channel closes its stream
                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                    // Copies the file in a single transferFrom call starting at position 0 of the
                    // destination; try-with-resources closes both channels even if the copy
                    // throws.
                    dst.transferFrom(src, 0, src.size());
                }
                return activity.getString(R.string.databaseCopy);
            } else
                return activity.getString(R.string.databaseNotFound);
        } catch (Exception e) {
            // Any exception, for example when the destination cannot be opened, is turned into a
            // formatted error message instead of propagating, so callers always get text to show.
            return String.format(activity.getString(R.string.errorWithMessage), e.getMessage());
        }
    }
}
