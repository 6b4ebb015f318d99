/*
 * Calls SOAP 1.2 methods on the service through ksoap2. Login first clears the shared session
 * cookie, so its call captures a new one, and later calls such as renameDevice send it back. Each
 * public method packs its arguments into an ordered map; callSoap builds and sends the request and
 * returns the response object, or null on any failure, and the caller reads the Code and
 * Description properties. The cookie is static state shared by all calls, and nothing here
 * synchronizes access to it.
 */
package com.syrovan.ipai.webservice;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.syrovan.ipai.MyApplication;
import com.syrovan.ipai.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public final class WebServiceConnector {

    /**
     * Used as the SOAP namespace and as the prefix of each SOAPAction; the HTTP endpoint itself
     * comes from the server string resource.
     */
    private static String serviceUrl = "http://ws.example/service";
    private static String cookie = null;

    public static LoginResult login(String username, String password) {
        LoginResult result = null;
        // Clearing the cookie makes callSoap take the no-cookie branch and store the Set-Cookie
        // value from this login's reply.
        cookie = null;

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        Context context = MyApplication.app;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Device identity comes from the telephony ID, then the Wi-Fi MAC address, then the build
        // serial, each used only when the one before is empty.
        String deviceId = tm.getDeviceId();

        if (TextUtils.isEmpty(deviceId)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                deviceId = wifiManager.getConnectionInfo().getMacAddress();
            }
        }

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Build.SERIAL;
        }

        // Only when all three sources are empty does login throw; a failed call instead returns
        // null.
        if (!TextUtils.isEmpty(deviceId)) {
            params.put("name", username);
            params.put("pass", password);
            params.put("securityCode", deviceId);

            SoapObject soapObject = callSoap("PaiLogin", params);
            params.clear();
            if (soapObject != null) {
                Log.e("WebServiceConnector", "PaiLogin:" + soapObject.toString());
                result = new LoginResult();
                // A non-numeric Code throws NumberFormatException out of login, since only
                // callSoap catches exceptions.
                result.setCode(Integer.parseInt(soapObject.getProperty("Code").toString()));
                result.setDescription(soapObject.getProperty("Description").toString());
            }
        } else {
            throw new RuntimeException("can not get deviceid!");
        }
        return result;
    }

    private static SoapObject callSoap(String methodName, LinkedHashMap<String, String> properties) {
        SoapObject object = new SoapObject(serviceUrl, methodName);
        // LinkedHashMap keeps insertion order, so properties are added in the order the caller put
        // them, for example name, pass, securityCode for login.
        if (properties != null && properties.size() > 0) {
            Iterator<String> iter = properties.keySet().iterator();
            while (iter.hasNext()) {
                String name = iter.next();
                Log.d("WebServiceConnector", name);
                object.addProperty(name, properties.get(name));
            }
        }

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER12);
        envelope.bodyOut = object;
        envelope.dotNet = true;
        envelope.setOutputSoapObject(object);
        // The second argument is the HTTP timeout in milliseconds, so a call waits at most 20
        // seconds.
        HttpTransportSE transport = new HttpTransportSE(MyApplication.app.getResources().getString(R.string.server), 20000);
        try {
            // the session cookie from the first call is sent with every later call
            if (!TextUtils.isEmpty(cookie)) {
                List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
                headerList.add(new HeaderProperty("Cookie", cookie));
                Log.e("WebServiceConnector", "send cookie");
                transport.call(serviceUrl + "/" + methodName, envelope, headerList);
            } else {
                List<HeaderProperty> headerList = transport.call(serviceUrl + "/" + methodName, envelope, null);
                for (HeaderProperty headerProperty : headerList) {
                    String key = headerProperty.getKey();
                    String value = headerProperty.getValue();
                    // Only an exact "Set-Cookie" key is matched; if several appear, the last one
                    // wins.
                    if (key != null && key.equals("Set-Cookie")) {
                        cookie = value;
                        Log.e("WebServiceConnector", "receive cookie");
                    }
                }
            }

            // A response that is not a SoapObject throws ClassCastException here, which the catch
            // turns into null.
            return (SoapObject) envelope.getResponse();
        } catch (Exception e) {
            Log.e("WebServiceConnector", "exception", e);
            return null;
        }
    }

    public static boolean renameDevice(String serialNum, String deviceName) {
        boolean result = false;

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("name", deviceName);
        params.put("sn", serialNum);

        SoapObject soapObject = callSoap("PaiRenameDevice", params);
        params.clear();
        if (soapObject != null) {
            Log.e("WebServiceConnector", "renameDev:" + soapObject.toString());
            int code = Integer.parseInt(soapObject.getProperty("Code").toString());

            // Success means a Code of exactly 1; a null response or any other code returns false.
            result = code == 1;
        }
        return result;
    }
}
