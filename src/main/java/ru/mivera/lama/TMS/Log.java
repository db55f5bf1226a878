/*
 * Keeps a log of requests in the database through DBHandler and dumps it to an XML file.
 * addActionLog records an action with its request time and returns the stored object; the caller
 * later passes that object to updActionLog to add the response time and error text. saveActionLog
 * reads every logged row and writes them as one XML document to external storage, reporting
 * success or failure as a message string.
 */
package ru.mivera.lama.TMS;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

import ru.mivera.lama.TMS.Objects.ActionLogObject;
import ru.mivera.lama.TMS.Objects.OperationObject;

public class Log {
    public static String saveActionLog(Context cntx) {
        try {
            // The file name carries the current time in the sdfDateTimeUTS pattern, colons
            // included, so each export creates a new file unless two run within the same second.
            String logFileName = String.format("TMS_ActionLog_%s.xml", Global.sdfDateTimeUTS.format(new Date()));
            File externalDir = Environment.getExternalStorageDirectory();
            File dumpFile = new File(externalDir, logFileName);
            dumpFile.createNewFile();

            // The XML is built fully in memory in a StringWriter and written to the file only
            // after the document ends, so a failure midway leaves the newly created file empty.
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument(cntx.getString(R.string.xmlUTF8), true);
            serializer.text("\n");

            serializer.startTag("", cntx.getString(R.string.xmlActionList));
            serializer.text("\n");

            Cursor actionCur = DBHandler.getInstance(cntx).getFullActionLog();

            while (actionCur.moveToNext()) {
                ActionLogObject actionLog = ActionLogObject.fromCursor(actionCur);

                serializer.text("\t");
                serializer.startTag("", cntx.getString(R.string.xmlAction));

                // Attributes are written only for non-empty strings and for dates that differ from
                // Global.dateNull, so a row that never got a response has no response-time
                // attribute.
                if (!actionLog.getType().equals(""))
                    serializer.attribute("", cntx.getString(R.string.xmlType), actionLog.getType());
                if (!actionLog.getDocType().equals(""))
                    serializer.attribute("", cntx.getString(R.string.xmlDocType), actionLog.getDocType());
                if (!actionLog.getDocNum().equals(""))
                    serializer.attribute("", cntx.getString(R.string.xmlDocNum), actionLog.getDocNum());
                if (!actionLog.getParameter().equals(""))
                    serializer.attribute("", cntx.getString(R.string.xmlParam), actionLog.getParameter());
                // Dates are compared by getTime() because dateNull is a sentinel value, not null.
                if (actionLog.getDateTimeRequest().getTime() != Global.dateNull.getTime())
                    serializer.attribute("", cntx.getString(R.string.xmlDTRequest), Global.sdfDateTimeUTS.format(actionLog.getDateTimeRequest()));
                if (actionLog.getDateTimeResponse().getTime() != Global.dateNull.getTime())
                    serializer.attribute("", cntx.getString(R.string.xmlDTResponse), Global.sdfDateTimeUTS.format(actionLog.getDateTimeResponse()));
                if (!actionLog.getError().equals(""))
                    serializer.attribute("", cntx.getString(R.string.xmlError), actionLog.getError());

                serializer.endTag("", cntx.getString(R.string.xmlAction));
                serializer.text("\n");
            }
            actionCur.close();

            serializer.endTag("", cntx.getString(R.string.xmlActionList));
            serializer.endDocument();
            try (FileOutputStream fos = new FileOutputStream(dumpFile)) {
                fos.write(writer.toString().getBytes());
            }

            return String.format(cntx.getString(R.string.actionLogSave), dumpFile.getPath());
        } catch (Exception e) {
            return String.format(cntx.getString(R.string.errorWithMessage), e.getMessage());
        }
    }

    public static ActionLogObject addActionLog(Context cntx, String actionType, String docNum, OperationObject operation) {
        ActionLogObject actionLog = new ActionLogObject();

        actionLog.setType(actionType);
        actionLog.setDocType(Global.TaskType.RouteSheet.name());
        actionLog.setDocNum(docNum);
        // The parameter is the operation type label, a colon and the operation address; the
        // document type is always RouteSheet, whatever operation is passed.
        actionLog.setParameter(String.format("%s: %s", Global.getOperationTypeRusName(operation.getType()), operation.getAddress()));
        actionLog.setDateTimeRequest(new Date());
        // The id returned by DBHandler.addActionLog is kept on the object, so updActionLog can
        // later update this same row.
        actionLog.setId(DBHandler.getInstance(cntx).addActionLog(actionLog));

        return actionLog;
    }

    public static void updActionLog(Context cntx, ActionLogObject actionLog, String errorText) {
        // The response time is taken at this call, so it belongs after the request has finished;
        // an empty errorText marks success and is left out of the XML dump.
        actionLog.setDateTimeResponse(new Date());
        actionLog.setError(errorText);

        DBHandler.getInstance(cntx).updActionLog(actionLog);
    }
}
