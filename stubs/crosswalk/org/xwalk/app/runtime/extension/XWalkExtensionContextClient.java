package org.xwalk.app.runtime.extension;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for the Crosswalk runtime's side of an extension: the app's context, and the page that
 * the extension's messages go to.
 */
public class XWalkExtensionContextClient {
    private final Context context;
    private final List<String> messagesToPage;

    public XWalkExtensionContextClient(Context context, List<String> messagesToPage) {
        this.context = context;
        this.messagesToPage = messagesToPage;
    }

    public Context getContext() {
        return context;
    }

    void sendToPage(String message) {
        messagesToPage.add(message);
    }
}
