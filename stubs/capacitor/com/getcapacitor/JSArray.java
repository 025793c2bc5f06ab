// Stand-in for Capacitor's JSArray: Android's JSONArray with the members this app uses.
package com.getcapacitor;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSArray extends JSONArray {
    public JSArray() {
    }

    public JSArray(Collection<?> values) {
        super(values);
    }

    public List<Object> toList() {
        List<Object> values = new ArrayList<>();
        for (int index = 0; index < length(); index += 1) {
            values.add(opt(index));
        }
        return values;
    }
}
