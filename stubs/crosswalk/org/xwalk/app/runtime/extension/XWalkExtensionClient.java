package org.xwalk.app.runtime.extension;

/**
 * Stand-in for a Crosswalk Java extension: what it posts or broadcasts goes to the page the
 * runtime keeps; the page's messages arrive through onMessage and onSyncMessage.
 */
public abstract class XWalkExtensionClient {
    private final XWalkExtensionContextClient extensionContext;

    /**
     * Ignores name and jsApiContent. Crosswalk registers them as the page's JavaScript API.
     */
    public XWalkExtensionClient(String name, String jsApiContent, XWalkExtensionContextClient context) {
        this.extensionContext = context;
    }

    public void postMessage(int instanceId, String message) {
        extensionContext.sendToPage(message);
    }

    public void broadcastMessage(String message) {
        extensionContext.sendToPage(message);
    }

    public abstract void onMessage(int instanceId, String message);

    public abstract String onSyncMessage(int instanceId, String message);
}
