/*
 * Checks that the stored stamp JSON has the shape the loader reads, walking the stamp, light and
 * frame sections in that order and returning false at the first problem. Each section needs a data
 * object and a non-empty index array, and every index entry's category must lead to usable data.
 * Missing keys surface as JSONException from the get calls, which the single catch turns into
 * false, so the unused local variables exist only to force those lookups.
 */
package com.elverio.photoedit.loader;

import com.elverio.util.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampDataValidator {
    private JSONObject root = null;


    /***
     * StampDataValidator
     * @param root JSONObject root to validate
     ***/
    public StampDataValidator(JSONObject root) {
        this.root = root;
    }


    /**
     * root must not be null; a null root throws NullPointerException, which the catch does not
     * handle.
     */
    public boolean isValid() {
        boolean result = false;
        try {
            // <index>parent checking.
            JSONObject stamp = root.getJSONObject("stamp");
            JSONObject stampData = stamp.getJSONObject("data");
            JSONArray stampIndex = stamp.getJSONArray("index");
            int stampIndexSize = stampIndex.length();
            // An empty stamp index skips every check below and leaves result false.
            if (stampIndexSize >= 1) {
                // Checking <data>'s parents.
                for (int i = 0; i < stampIndexSize; i++) {
                    JSONObject objIndex = stampIndex.getJSONObject(i);
                    String category = objIndex.getString("category");
                    String name = objIndex.getString("name");
                    // Example: an index entry with category "animal" requires stamp.data.animal to
                    // be an array of at least one object, each with name, thum and url strings.
                    JSONArray indexedData = stampData.getJSONArray(category);
                    int indexedDataSize = indexedData.length();
                    // The size of data array is at least 1.
                    if (indexedDataSize >= 1) {
                        // Checking if <data>'s child nodes are operable.
                        for (int j = 0; j < indexedDataSize; j++) {
                            JSONObject objData = indexedData.getJSONObject(j);
                            String objDataName = objData.getString("name");
                            String objDataThum = objData.getString("thum");
                            String objDataUrl = objData.getString("url");
                        }
                    } else {
                        // A category whose data array is empty fails the whole check.
                        return false;
                    }
                }

                // <index>parent checking.
                JSONObject light = root.getJSONObject("light");
                JSONObject lightData = light.getJSONObject("data");
                JSONArray lightIndex = light.getJSONArray("index");
                int lightIndexSize = lightIndex.length();
                if (lightIndexSize >= 1) {
                    // Checking <data>'s parents.
                    for (int i = 0; i < lightIndexSize; i++) {
                        JSONObject objIndex = lightIndex.getJSONObject(i);
                        String category = objIndex.getString("category");
                        // Unlike stamp, each light category maps to a single object rather than an
                        // array.
                        JSONObject objData = lightData.getJSONObject(category);
                        String name = objData.getString("name");
                        String thum = objData.getString("thum");
                        String url = objData.getString("url");
                    }

                    // <index>parent checking.
                    JSONObject frame = root.getJSONObject("frame");
                    JSONObject frameData = frame.getJSONObject("data");
                    JSONArray frameIndex = frame.getJSONArray("index");
                    int frameIndexSize = frameIndex.length();
                    if (frameIndexSize >= 1) {
                        // Checking <data>'s parents.
                        for (int i = 0; i < frameIndexSize; i++) {
                            JSONObject objIndex = frameIndex.getJSONObject(i);
                            String category = objIndex.getString("category");
                            JSONObject objData = frameData.getJSONObject(category);
                            String name = objData.getString("name");
                            String thum = objData.getString("thum");
                            // Frame entries need top, bottom and side in place of url.
                            String top = objData.getString("top");
                            String bottom = objData.getString("bottom");
                            String side = objData.getString("side");
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }

                // Success stamp_data's validation.
                result = true;
            }
        } catch (JSONException e) {
            AppLog.debug("JSON業務構造エラー" + e);
            result = false;
        }
        return result;
    }
}
