package net;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static util.Await.*;

class GroupServerTest {

    @Test
    void requestsWithTheWrongServerPasswordAreRefused() throws Exception {
	GroupServer server = new GroupServer(freePort(), " secret ");
	server.start();
	try {
	    assertNull(NetUtil.immediateRequest("localhost", server.getPort(), "wrong", GroupServer.PING));
	    assertEquals(GroupServer.PING_RESULT, NetUtil.immediateRequest("localhost", server.getPort(), " secret ", GroupServer.PING));
	} finally {
	    server.stop();
	}
    }

    @Test
    void membersReceiveTheGroupsBroadcastsInOneOrder() throws Exception {
	GroupServer server = new GroupServer(freePort(), "");
	server.start();
	event.MessageKey key = new event.MessageKey("order");
	GroupClient[] members = new GroupClient[3];
	java.util.List<java.util.List<Object>> received = new java.util.ArrayList<>();
	Thread[] senders = new Thread[3];
	for(int i = 0; i < 3; i++) {
	    java.util.List<Object> mine = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
	    received.add(mine);
	    members[i] = new GroupClient("m" + i, "g", "localhost", server.getPort(), "", "");
	    members[i].addMessageListener(key, e -> mine.add(e.getData()));
	    members[i].connect();
	    GroupClient sender = members[i];
	    senders[i] = new Thread(() -> {
		    for(int m = 0; m < 300; m++) sender.sendAll(key, sender.getName() + m);
		});
	}
	for(Thread t : senders) t.start();
	until("every broadcast at every member", () -> received.stream().allMatch(l -> l.size() == 900));
	assertEquals(received.get(0), received.get(1));
	assertEquals(received.get(0), received.get(2));
	server.stop();
    }

    @Test
    void consoleCommandsPrintTheServersCounts() throws Exception {
	int port = freePort();
	java.io.PrintStream out = System.out;
	java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
	System.setOut(new java.io.PrintStream(printed, true));
	GroupClient ann = new GroupClient("ann", "g", "localhost", port, "", "");
	try {
	    console(() -> GroupServer.main(new String[] {"" + port, ""}), () -> {
		    try {
			if(!ann.isConnected()) ann.connect();
			return NetUtil.immediateRequest("localhost", port, "", GroupServer.PING) != null;
		    } catch(Exception e) {
			return false;
		    }
		}, 200, "help", "rc", "sc", "gc", "cc");
	} finally {
	    System.setOut(out);
	    ann.disconnect();
	}
	// requests: ann's join and the ping; one result sent (the ping's); one group; one client
	assertTrue(printed.toString().endsWith("help, quit, rc(requestCnt), sc(sendCnt), gc(groupCnt), cc(clientCnt)\n\n>>2\n\n>>1\n\n>>1\n\n>>1\n\n>>"),
		   printed.toString());
    }
}
