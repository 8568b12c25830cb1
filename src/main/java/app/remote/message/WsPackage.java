/*
 * Holds one message exchanged with the remote app and converts it to and from JSON text. toJson
 * writes every field except key, and parse reads those fields back, leaving absent ones null (seq
 * becomes 0) and then deriving key from service and seq.
 */
package app.remote.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息包
 */
public class WsPackage {

    public String key;
    public String service;
    public String cmd;
    public int seq;
    public String code;
    public String message;
    public String from;
    public JSONObject data;

    /**
     * With org.json, putting a null value removes the name, so null fields are simply absent from
     * the text and key is never sent.
     */
    public static String toJson(WsPackage pkg) {
        JSONObject json = new JSONObject();
        try {
            json.put("service", pkg.service);
            json.put("cmd", pkg.cmd);
            json.put("seq", pkg.seq);
            json.put("code", pkg.code);
            json.put("message", pkg.message);
            json.put("from", pkg.from);
            json.put("data", pkg.data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * If the text is not valid JSON the exception is only printed; the package keeps null fields
     * and seq 0, so its key becomes "null0".
     */
    public static WsPackage parse(String text) {
        WsPackage pkg = new WsPackage();
        try {
            JSONObject json = new JSONObject(text);
            pkg.service = json.optString("service", null);
            pkg.cmd = json.optString("cmd", null);
            pkg.seq = json.optInt("seq");
            pkg.code = json.optString("code", null);
            pkg.message = json.optString("message", null);
            pkg.from = json.optString("from", null);
            pkg.data = json.optJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same key as SdkClient.sendRequest gives it: service + seq.
        pkg.key = pkg.service + pkg.seq;
        return pkg;
    }
}
