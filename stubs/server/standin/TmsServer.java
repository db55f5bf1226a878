/*
 * Stand-in for the 1C web service that the app talks SOAP 1.1 to, which cannot be had here: a small
 * working server on the JDK alone. It loads users, tasks, ship places and dictionaries from its data
 * file (tms-data.xml beside it), keeps them in memory and answers all fourteen methods from them.
 *
 *     java stubs/server/standin/TmsServer.java [port, default 80] [data file]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TmsServer {

    public static class User {
        public String login, password, num, name, role;
    }

    public static class ShipPlace {
        public String barcode, type;
        public final List<String> inside = new ArrayList<>();
    }

    public static class TransportOrder {
        public String id, docNum, address, line;
        public boolean transit, mayBeEmpty, completed;
        public final List<String> shipPlaces = new ArrayList<>();
    }

    public static class Operation {
        public String id, type, address, begin, end, line, beginFact, endFact;
        public boolean completed;
        public final List<TransportOrder> orders = new ArrayList<>();
    }

    public static class Task {
        public String id, user, type, docNum, docDate, car;
        public int version;
        public boolean done;
        public final List<Operation> operations = new ArrayList<>();
    }

    public static class Dictionary {
        public String id, type, name, prop1;
    }

    // The data, as loaded and as changed by the requests.
    public String namespace, serviceLogin, servicePassword, minimalVersion;
    public final List<User> users = new ArrayList<>();
    public final Map<String, ShipPlace> shipPlaces = new LinkedHashMap<>();
    public final List<Task> tasks = new ArrayList<>();
    public final List<Dictionary> dictionaries = new ArrayList<>();

    private final HttpServer http;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/tms-data.xml");
        TmsServer server = new TmsServer(port, data);
        System.out.println("1C stand-in listening on http://localhost:" + server.port() + "/ (namespace " + server.namespace + ")");
    }

    public TmsServer(int port, File data) throws Exception {
        load(data);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public Task task(String id) {
        for (Task task : tasks) if (task.id.equals(id)) return task;
        return null;
    }

    // ---- data file ----

    private void load(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        namespace = root.getAttribute("namespace");
        serviceLogin = root.getAttribute("serviceLogin");
        servicePassword = root.getAttribute("servicePassword");
        minimalVersion = root.getAttribute("minimalVersion");
        for (Element e : children(root, "user")) {
            User u = new User();
            u.login = e.getAttribute("login");
            u.password = e.getAttribute("password");
            u.num = e.getAttribute("num");
            u.name = e.getAttribute("name");
            u.role = e.getAttribute("role");
            users.add(u);
        }
        for (Element e : children(root, "dictionary")) {
            Dictionary d = new Dictionary();
            d.id = e.getAttribute("id");
            d.type = e.getAttribute("type");
            d.name = e.getAttribute("name");
            d.prop1 = e.hasAttribute("prop1") ? e.getAttribute("prop1") : null;
            dictionaries.add(d);
        }
        for (Element e : children(root, "shipPlace")) {
            ShipPlace sp = shipPlace(e.getAttribute("barcode"), e.getAttribute("type"));
            for (Element in : children(e, "shipPlace")) {
                shipPlace(in.getAttribute("barcode"), in.getAttribute("type"));
                sp.inside.add(in.getAttribute("barcode"));
            }
        }
        for (Element e : children(root, "task")) {
            Task t = new Task();
            t.id = e.getAttribute("id");
            t.user = e.getAttribute("user");
            t.type = e.getAttribute("type");
            t.docNum = e.getAttribute("docNum");
            t.docDate = e.getAttribute("docDate");
            t.car = e.getAttribute("car");
            t.version = Integer.parseInt(e.getAttribute("version"));
            for (Element oe : children(e, "operation")) {
                Operation o = new Operation();
                o.id = oe.getAttribute("id");
                o.type = oe.getAttribute("type");
                o.address = oe.getAttribute("address");
                o.begin = oe.getAttribute("begin");
                o.end = oe.getAttribute("end");
                o.line = oe.getAttribute("line");
                for (Element te : children(oe, "transportOrder")) {
                    TransportOrder to = new TransportOrder();
                    to.id = te.getAttribute("id");
                    to.docNum = te.getAttribute("docNum");
                    to.address = te.getAttribute("address");
                    to.line = te.getAttribute("line");
                    to.transit = Boolean.parseBoolean(te.getAttribute("transit"));
                    to.mayBeEmpty = Boolean.parseBoolean(te.getAttribute("mayBeEmpty"));
                    for (Element se : children(te, "shipPlace")) to.shipPlaces.add(se.getAttribute("barcode"));
                    o.orders.add(to);
                }
                t.operations.add(o);
            }
            tasks.add(t);
        }
    }

    private ShipPlace shipPlace(String barcode, String type) {
        ShipPlace sp = shipPlaces.computeIfAbsent(barcode, b -> new ShipPlace());
        sp.barcode = barcode;
        if (type != null && !type.isEmpty()) sp.type = type;
        return sp;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(((Element) n).getLocalName() != null
                    ? ((Element) n).getLocalName() : n.getNodeName()))) list.add((Element) n);
        }
        return list;
    }

    // ---- HTTP and SOAP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (serviceLogin + ":" + servicePassword).getBytes(StandardCharsets.UTF_8));
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = "";
            } else if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer = "";
            } else {
                byte[] request = exchange.getRequestBody().readAllBytes();
                answer = soap(request);
            }
        } catch (SoapFault fault) {
            status = 500;
            answer = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(fault.getMessage())
                    + "</faultstring></soap:Fault>");
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        if (status == 401) exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"1C\"");
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static class SoapFault extends Exception {
        SoapFault(String message) {
            super(message);
        }
    }

    /** Requests answered so far. */
    public int requests;

    private synchronized String soap(byte[] request) throws SoapFault {
        requests++;
        Element method;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element env = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
            method = children(children(env, "Body").get(0), null).get(0);
        } catch (Exception e) {
            throw new SoapFault("Bad request: " + e.getMessage());
        }
        if (!namespace.equals(method.getNamespaceURI())) {
            throw new SoapFault("Unknown namespace " + method.getNamespaceURI());
        }
        Map<String, String> p = new LinkedHashMap<>();
        for (Element e : children(method, null)) p.put(e.getLocalName(), e.getTextContent());
        String name = method.getLocalName();
        X result = new X("return");
        try {
            switch (name) {
                case "LogIn": logIn(p, result); break;
                case "ChangePassword": changePassword(p, result); break;
                case "GetTaskList": getTaskList(p, result); break;
                case "GetDictionary": getDictionary(p, result); break;
                case "OperationDone": operationDone(p, result); break;
                case "TaskDone": taskDone(p, result); break;
                case "GetOperation": getOperation(p, result); break;
                case "GetTask": getTask(p, result); break;
                case "CheckTaskUpdates": checkTaskUpdates(p, result); break;
                case "CheckShipPlace": checkShipPlace(p, result); break;
                case "CheckBarcode": checkBarcode(p, result); break;
                case "AssembleOrder": assembleOrder(p, result); break;
                case "DisassembleOrder": disassembleOrder(p, result); break;
                case "GetATemporaryArrivingTime": arrivingTime(p, result); break;
                default: throw new SoapFault("Unknown method " + name);
            }
            result.children.add(0, new X("ErrorMessage", ""));
            result.children.add(0, new X("Result", "true"));
        } catch (Refused refused) {
            result = new X("return").add("Result", "false").add("ErrorMessage", refused.getMessage());
            if (name.equals("CheckTaskUpdates")) result.add("MinimalVersion", minimalVersion);
        }
        return envelope("<m:" + name + "Response xmlns:m=\"" + escape(namespace) + "\">" + result.xml("m:") + "</m:" + name + "Response>");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An answer element: text, or children. */
    static class X {
        final String name;
        final String text;
        final List<X> children = new ArrayList<>();

        X(String name) {
            this(name, null);
        }

        X(String name, String text) {
            this.name = name;
            this.text = text;
        }

        X add(X child) {
            children.add(child);
            return this;
        }

        X add(String name, Object text) {
            return add(new X(name, String.valueOf(text)));
        }

        String xml(String prefix) {
            StringBuilder sb = new StringBuilder("<").append(prefix).append(name).append('>');
            if (text != null) sb.append(escape(text));
            for (X child : children) sb.append(child.xml(prefix));
            return sb.append("</").append(prefix).append(name).append('>').toString();
        }
    }

    /** A request the service turns down: Result false with this message. */
    static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    // ---- the methods ----

    private User user(Map<String, String> p) throws Refused {
        for (User u : users) if (u.num.equals(p.get("UserNum"))) return u;
        throw new Refused("Пользователь не найден");
    }

    private Task userTask(Map<String, String> p) throws Refused {
        User u = user(p);
        Task t = task(p.getOrDefault("TaskID", ""));
        if (t == null || !t.user.equals(u.num)) throw new Refused("Задание не найдено");
        return t;
    }

    private void logIn(Map<String, String> p, X r) throws Refused {
        for (User u : users) {
            if (u.login.equals(p.get("Login"))) {
                if (!u.password.equals(p.get("Password"))) break;
                r.add("MinimalVersion", minimalVersion).add("UserRole", u.role).add("UserNum", u.num).add("UserName", u.name);
                return;
            }
        }
        throw new Refused("Неверный логин или пароль");
    }

    private void changePassword(Map<String, String> p, X r) throws Refused {
        for (User u : users) {
            if (u.login.equals(p.get("Login"))) {
                if (!u.password.equals(p.get("Password"))) throw new Refused("Неверный старый пароль");
                if (p.getOrDefault("NewPassword", "").isEmpty()) throw new Refused("Пустой новый пароль");
                u.password = p.get("NewPassword");
                return;
            }
        }
        throw new Refused("Пользователь не найден");
    }

    private void getTaskList(Map<String, String> p, X r) throws Refused {
        User u = user(p);
        List<String> types = Arrays.asList(p.getOrDefault("Type", "").split(","));
        X list = new X("TaskList");
        for (Task t : tasks) {
            if (t.user.equals(u.num) && !t.done && types.contains(t.type)) list.add(taskXml(t));
        }
        r.add(list);
    }

    private void getDictionary(Map<String, String> p, X r) throws Refused {
        user(p);
        List<String> types = Arrays.asList(p.getOrDefault("Type", "").split(","));
        X list = new X("DictionaryList");
        for (Dictionary d : dictionaries) {
            if (!types.contains(d.type)) continue;
            X item = new X("Dictionary").add("DictId", d.id).add("Type", d.type).add("Name", d.name);
            if (d.prop1 != null) item.add("Prop1", d.prop1);
            list.add(item);
        }
        r.add(list);
    }

    private void operationDone(Map<String, String> p, X r) throws Refused {
        Task t = userTask(p);
        Element sent;
        try {
            sent = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(p.getOrDefault("Operation", "").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw new Refused("Неверные данные операции");
        }
        Operation o = operation(t, text(sent, "OperationID"));
        o.completed = true;
        o.beginFact = text(sent, "BeginDateTimeFact");
        o.endFact = text(sent, "EndDateTimeFact");
        Element orderList = children(sent, "TransportOrderList").get(0);
        for (Element te : children(orderList, "TransportOrder")) {
            String orderId = text(te, "TransOrderId");
            TransportOrder to = null;
            for (TransportOrder candidate : o.orders) if (candidate.id.equals(orderId)) to = candidate;
            if (to == null) throw new Refused("Транспортный заказ " + orderId + " не найден");
            to.completed = true;
            to.shipPlaces.clear();
            for (Element se : children(children(te, "ShipPlaceList").get(0), "ShipPlace")) {
                ShipPlace sp = shipPlace(text(se, "BarCode"), text(se, "ShipPlaceTypeId"));
                to.shipPlaces.add(sp.barcode);
            }
            // What was loaded is what the same order unloads.
            if (o.type.equals("Loading")) {
                for (Operation other : t.operations) {
                    for (TransportOrder pair : other.orders) {
                        if (pair != to && pair.id.equals(to.id) && !pair.completed) {
                            pair.shipPlaces.clear();
                            pair.shipPlaces.addAll(to.shipPlaces);
                        }
                    }
                }
            }
        }
        t.version++;
    }

    private static String text(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? "" : list.get(0).getTextContent();
    }

    private Operation operation(Task t, String id) throws Refused {
        for (Operation o : t.operations) if (o.id.equals(id)) return o;
        throw new Refused("Операция не найдена");
    }

    private void taskDone(Map<String, String> p, X r) throws Refused {
        Task t = userTask(p);
        t.done = true;
        t.version++;
    }

    private void getOperation(Map<String, String> p, X r) throws Refused {
        Task t = userTask(p);
        r.add(operationXml(operation(t, p.getOrDefault("OperationID", ""))));
    }

    private void getTask(Map<String, String> p, X r) throws Refused {
        r.add(taskXml(userTask(p)));
    }

    private void checkTaskUpdates(Map<String, String> p, X r) throws Refused {
        r.add("MinimalVersion", minimalVersion);
        User u = user(p);
        X list = new X("TaskVersionList");
        for (Task t : tasks) {
            if (t.user.equals(u.num) && !t.done) list.add(new X("TaskVersion").add("TaskID", t.id).add("Version", t.version));
        }
        r.add(list);
    }

    private void checkShipPlace(Map<String, String> p, X r) throws Refused {
        user(p);
        ShipPlace sp = shipPlaces.get(p.getOrDefault("ShipPlaceBarcode", ""));
        if (sp == null) {
            r.add("CanDisassemble", false).add("NotFoundIn1C", true);
            return;
        }
        r.add(new X("ShipPlace").add("BarCode", sp.barcode).add("ShipPlaceTypeId", sp.type));
        r.add(insideXml(sp));
        r.add("CanDisassemble", !sp.inside.isEmpty()).add("NotFoundIn1C", false);
    }

    private X insideXml(ShipPlace group) {
        X list = new X("ShipPlaceInsideList");
        for (String barcode : group.inside) {
            list.add(new X("ShipPlace").add("BarCode", barcode).add("ShipPlaceTypeId", shipPlaces.get(barcode).type));
        }
        return list;
    }

    private void checkBarcode(Map<String, String> p, X r) throws Refused {
        user(p);
        String orderId = p.getOrDefault("TransportOrderID", "");
        boolean known = false;
        for (Task t : tasks) {
            for (Operation o : t.operations) {
                for (TransportOrder to : o.orders) known |= to.id.equals(orderId);
            }
        }
        if (!known) throw new Refused("Транспортный заказ " + orderId + " не найден");
        ShipPlace sp = shipPlaces.get(p.getOrDefault("ShipPlaceBarcode", ""));
        if (sp == null) return;   // new to 1C: the app asks for its type
        if (sp.type != null) r.add("ShipPlaceTypeId", sp.type);
        if (!sp.inside.isEmpty()) r.add(insideXml(sp));
    }

    private List<String> barcodes(String listXml) throws Refused {
        List<String> list = new ArrayList<>();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(listXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            for (Element se : children(root, "ShipPlace")) list.add(text(se, "BarCode"));
        } catch (Exception e) {
            throw new Refused("Неверный список грузомест");
        }
        return list;
    }

    private void assembleOrder(Map<String, String> p, X r) throws Refused {
        user(p);
        List<String> parts = barcodes(p.getOrDefault("ShipPlaceList", ""));
        String barcode = p.getOrDefault("NewShipPlaceBarcode", "");
        String type = p.getOrDefault("NewShipPlaceTypeId", "");
        if (barcode.isEmpty() || parts.contains(barcode)) throw new Refused("Неверный штрихкод нового грузоместа");
        if (shipPlaces.containsKey(barcode)) throw new Refused("Грузоместо " + barcode + " уже есть в 1С");
        if (parts.size() < 2) throw new Refused("Нужно не менее двух грузомест");
        for (String part : parts) {
            if (!shipPlaces.containsKey(part)) throw new Refused("Грузоместо " + part + " не найдено");
        }
        boolean typeKnown = false;
        for (Dictionary d : dictionaries) typeKnown |= d.type.equals("ShipPlace") && d.id.equals(type);
        if (!typeKnown) throw new Refused("Тип грузоместа не найден");
        ShipPlace group = shipPlace(barcode, type);
        group.inside.addAll(parts);
    }

    private void disassembleOrder(Map<String, String> p, X r) throws Refused {
        user(p);
        ShipPlace group = shipPlaces.get(p.getOrDefault("ShipPlaceBarcode", ""));
        if (group == null || group.inside.isEmpty()) throw new Refused("Грузоместо не является групповым");
        List<String> parts = barcodes(p.getOrDefault("ShipPlaceInsideList", ""));
        for (String part : parts) {
            if (!group.inside.contains(part)) throw new Refused("Грузоместо " + part + " не вложено в " + group.barcode);
        }
        group.inside.removeAll(parts);
    }

    private void arrivingTime(Map<String, String> p, X r) throws Refused {
        User u = user(p);
        X list = new X("ArrivingTimeList");
        for (Task t : tasks) {
            if (!t.user.equals(u.num) || t.done) continue;
            for (Operation o : t.operations) {
                list.add(new X("ArrivingTime").add("CarNumber", t.car).add("Address", o.address)
                        .add("BeginDateTimePlan", o.begin).add("EndDateTimePlan", o.end));
            }
        }
        r.add(list);
    }

    // ---- answers ----

    private X taskXml(Task t) {
        X ops = new X("OperationList");
        for (Operation o : t.operations) ops.add(operationXml(o));
        return new X("Task").add("TaskID", t.id).add("DocNum", t.docNum).add("DocDate", t.docDate).add("DocType", t.type)
                .add("CarNumber", t.car).add("Version", t.version).add(ops);
    }

    private X operationXml(Operation o) {
        X orders = new X("TransportOrderList");
        for (TransportOrder to : o.orders) {
            X places = new X("ShipPlaceList");
            for (String barcode : to.shipPlaces) {
                places.add(new X("ShipPlace").add("BarCode", barcode).add("ShipPlaceTypeId", shipPlaces.get(barcode).type));
            }
            orders.add(new X("TransportOrder").add("TransOrderId", to.id).add("Address", to.address).add("DocNum", to.docNum)
                    .add("LineNum", to.line).add("ShipPlaceQty", to.shipPlaces.size()).add("IsTransit", to.transit)
                    .add("MayBeEmpty", to.mayBeEmpty).add("Completed", to.completed).add(places));
        }
        return new X("Operation").add("OperationID", o.id).add("Address", o.address).add("Type", o.type)
                .add("BeginDateTimePlan", o.begin).add("EndDateTimePlan", o.end).add("LineNum", o.line)
                .add("Completed", o.completed).add(orders);
    }
}
