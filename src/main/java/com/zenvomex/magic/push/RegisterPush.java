/*
 * Registers this device with the push server through a single HTTP GET and reports whether the
 * JSON reply carries result code 0. Network failures are printed and yield false, while malformed
 * JSON throws to the caller.
 */
package com.zenvomex.magic.push;

import com.zenvomex.magic.common.ConnectionUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPush {

    /**
     * String.format fills in the version and then the device id. For example, ver 2.1 with token
     * abc ends in pushRegister?dev=android&ver=2.1&deviceToken=abc.
     */
    private static final String url = ConnectionUtils.prefix 
            + "pushRegister?" + "dev=android&ver=%s&deviceToken=%s";
    private HttpClient mClient;
    private HttpGet mGet;

    public RegisterPush() {
        mClient = new DefaultHttpClient();
    }

    public boolean register(final String ver, final String deviceId) 
            throws ParseException, JSONException {
        boolean result = false;
        mGet = new HttpGet(String.format(url, ver, deviceId));
        try {
            HttpResponse response = mClient.execute(mGet);
            final String json = EntityUtils.toString(response.getEntity(), "UTF-8");
            int resultCode = this.jsonToInt(json);
            // 0 means the server accepted the registration
            if(resultCode == 0) {
                result = true;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Expects a reply shaped like {"result":{"resultCode":0}}. A missing key or non-JSON text
     * throws JSONException.
     */
    private int jsonToInt(String json) throws JSONException {

        JSONObject pushResultObj = new JSONObject(json);
        JSONObject pushResultItem = pushResultObj.getJSONObject("result");
        return pushResultItem.getInt("resultCode");

    }
}
