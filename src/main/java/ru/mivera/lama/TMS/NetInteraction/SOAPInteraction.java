/*
 * Holds the pieces that SOAPCall needs to run a web-method call. It defines the callback
 * interfaces for the results, the XML builders for ship-place lists and finished operations, the
 * SOAPCallData request builder and the SOAPCallResult holder. A caller builds SOAPCallData from a
 * Global.SOAPMethod and a positional object list; the constructor picks the method name and fills
 * the ordered parameter list, calling the XML builders when a parameter is structured data.
 * SOAPCall.getData reads the method name and parameters, sends them in list order and returns a
 * SOAPCallResult. Callers then read the exception first, because a non-null exception marks the
 * call as failed.
 */
package ru.mivera.lama.TMS.NetInteraction;

import android.content.Context;
import android.database.Cursor;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlSerializer;

import ru.mivera.lama.TMS.DBHandler;
import ru.mivera.lama.TMS.Global;
import ru.mivera.lama.TMS.Objects.OperationObject;
import ru.mivera.lama.TMS.Objects.ShipPlaceObject;
import ru.mivera.lama.TMS.Objects.TransportOrderObject;
import ru.mivera.lama.TMS.R;
import ru.mivera.lama.TMS.TMSApp;

public class SOAPInteraction {

    //1. Интерфейсы с которыми можно вызывать веб-методы
    //1.1. Вызов любого веб-метода
    public interface ISOAPMethodCall {
        void onSuccess(SoapObject responseData);

        void onFailure(Exception exception);
    }

    //1.2. Авторизация
    public interface ILogIn {
        void onSuccess();

        void onFailure(Exception exception);
    }

    //1.3. Изменение пароля
    public interface IChangePassword {
        void onSuccess();

        void onFailure(Exception exception);
    }

    //1.4. Получить список задач
    public interface IGetTaskList {
        void onSuccess();

        void onFailure(Exception exception);
    }

    //1.5. Получить справочник
    public interface IGetDictionary {
        void onSuccess();

        void onFailure(Exception exception);
    }

    //1.6. Завершить операцию в задании
    public interface IOperationDone {
        void onSuccess();

        void onFailure(Exception exception);
    }

    //1.7. Завершить задание
    public interface ITaskDone {
        void onSuccess();

        void onFailure(Exception exception);
    }

    //1.8. Получить заданный перечень операций в задании
    public interface IGetOperation {
        void onSuccess();

        void onFailure(Exception exception);
    }

    //1.9. Получить данные задания (ТО) по идентификатору.
    public interface IGetTask {
        void onSuccess(String taskDocNum);

        void onFailure(Exception exception);
    }

    //1.10 Запросить список искомых заданий и номера их последних версий.
    public interface ICheckTaskUpdates {
        void onSuccess(ArrayList<String> taskId1CList);

        void onCheckVersionFailure(String minAppVersion);

        void onFailure(Exception exception);
    }

    //1.11 Проверить статус ШМ
    //Вызывается в следующих случаях:
    //- для получения доп.информации о ШМ (для строк заданий, для транспортных заказов).
    //- при сопоставлении ШМ в строке задания (в очередности указанной в задании).
    public interface ICheckShipPlace {
        void onSuccess(ShipPlaceObject shipPlace, ArrayList<ShipPlaceObject> insideShipPlaces,
                       boolean canDisassemble, boolean notFoundIn1C);

        void onFailure(Exception exception);
    }

    //1.12 Проверить штрихкод.
    //Возвращает данные по идентификатору переданного ШМ. Может использоваться для идентификации номера транспортного заказа.
    public interface ICheckBarcode {

        void onSuccess(String shipPlaceBarcode, String shipPlaceTypeId1C, ArrayList<ShipPlaceObject> shipPlaces);

        void onFailure(Exception exception);
    }

    //1.13 Метод группировки ШМ. Через него можно группировать (собирать в подкоробку)
    //несколько ШМ в один или сформировать с нуля новый адресный ШМ.
    public interface IAssembleOrder {
        void onSuccess(String newShipPlaceBarcode);

        void onFailure(Exception exception);
    }

    //1.14 Разгруппировать ШМ. Через него можно разгруппировать (деструктуризировать) подкоробку
    // на ШМ входящие в нее и облагородить их идентификаторами адресных ШМ.
    public interface IDisassembleOrder {
        void onSuccess();

        void onFailure(Exception exception);
    }

    //1.15. Получает таблицу с временами разгрузки/загрузки машин и закрепленными штрих-кодами машин
    public interface IGetATemporaryArrivingTime {

        void onSuccess();

        void onFailure(Exception exception);
    }

    //2. Формирование данных
    //2.1. Формирование данных (коллекций ШМ) в XML не группированных ШМ для метода AssembleOrder
    public static String makeShipPlaceListXml(ArrayList<ShipPlaceObject> shipPlaceObjectArrayList) {
        Context context = TMSApp.getAppContext();
        XmlSerializer xmlSerializer = Xml.newSerializer();
        // Returned unchanged, as an empty string, if the serializer throws an IOException.
        String shipPlaceXmlData = "";
        try {
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);

            // Written with encoding and standalone="yes" in the XML declaration.
            xmlSerializer.startDocument(context.getString(R.string.xmlUTF8), true);

            //<ShipPlaceList>
            xmlSerializer.startTag(null, context.getString(R.string.xmlShipPlaceList));

            for (int i = 0; i < shipPlaceObjectArrayList.size(); i++) {
                ShipPlaceObject shipPlaceObject = shipPlaceObjectArrayList.get(i);
                // <ShipPlace>
                xmlSerializer.startTag(null, context.getString(R.string.xmlShipPlace));

                // <PrimaryBarCode>
                xmlSerializer.startTag(null, context.getString(R.string.xmlBarCode));
                xmlSerializer.text(shipPlaceObject.getBarcode());
                xmlSerializer.endTag(null, context.getString(R.string.xmlBarCode));

                // <ShipPlaceTypeId>
                xmlSerializer.startTag(null, context.getString(R.string.xmlShipPlaceTypeId));
                xmlSerializer.text(shipPlaceObject.getDictId1C());
                xmlSerializer.endTag(null, context.getString(R.string.xmlShipPlaceTypeId));

                // </ShipPlace>
                xmlSerializer.endTag(null, context.getString(R.string.xmlShipPlace));
            }

            //</ShipPlaceList>
            xmlSerializer.endTag(null, context.getString(R.string.xmlShipPlaceList));
            xmlSerializer.endDocument();
            // endDocument has already closed all tags and flushed the output, so the writer holds
            // the full document here, before the flush below.
            shipPlaceXmlData = writer.toString();

            xmlSerializer.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return shipPlaceXmlData;
    }

    //2.2. Формирование данных об операции в XML
    public static String makeOperationObjXml(Context context, OperationObject operationObject) {
        Context appContext = TMSApp.getAppContext();
        XmlSerializer xmlSerializer = Xml.newSerializer();
        String operationObjXmlData = "";
        try {
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);

            xmlSerializer.startDocument(appContext.getString(R.string.xmlUTF8), true);

            // <Operation>
            xmlSerializer.startTag(null, appContext.getString(R.string.xmlOperation));

            // <OperationId>
            xmlSerializer.startTag(null, appContext.getString(R.string.xmlOperationID));
            xmlSerializer.text(operationObject.getId1C());
            xmlSerializer.endTag(null, appContext.getString(R.string.xmlOperationID));

            // <BeginDateTimeFact> Фактическая дата и время начала выполнения операции в 1С-формате
            xmlSerializer.startTag(null, appContext.getString(R.string.xmlBeginDateTimeFact));
            xmlSerializer.text(Global.sdfDateTimeUTS.format(operationObject.getStartDTFact()));
            xmlSerializer.endTag(null, appContext.getString(R.string.xmlBeginDateTimeFact));

            // <EndDateTimeFact> Фактическая дата и время действительного завершения операции в 1С-формате
            xmlSerializer.startTag(null, appContext.getString(R.string.xmlEndDateTimeFact));
            xmlSerializer.text(Global.sdfDateTimeUTS.format(operationObject.getEndDTFact()));
            xmlSerializer.endTag(null, appContext.getString(R.string.xmlEndDateTimeFact));

            // <TransportOrderList>
            xmlSerializer.startTag(null, appContext.getString(R.string.xmlTransportOrderList));

            //---Выборка нового инструмента списка ТЗ---
            DBHandler dbHandler = DBHandler.getInstance(context);

            // Each transport order for the operation row id is read from this cursor and then
            // loads its own ship places from a second cursor.
            Cursor cursorTransOrder = dbHandler.getTransportOrdersByOperationRowIdWithCurQty(operationObject.getId());
            while (cursorTransOrder.moveToNext()) {
                TransportOrderObject transportOrderObject = TransportOrderObject.fromCursor(cursorTransOrder);

                //Если не "может быть пустым" и нет сборных мест - пропускаем этот транспортный заказ
                if (!transportOrderObject.getMayBeEmpty() &&
                        transportOrderObject.getCurShipPlaceQty() == 0) {
                    continue;
                }

                // <TransportOrder>
                xmlSerializer.startTag(null, appContext.getString(R.string.xmlTransportOrder));

                //<TransOrderId>
                xmlSerializer.startTag(null, appContext.getString(R.string.xmlTransOrderId));
                xmlSerializer.text(transportOrderObject.getId1C());
                xmlSerializer.endTag(null, appContext.getString(R.string.xmlTransOrderId));

                //<ShipPlaceList>
                xmlSerializer.startTag(null, appContext.getString(R.string.xmlShipPlaceList));

                Cursor cursorShipPlace = dbHandler.getShipPlacesByTransOrderRowId(transportOrderObject.getId(),true);
                while (cursorShipPlace.moveToNext()) {
                    ShipPlaceObject shipPlaceObject = ShipPlaceObject.fromCursor(cursorShipPlace);

                    // <ShipPlace>
                    xmlSerializer.startTag(null, appContext.getString(R.string.xmlShipPlace));

                    // <PrimaryBarCode>
                    xmlSerializer.startTag(null, appContext.getString(R.string.xmlBarCode));
                    xmlSerializer.text(shipPlaceObject.getBarcode());
                    xmlSerializer.endTag(null, appContext.getString(R.string.xmlBarCode));

                    // <ShipPlaceTypeId>
                    xmlSerializer.startTag(null, appContext.getString(R.string.xmlShipPlaceTypeId));
                    xmlSerializer.text(shipPlaceObject.getDictId1C());
                    xmlSerializer.endTag(null, appContext.getString(R.string.xmlShipPlaceTypeId));

                    // </ShipPlace>
                    xmlSerializer.endTag(null, appContext.getString(R.string.xmlShipPlace));
                }
                // Closed after each order so that only one ship-place cursor is open at a time
                // while the outer cursor is still in use.
                cursorShipPlace.close();

                //</ShipPlaceList>
                xmlSerializer.endTag(null, appContext.getString(R.string.xmlShipPlaceList));

                xmlSerializer.endTag(null, appContext.getString(R.string.xmlTransportOrder));
            }
            cursorTransOrder.close();

            xmlSerializer.endTag(null, appContext.getString(R.string.xmlTransportOrderList));

            xmlSerializer.endTag(null, appContext.getString(R.string.xmlOperation));
            xmlSerializer.endDocument();
            operationObjXmlData = writer.toString();

            xmlSerializer.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return operationObjXmlData;
    }

    //3.Классы для хранения данных
    //3.1 Класс для хранения запрашиваемых данных в SOAPCall
    public static class SOAPCallData {
        /**
         * A scratch slot reused for each parameter; each iteration creates a new PropertyInfo
         * before adding it, so the list entries are distinct objects.
         */
        PropertyInfo propertyInfo;
        ArrayList<PropertyInfo> propertyInfoList = new ArrayList<>();
        String methodName;

        //Конструктор для формирования данных для вызываемого метода
        public SOAPCallData(Context context, Global.SOAPMethod method, ArrayList<?> objectList) {
            switch (method) {
                case LogIn:
                    methodName = "LogIn";

                    // objectList holds [login, password]: i = 0 takes the login and i = 1 takes
                    // the password.
                    for (int i = 0; i < 2; i++) {
                        propertyInfo = new PropertyInfo();
                        propertyInfo.setName(i == 0 ? context.getString(R.string.xmlLogin) :
                                        context.getString(R.string.xmlPassword));
                        propertyInfo.setValue(objectList.get(i));
                        propertyInfo.setType(String.class);
                        propertyInfoList.add(propertyInfo);
                    }
                    break;
                case ChangePassword:
                    methodName = "ChangePassword";

                    // The login comes from the saved preferences, not from objectList, which holds
                    // [current password, new password]; get(i - 1) maps i = 1 to index 0 and i = 2
                    // to index 1.
                    for (int i = 0; i < 3; i++) {
                        propertyInfo = new PropertyInfo();
                        propertyInfo.setName(i == 0 ? context.getString(R.string.xmlLogin) :
                                (i == 1 ? context.getString(R.string.xmlPassword) :
                                        context.getString(R.string.xmlNewPassword)));
                        propertyInfo.setValue(i == 0 ? Global.getPreferenceAuthUserLogin(context) :
                                objectList.get(i - 1));
                        propertyInfo.setType(String.class);
                        propertyInfoList.add(propertyInfo);
                    }
                    break;
                case GetTaskList:
                    methodName = "GetTaskList";

                    // The user number comes from preferences and objectList index 0 supplies the
                    // type value.
                    for (int i = 0; i < 2; i++) {
                        propertyInfo = new PropertyInfo();
                        propertyInfo.setName(i == 0 ? context.getString(R.string.xmlUserNum) :
                                context.getString(R.string.xmlType));
                        propertyInfo.setValue(i == 0 ? Global.getPreferenceAuthUserNum(context) :
                                objectList.get(0));
                        propertyInfo.setType(String.class);
                        propertyInfoList.add(propertyInfo);
                    }
                    break;
                case GetDictionary:
                    methodName = "GetDictionary";

                    // Same layout as GetTaskList: the saved user number first, then objectList
                    // index 0 as the type.
                    for (int i = 0; i < 2; i++) {
                        propertyInfo = new PropertyInfo();
                        propertyInfo.setName(i == 0 ? context.getString(R.string.xmlUserNum) :
                                context.getString(R.string.xmlType));
                        propertyInfo.setValue(i == 0 ? Global.getPreferenceAuthUserNum(context) :
                                objectList.get(0));
                        propertyInfo.setType(String.class);
                        propertyInfoList.add(propertyInfo);
                    }
                    break;
                case OperationDone:
                    methodName = "OperationDone";

                    // objectList holds [task id, OperationObject]; the cast runs before the loop,
                    // so a wrong element type throws ClassCastException from the constructor.
                    OperationObject operationObject = (OperationObject) objectList.get(1);

                    for (int i = 0; i < 3; i++) {
                        propertyInfo = new PropertyInfo();
                        propertyInfo.setName((i == 0 ? context.getString(R.string.xmlUserNum) :
                                (i == 1 ? context.getString(R.string.xmlTaskID) :
                                        context.getString(R.string.xmlOperation))));
                        // makeOperationObjXml runs here at construction, so the database is read
                        // when the request is built, not when it is sent.
                        propertyInfo.setValue((i == 0 ? Global.getPreferenceAuthUserNum(context) :
                                (i == 1 ? objectList.get(0) :
                                        makeOperationObjXml(context, operationObject))));
                        propertyInfo.setType(String.class);
                        propertyInfoList.add(propertyInfo);
                    }
                    break;
                case TaskDone:
                    methodName = "TaskDone";

                    for (int i = 0; i < 3; i++) {
                        propertyInfo = new PropertyInfo();
                        propertyInfo.setName((i == 0 ? context.getString(R.string.xmlUserNum) :
                                (i == 1 ? context.getString(R.string.xmlTaskID) :
                                        context.getString(R.string.xmlType))));
                        // objectList holds [task id, type], mapped by get(i - 1) to parameters 1
                        // and 2.
                        propertyInfo.setValue((i == 0 ? Global.getPreferenceAuthUserNum(context) :
                                objectList.get(i - 1)));
                        propertyInfo.setType(String.class);
                        propertyInfoList.add(propertyInfo);
                    }
                    break;
                case GetOperation:
                    methodName = "GetOperation";

                    for (int i = 0; i < 3; i++) {
                        propertyInfo = new PropertyInfo();
                        propertyInfo.setName((i == 0 ? context.getString(R.string.xmlUserNum) :
                                (i == 1 ? context.getString(R.string.xmlTaskID) :
                                        context.getString(R.string.xmlOperationID))));
                        // objectList holds [task id, operation id], mapped by get(i - 1).
                        propertyInfo.setValue((i == 0 ? Global.getPreferenceAuthUserNum(context) :
                                objectList.get(i - 1)));
                        propertyInfo.setType(String.class);
                        propertyInfoList.add(propertyInfo);
                    }
                    break;
                case GetTask:
                    methodName = "GetTask";

                    for (int i = 0; i < 2; i++) {
                        propertyInfo = new PropertyInfo();
                        propertyInfo.setName((i == 0 ? context.getString(R.string.xmlUserNum) :
                                context.getString(R.string.xmlTaskID)));
                        // objectList holds only the task id at index 0.
                        propertyInfo.setValue((i == 0 ? Global.getPreferenceAuthUserNum(context) :
                                objectList.get(0)));
                        propertyInfo.setType(String.class);
                        propertyInfoList.add(propertyInfo);
                    }
                    break;
                case CheckTaskUpdates:
                    methodName = "CheckTaskUpdates";

                    // Sends only the saved user number; objectList is not read in this case.
                    propertyInfo = new PropertyInfo();
                    propertyInfo.setName(context.getString(R.string.xmlUserNum));
                    propertyInfo.setValue(Global.getPreferenceAuthUserNum(context));
                    propertyInfo.setType(String.class);
                    propertyInfoList.add(propertyInfo);

                    break;
                case CheckShipPlace:
                    methodName = "CheckShipPlace";

                    for (int i = 0; i < 3; i++) {
                        propertyInfo = new PropertyInfo();
                        propertyInfo.setName((i == 0 ? context.getString(R.string.xmlUserNum) :
                                (i == 1 ? context.getString(R.string.xmlShipPlaceBarcode) :
                                        context.getString(R.string.xmlIsGroupedShipPlace))));
                        // objectList holds [barcode, grouped flag], mapped by get(i - 1).
                        propertyInfo.setValue((i == 0 ? Global.getPreferenceAuthUserNum(context) :
                                objectList.get(i - 1)));

                        propertyInfo.setType(String.class);
                        // Every parameter is typed String first, and the third one, the grouped
                        // flag, is then changed to Boolean.
                        if (i == 2)
                            propertyInfo.setType(Boolean.class);

                        propertyInfoList.add(propertyInfo);
                    }

                    break;
                case CheckBarcode:
                    methodName = "CheckBarcode";

                    //<UserNum>text</UserNum>
                    propertyInfo = new PropertyInfo();
                    propertyInfo.setName(context.getString(R.string.xmlUserNum));
                    propertyInfo.setValue(Global.getPreferenceAuthUserNum(context));
                    propertyInfo.setType(String.class);
                    propertyInfoList.add(propertyInfo);

                    //<PrimaryBarCode>text</PrimaryBarCode>
                    propertyInfo = new PropertyInfo();
                    propertyInfo.setName(context.getString(R.string.xmlShipPlaceBarcode));
                    // objectList holds [barcode, transport order id] for the second and third
                    // parameters.
                    propertyInfo.setValue(objectList.get(0));
                    propertyInfo.setType(String.class);
                    propertyInfoList.add(propertyInfo);

                    //<TransportOrderID>text</TransportOrderID>
                    propertyInfo = new PropertyInfo();
                    propertyInfo.setName(context.getString(R.string.xmlTransportOrderID));
                    propertyInfo.setValue(objectList.get(1));
                    propertyInfo.setType(String.class);
                    propertyInfoList.add(propertyInfo);

                    break;
                case AssembleOrder:
                    methodName = "AssembleOrder";

                    //<UserNum>text</UserNum>
                    propertyInfo = new PropertyInfo();
                    propertyInfo.setName(context.getString(R.string.xmlUserNum));
                    propertyInfo.setValue(Global.getPreferenceAuthUserNum(context));
                    propertyInfo.setType(String.class);
                    propertyInfoList.add(propertyInfo);

                    //<ShipPlaceList>pcdata</ShipPlaceList>
                    propertyInfo = new PropertyInfo();
                    propertyInfo.setName(context.getString(R.string.xmlShipPlaceList));
                    // objectList holds [list of ShipPlaceObject, new barcode, new type id]; the
                    // list is sent as one XML string built by makeShipPlaceListXml.
                    propertyInfo.setValue(makeShipPlaceListXml((ArrayList<ShipPlaceObject>) objectList.get(0)));
                    propertyInfo.setType(String.class);
                    propertyInfoList.add(propertyInfo);

                    //<NewShipPlaceBarcode>text</NewShipPlaceBarcode>
                    propertyInfo = new PropertyInfo();
                    propertyInfo.setName(context.getString(R.string.xmlNewShipPlaceBarcode));
                    propertyInfo.setValue(objectList.get(1));
                    propertyInfo.setType(String.class);
                    propertyInfoList.add(propertyInfo);

                    //<NewShipPlaceTypeId>text</NewShipPlaceTypeId>
                    propertyInfo = new PropertyInfo();
                    propertyInfo.setName(context.getString(R.string.xmlNewShipPlaceType));
                    propertyInfo.setValue(objectList.get(2));
                    propertyInfo.setType(String.class);
                    propertyInfoList.add(propertyInfo);

                    break;
                case DisassembleOrder:
                    methodName = "DisassembleOrder";

                    //<UserNum>text</UserNum>
                    propertyInfo = new PropertyInfo();
                    propertyInfo.setName(context.getString(R.string.xmlUserNum));
                    propertyInfo.setValue(Global.getPreferenceAuthUserNum(context));
                    propertyInfo.setType(String.class);
                    propertyInfoList.add(propertyInfo);

                    //<PrimaryBarCode>text</PrimaryBarCode>
                    propertyInfo = new PropertyInfo();
                    propertyInfo.setName(context.getString(R.string.xmlShipPlaceBarcode));
                    // objectList holds [barcode, list of nested ShipPlaceObject]; the nested list
                    // is sent as an XML string under the inside-list name.
                    propertyInfo.setValue(objectList.get(0));
                    propertyInfo.setType(String.class);
                    propertyInfoList.add(propertyInfo);

                    //Список вложенных ШМ в виде XML
                    propertyInfo = new PropertyInfo();
                    propertyInfo.setName(context.getString(R.string.xmlShipPlaceInsideList));
                    propertyInfo.setValue(makeShipPlaceListXml((ArrayList<ShipPlaceObject>) objectList.get(1)));
                    propertyInfo.setType(String.class);
                    propertyInfoList.add(propertyInfo);

                    break;
                case GetATemporaryArrivingTime:
                    methodName = "GetATemporaryArrivingTime";

                    // The loop runs exactly once and sends only the saved user number; objectList
                    // is not read.
                    for (int i = 0; i < 1; i++) {
                        propertyInfo = new PropertyInfo();
                        propertyInfo.setName(context.getString(R.string.xmlUserNum));
                        propertyInfo.setValue(Global.getPreferenceAuthUserNum(context));
                        propertyInfo.setType(String.class);
                        propertyInfoList.add(propertyInfo);

                    }
                    break;
            }

        }

        public String getMethodName() {
            return methodName;
        }

        public ArrayList<PropertyInfo> getPropertyInfoList() {
            // Returns the internal list itself, so entries added or removed by a caller change the
            // request that getData builds.
            return propertyInfoList;
        }

    }

    //3.2 Класс для хранения результатов SOAP-вызова в двух объектах: Exception и SoapObject
    public static class SOAPCallResult {
        private Exception ex;
        private SoapObject responseData;

        public SOAPCallResult(Exception ex, SoapObject responseData) {
            this.ex = ex;
            this.responseData = responseData;
        }

        public Exception getEx() {
            return ex;
        }

        public void setEx(Exception ex) {
            this.ex = ex;
        }

        public SoapObject getResponseData() {
            return responseData;
        }

        public void setResponseData(SoapObject responseData) {
            this.responseData = responseData;
        }
    }

}
