// Stand-in for the tracking server's alarm web service, which cannot be had here (see README.md):
// a small working replacement on loopback that answers getlicenseNotFkn from a JSON data file.
package webservice;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlarmWebService {
    static class Account {
        String user;
        String password;
    }

    static class Alarm {
        int ID;
        String Message;
        int GpsID;
        String AlarmKey;
    }

    static class Data {
        List<Account> accounts;
        List<Alarm> alarms;
    }

    static class Result {
        boolean Status;
        String Message;
        List<Alarm> Data;
    }

    private final Gson mGson = new Gson();
    private final Path mDataFile;
    /** "user/alarm ID" of each alarm already answered. */
    private final Set<String> mAnswered = new HashSet<>();
    private final HttpServer mServer;

    public AlarmWebService(int port, Path dataFile) throws IOException {
        mDataFile = dataFile;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/webservice/WebLicenseCheckFinal.asmx/getlicenseNotFkn", this::handle);
        mServer.start();
    }

    /** Arguments: the port (0 for any free one) and the data file. */
    public static void main(String[] args) throws IOException {
        AlarmWebService service = new AlarmWebService(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Alarm web service on 127.0.0.1:" + service.getPort());
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        // Gson escapes < > and &, so the JSON is safe inside the XML string element.
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">"
                + mGson.toJson(answer(query)) + "</string>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized Result answer(Map<String, String> query) throws IOException {
        Data data = mGson.fromJson(new String(Files.readAllBytes(mDataFile), StandardCharsets.UTF_8), Data.class);
        String user = query.get("licenseID");
        Result result = new Result();
        boolean known = false;
        for (Account account : data.accounts)
            known |= account.user.equals(user) && account.password.equals(query.get("licensePassword"));
        if (!known) {
            result.Message = "Wrong user name or password";
            return result;
        }
        Set<String> cars = new HashSet<>(Arrays.asList(query.getOrDefault("versionNowIDLst", "").split(",")));
        result.Data = new ArrayList<>();
        for (Alarm alarm : data.alarms)
            if (cars.contains(String.valueOf(alarm.GpsID)) && mAnswered.add(user + "/" + alarm.ID))
                result.Data.add(alarm);
        result.Status = !result.Data.isEmpty();
        if (!result.Status)
            result.Message = "No new alarms";
        return result;
    }
}
