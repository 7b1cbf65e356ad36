/*
 * Callback receiving the resolved service ID and URL, or both null.
 */
package com.fenrevio.android;

import java.net.URL;

public interface IDNSListener {
	public void onCompletion(String aServiceID, URL serviceURL);

}
