/*
 * Registers a running GroupServer site at a RendezvousServer and checks that the site is listed
 * while its server runs and drops out of the list once that server stops.
 */
package net;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static util.Await.*;

class RendezvousServerTest {

    @Test
    void registeredSiteIsListedUntilItsServerStops() throws Exception {
	RendezvousServer rendezvous = new RendezvousServer(freePort(), "rpw");
	rendezvous.start();
	int sitePort = freePort();
	GroupServer site = new GroupServer(sitePort, "spw");
	site.start();
	// ann connects to the site so that NetUtil reports her as a member and bob as not.
	GroupClient owner = new GroupClient("ann", "site", "localhost", sitePort, "", "spw");
	owner.connect();
	try {
	    RendezvousInfo info = new RendezvousInfo("ann", "site", "localhost", sitePort, "", "spw");
	    assertEquals(Boolean.TRUE, NetUtil.isRendezvous(info));
	    assertEquals(Boolean.TRUE, NetUtil.isRendezvousMember(info));
	    assertEquals(Boolean.FALSE, NetUtil.isRendezvousMember(info, "bob"));

	    // Request code 12 carrying the info answers TRUE. After that, code 14 answers with the
	    // listed sites as a RendezvousInfo array.
	    assertEquals(Boolean.TRUE, NetUtil.immediateRequest("localhost", rendezvous.getPort(), "rpw", (byte)12, info));
	    RendezvousInfo[] sites = (RendezvousInfo[])NetUtil.immediateRequest("localhost", rendezvous.getPort(), "rpw", (byte)14);
	    assertEquals(1, sites.length);
	    // A site's domain name has the form group@host:port.
	    assertEquals("site@localhost:" + sitePort, sites[0].getDomainName());

	    site.stop();
	    until("the site to drop off", () ->
		  ((RendezvousInfo[])NetUtil.immediateRequest("localhost", rendezvous.getPort(), "rpw", (byte)14)).length == 0);
	    // Once the site is stopped, isRendezvous answers null rather than FALSE.
	    assertNull(NetUtil.isRendezvous(info));
	} finally {
	    owner.disconnect();
	    site.stop();
	    rendezvous.stop();
	}
    }
}
