package net;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static util.Await.*;

class GroupServerTest {

    @Test
    void requestsWithTheWrongServerPasswordAreRefused() throws Exception {
	GroupServer server = new GroupServer(freePort(), "secret");
	server.start();
	try {
	    assertNull(NetUtil.immediateRequest("localhost", server.getPort(), "wrong", GroupServer.PING));
	    assertEquals(GroupServer.PING_RESULT, NetUtil.immediateRequest("localhost", server.getPort(), "secret", GroupServer.PING));
	} finally {
	    server.stop();
	}
    }
}
