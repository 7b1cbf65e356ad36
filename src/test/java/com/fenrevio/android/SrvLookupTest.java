/*
 * Checks how the page's asynchronous call turns a host into a node URL. An SRV record under
 * _pexapp._tcp gives its target and port. A host with no record keeps its own port, or gets 443 if
 * it has none, and port 80 is the one case that gives http. A host whose port part is not a number
 * comes back unchanged. One dnsmasq process serves the records for the whole class and is stopped
 * after the last test.
 */
package com.fenrevio.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Type;

/** Asks Debian's dnsmasq, started here with stubs/dnsmasq.conf; dnsjava reaches it through -Ddns.server. */
@RunWith(RobolectricTestRunner.class)
public class SrvLookupTest {
    private static Process dnsmasq;

    @BeforeClass
    public static void startDnsmasq() throws Exception {
        dnsmasq = new ProcessBuilder("/usr/sbin/dnsmasq", "--keep-in-foreground", "--conf-file=stubs/dnsmasq.conf")
                .inheritIO().start();
        long deadline = System.currentTimeMillis() + 10000;
        // Lookup.run gives null until an answer comes back. The loop polls every 100 ms and stops
        // at ten seconds or as soon as the process has exited.
        while (new Lookup("_pexapp._tcp.meet.fenrevio.test", Type.SRV).run() == null) {
            if (System.currentTimeMillis() > deadline || !dnsmasq.isAlive()) {
                throw new IllegalStateException("dnsmasq does not answer");
            }
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopDnsmasq() throws Exception {
        // destroy only signals the process, and waitFor blocks until it has actually exited.
        dnsmasq.destroy();
        dnsmasq.waitFor();
    }

    @Test
    public void hostWithAnSrvRecordGivesItsTargetAndPort() {
        LaunchedApp app = new LaunchedApp(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://node.fenrevio.test:8443", app.post("meet.fenrevio.test"));
    }

    @Test
    public void hostWithoutARecordKeepsItsPortAndPort80IsHttp() {
        LaunchedApp app = new LaunchedApp(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://plain.fenrevio.test:443", app.post("plain.fenrevio.test"));
        assertEquals("http://plain.fenrevio.test:80", app.post("plain.fenrevio.test:80"));
    }

    @Test
    public void hostThatMakesNoUrlIsEchoed() {
        LaunchedApp app = new LaunchedApp(new Intent(Intent.ACTION_MAIN));
        assertEquals("plain.fenrevio.test:sip", app.post("plain.fenrevio.test:sip"));
    }
}
