/*
 * Converts between lists of stream and sniffer models and JSON array text with org.json, using the
 * key names held in the constants. The two serializers return an empty string when their input is
 * null or serialization throws, and otherwise a JSON array with one object per element. The parser
 * returns a list, which is empty when the text is not a top-level array. Failures are printed and
 * logged through Logger rather than thrown.
 */
package cn.rongcloud.rtc.engine.binstack.json.parser;

import android.text.TextUtils;

import cn.rongcloud.rtc.engine.binstack.util.Logger;
import cn.rongcloud.rtc.engine.binstack.json.module.SnifferModule;
import cn.rongcloud.rtc.engine.binstack.json.module.SnifferNotifyModule;
import cn.rongcloud.rtc.engine.context.MediaStreamInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonManager {
    private static final String TAG = "JsonManager";
    /**
     * Key names of the objects written by mediaStreamTypeModeArrayToJson and
     * snifferModuleListToJson.
     */
    private static final String FLOWTYPE = "flowType";
    private static final String UID = "uid";
    private static final String ARRAYDELAY = "ArrayDelay";
    private static final String HOSTADDR = "HostAddr";

    /**
     * Each element becomes an object with flowType and uid. A null element or empty field is
     * written as an empty string, so the array has one object per element. An empty list yields
     * "[]".
     */
    public static String mediaStreamTypeModeArrayToJson(ArrayList<MediaStreamInfo> mediaStreamTypes) {
        String jsonStr = "";
        if (mediaStreamTypes == null) {
            Logger.i(TAG, "Error ： mediaStreamTypes = null!");
        } else {
            try {
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject = null;
                for (int i = 0, len = mediaStreamTypes.size(); i < len; i++) {
                    jsonObject = new JSONObject();
                    jsonObject.put(FLOWTYPE, mediaStreamTypes.get(i) != null && !TextUtils.isEmpty(mediaStreamTypes.get(i).flowType) ? mediaStreamTypes.get(i).flowType : "");
                    jsonObject.put(UID, mediaStreamTypes.get(i) != null && !TextUtils.isEmpty(mediaStreamTypes.get(i).uid) ? mediaStreamTypes.get(i).uid : "");
                    jsonArray.put(jsonObject);
                }
                jsonStr = jsonArray.toString();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.i(TAG, "Error ：" + e.getMessage());
            }
        }
        return jsonStr;
    }

    /**
     * Each element becomes an object with an ArrayDelay array of its delays, empty when the field
     * is null, and HostAddr, empty when blank. The element's ArrayDelay is read before any null
     * check, so a null element throws and the whole call returns an empty string.
     */
    public static String snifferModuleListToJson(List<SnifferModule> snifferModuleList) {
        String jsonStr = "";
        if (snifferModuleList == null) {
            Logger.i(TAG, "Error ： snifferModuleList = null!");
        } else {
            try {
                JSONArray snifferModuleArray = new JSONArray();
                JSONObject jsonObject = null;
                for (int i = 0, len = snifferModuleList.size(); i < len; i++) {
                    jsonObject = new JSONObject();
                    JSONArray ArrayDelayList = new JSONArray();
                    if (snifferModuleList.get(i).ArrayDelay != null) {
                        for (float v : snifferModuleList.get(i).ArrayDelay) {
                            ArrayDelayList.put(Float.valueOf(v));
                        }
                    }
                    jsonObject.put(ARRAYDELAY, ArrayDelayList);
                    jsonObject.put(HOSTADDR, snifferModuleList.get(i) != null && !TextUtils.isEmpty(snifferModuleList.get(i).HostAddr) ? snifferModuleList.get(i).HostAddr : "");
                    snifferModuleArray.put(jsonObject);
                }
                jsonStr = snifferModuleArray.toString();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.i(TAG, "snifferModuleListToJson Error ：" + e.getMessage());
            }
        }
        return jsonStr;
    }

    /**
     * Key names read by jsonToSnifferNotifyModuleList. Every value except IP must be an int.
     */
    private static final String IP = "IP";
    private static final String PORT = "Port";
    private static final String INTERVAL = "Interval";
    private static final String COUNT = "Count";
    private static final String PAYLOADSIZE = "PayloadSize";
    private static final String PROTOCAL = "Protocal";

    /**
     * Each array item must be an object. IP is read as a string, while Port, Interval, Count,
     * PayloadSize and Protocal are read as ints and stored as their decimal text, so 8080 becomes
     * "8080". A missing key becomes an empty string. A failure on any item ends parsing, and the
     * items already added are returned.
     */
    public static List<SnifferNotifyModule> jsonToSnifferNotifyModuleList(String jsonText) {
        List<SnifferNotifyModule> snifferNotifyModuleList = new ArrayList<SnifferNotifyModule>();
        try {
            JSONTokener jsonTokener = new JSONTokener(jsonText);
            Object object = jsonTokener.nextValue();
            // Any other top-level value, such as a single object, leaves the list empty.
            if (object instanceof JSONArray) {
                JSONArray SnifferNotifyModuleListArray = (JSONArray) object;
                if (SnifferNotifyModuleListArray != null) {
                    // One buffer is reused for every numeric field. Clearing it before each field
                    // keeps the values from running together.
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < SnifferNotifyModuleListArray.length(); i++) {
                        JSONObject snifferNotifyModuleObject = SnifferNotifyModuleListArray.getJSONObject(i);
                        SnifferNotifyModule snifferNotifyModule = new SnifferNotifyModule();
                        String ip = "";
                        if (snifferNotifyModuleObject.has(IP)) {
                            ip = snifferNotifyModuleObject.getString(IP);
                        }
                        snifferNotifyModule.setIP(ip);

                        buffer.setLength(0);
                        if (snifferNotifyModuleObject.has(PORT)) {
                            buffer.append(snifferNotifyModuleObject.getInt(PORT));
                        }
                        snifferNotifyModule.setPort(buffer.toString());

                        buffer.setLength(0);
                        if (snifferNotifyModuleObject.has(INTERVAL)) {
                            buffer.append(snifferNotifyModuleObject.getInt(INTERVAL));
                        }
                        snifferNotifyModule.setInterval(buffer.toString());

                        buffer.setLength(0);
                        if (snifferNotifyModuleObject.has(COUNT)) {
                            buffer.append(snifferNotifyModuleObject.getInt(COUNT));
                        }
                        snifferNotifyModule.setCount(buffer.toString());

                        buffer.setLength(0);
                        if (snifferNotifyModuleObject.has(PAYLOADSIZE)) {
                            buffer.append(snifferNotifyModuleObject.getInt(PAYLOADSIZE));
                        }
                        snifferNotifyModule.setPayloadSize(buffer.toString());

                        buffer.setLength(0);
                        if (snifferNotifyModuleObject.has(PROTOCAL)) {
                            buffer.append(snifferNotifyModuleObject.getInt(PROTOCAL));
                        }
                        snifferNotifyModule.setProtocal(buffer.toString());

                        snifferNotifyModuleList.add(snifferNotifyModule);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.i(TAG, "jsonToSnifferNotifyModuleList Error ：" + e.getMessage());
        }
        return snifferNotifyModuleList;

    }

}
