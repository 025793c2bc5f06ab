// Stand-in for Capacitor's PluginCall: one call from the web side, its options and its answer.
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {
    /** Carries the answer back to the caller: the resolved data, or the rejection's message and code. */
    public interface Answer {
        void send(boolean resolved, JSObject data);
    }

    private final JSObject data;
    private final Answer answer;

    public PluginCall(JSObject data, Answer answer) {
        this.data = data;
        this.answer = answer;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        if (!(value instanceof JSONArray source)) {
            return null;
        }
        JSArray array = new JSArray();
        for (int index = 0; index < source.length(); index += 1) {
            array.put(source.opt(index));
        }
        return array;
    }

    public void resolve(JSObject result) {
        answer.send(true, result);
    }

    public void reject(String message, String code) {
        answer.send(false, new JSObject().put("message", message).put("code", code));
    }

    /**
     * The exception is dropped here, while Capacitor's PluginCall logs it.
     */
    public void reject(String message, String code, Exception exception) {
        reject(message, code);
    }
}
