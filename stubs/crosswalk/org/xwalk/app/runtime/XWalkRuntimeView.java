package org.xwalk.app.runtime;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.app.runtime.extension.XWalkExtensionClient;
import org.xwalk.app.runtime.extension.XWalkExtensionContextClient;

/**
 * Stand-in for the Crosswalk runtime view: no rendering, no JavaScript. It creates the Java
 * extensions listed in the app's assets/extensions-config.json, loads the URLs it is given, and
 * keeps in order what the extensions post or broadcast to the page, for a caller that plays the page.
 */
public class XWalkRuntimeView extends WebView {
    private static final String TAG = XWalkRuntimeView.class.getName();
    private static final String ASSET_URL = "file:///android_asset/";

    private final Map<String, XWalkExtensionClient> extensions = new HashMap<String, XWalkExtensionClient>();
    private final List<String> messagesToPage = Collections.synchronizedList(new ArrayList<String>());

    public XWalkRuntimeView(Context context) throws Exception {
        super(context);
        JSONArray config = new JSONArray(readAsset("extensions-config.json"));
        for (int i = 0; i < config.length(); i++) {
            JSONObject entry = config.getJSONObject(i);
            Object extension = Class.forName(entry.getString("class"))
                    .getConstructor(String.class, String.class, XWalkExtensionContextClient.class)
                    .newInstance(entry.getString("name"), readAsset(entry.getString("jsapi")),
                            new XWalkExtensionContextClient(context, messagesToPage));
            extensions.put(entry.getString("name"), (XWalkExtensionClient) extension);
        }
    }

    public void loadAppFromUrl(String url) {
        loadUrl(url);
    }

    public void loadAppFromManifest(String manifestUrl) {
        try {
            // Only start_url is read from the manifest and resolved against the manifest's folder.
            // Crosswalk's runtime applies further manifest fields as well.
            JSONObject manifest = new JSONObject(readAsset(manifestUrl.substring(ASSET_URL.length())));
            loadUrl(manifestUrl.substring(0, manifestUrl.lastIndexOf('/') + 1) + manifest.getString("start_url"));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "The app manifest could not be read: " + manifestUrl, e);
        }
    }

    /** The extension of that name, as the page reaches it. */
    public XWalkExtensionClient getExtension(String name) {
        return extensions.get(name);
    }

    /** What the extensions posted or broadcast to the page, in order. */
    public List<String> getMessagesToPage() {
        return messagesToPage;
    }

    private String readAsset(String path) throws IOException {
        InputStream in = getContext().getAssets().open(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
