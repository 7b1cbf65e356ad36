/*
 * Resolves a host name to a service URL, preferring a _pexapp._tcp SRV record and falling back to
 * the host itself, then reports the outcome through the listener passed in. The work is
 * synchronous: the DNS lookup blocks the calling thread, and the listener runs on that thread
 * before resolveURI returns. A malformed URL or an unparsable SRV name leaves the result null, so
 * the listener gets onCompletion(null, null).
 */
package com.fenrevio.android;

import java.net.MalformedURLException;
import java.net.URL;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DNSHelper {
    private static class DNSResult {
        public URL serviceURL;
        public String serviceID;

        public DNSResult(String aName, URL aURL) {
            serviceID = aName;
            serviceURL = aURL;
        }
    }

    private static IDNSListener completionListener;

    /**
     * The listener is kept in a static field, so each call replaces the one stored by the previous
     * call.
     */
    public static void resolveURI(String host, IDNSListener aCompletionListener) {

        completionListener = aCompletionListener;

        DNSResult result = null;
        try {
            URL serviceURL = null;
			String scheme = "https://";
			
            // For the case where we have no adornment of protocol define one to prevent a parsing error.
            serviceURL = new URL(scheme + host);
        	int port;
            if (serviceURL.getPort() == -1)
                port = 443;// default port for https
            else
            {
                port = serviceURL.getPort(); 
                switch (port) {
	                case 80: scheme = "http://";
	                    break;
	                default: scheme = "https://";
	                    break;
                }
            }
            
            // Also create a normalized version of the host with protocol definition and port.
            String normalizedHost = scheme + host;
            if (!host.contains(":"))
                normalizedHost += ":" + port;
            
            serviceURL = new URL(normalizedHost);
            String serviceID = serviceURL.getHost();
            // serviceID stays the original host name even when the SRV target points elsewhere.
            String srvName = "_pexapp._tcp." + serviceURL.getHost();

            try {
                Lookup l = new Lookup(srvName, Type.SRV);
                Record[] res = l.run();
                
                
                if (res != null && res.length > 0) {
                	
                    // Only the first record is used; priority and weight are not compared.
                    SRVRecord srv = (SRVRecord) res[0];
                    // DNS names come back absolute with a trailing dot, which would otherwise end
                    // up in the URL host.
                    String target = srv.getTarget().toString().replaceFirst("\\.$",""); // substitute target trailing dot;
                    port = srv.getPort();
                    serviceURL = new URL(scheme+target+":"+port);
                    
                	result = new DNSResult(serviceID, serviceURL);
                } else {
                	// We have no DNS SRV information so we return the service based on the host name passed in.
                	result = new DNSResult(serviceID, new URL(scheme+serviceURL.getHost()+":"+serviceURL.getPort()));
                }

            } catch (TextParseException e) {
                e.printStackTrace();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        
        
        if (completionListener != null) {
            if ( result != null ) {
                completionListener.onCompletion(result.serviceID, result.serviceURL);
            } else {
            	completionListener.onCompletion(null, null);
            }
        }
    }
}
