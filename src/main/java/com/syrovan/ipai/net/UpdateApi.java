/*
 * Asks the update service for the newest version. It sends a GET with a fixed client type, the OS,
 * the app's version string and an upper-case MD5 hash, then parses the XML reply into a
 * VersionInfo. It returns null when the request fails, when the reply is empty or lacks the text
 * "xml", or when parsing throws; tags that are absent leave their fields unset.
 */
package com.syrovan.ipai.net;

import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.syrovan.ipai.MyApplication;
import com.syrovan.ipai.R;
import com.syrovan.ipai.util.Md5Util;
import com.syrovan.ipai.webservice.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public final class UpdateApi {

    public static VersionInfo fetchUpdateInfo() {
        String url = MyApplication.app.getResources().getString(R.string.upate);
        String version = MyApplication.app.getResources().getString(R.string.app_vesion);
        Map<String, String> params = new HashMap<String, String>();
        params.put("ctype", "208");
        params.put("os", "android");
        params.put("version", version);
        // The hash input joins the client type and version with hyphens and adds a fixed suffix;
        // Locale.US keeps the upper-casing the same whatever the device language.
        params.put("hash", Md5Util.md5("208-" + version + "-HASH_SALT_PLACEHOLDER").toUpperCase(Locale.US));
        String result = HttpHelper.execute(new Request(url, params), MyApplication.app);

        // A plain substring check that the body looks like XML before the parser is run.
        if (TextUtils.isEmpty(result) || !result.contains("xml")) {
            return null;
        }

        VersionInfo state = null;
        // getBytes uses the platform default charset while the parser is told UTF-8; on Android
        // the default is UTF-8, so the two agree.
        ByteArrayInputStream in = new ByteArrayInputStream(result.getBytes());
        try {
            state = new VersionInfo();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");

            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        // Each matching start tag's text goes into one field, and a repeated tag
                        // overwrites the earlier value.
                        if (parser.getName().equals("Name")) {
                            state.name = parser.nextText();
                        }
                        if (parser.getName().equals("Version")) {
                            state.version = parser.nextText();
                        }
                        if (parser.getName().equals("ReleaseDate")) {
                            state.time = parser.nextText();
                        }
                        if (parser.getName().equals("ReleaseNotes")) {
                            state.description = parser.nextText();
                        }
                        if (parser.getName().equals("File")) {
                            state.downloadUrl = parser.nextText();
                        }
                        break;
                }
                type = parser.next();
            }
        } catch (Exception e) {
            Log.e("ApiConnClient", "", e);
            // Any parse error discards the partly filled result rather than returning it.
            state = null;
        } finally {
            try {
                in.close();
            } catch (IOException err) {
                Log.e("ApiConnClient", "", err);
            }
        }
        return state;
    }
}
