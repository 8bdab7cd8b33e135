/*
 * Tests GroupServer on free local ports: password checks, a single delivery order for concurrent
 * broadcasts, the console counters, listener removal during dispatch, joins that fail or stall,
 * and the closing of every member on stop. Most tests use real GroupClients over sockets. joiner()
 * instead builds a server-side Request whose output stream runs a test action each time it is
 * flushed.
 */
package net;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import event.MessageEvent;
import event.MessageKey;
import event.MessageListener;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static util.Await.*;

class GroupServerTest {

    @Test
    void requestsWithTheWrongServerPasswordAreRefused() throws Exception {
	GroupServer server = new GroupServer(freePort(), " secret ");
	server.start();
	try {
	    // With the wrong password the request answers null.
	    assertNull(NetUtil.immediateRequest("localhost", server.getPort(), "wrong", GroupServer.PING));
	    // The right password is sent exactly as the server got it, spaces included.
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
	    // The lists are synchronized because the listeners are called off the test thread.
	    java.util.List<Object> mine = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
	    received.add(mine);
	    members[i] = new GroupClient("m" + i, "g", "localhost", server.getPort(), "", "");
	    members[i].addMessageListener(key, e -> mine.add(e.getData()));
	    members[i].connect();
	    GroupClient sender = members[i];
	    // Each member sends 300 messages from its own thread and all three run at once, so the
	    // server receives the broadcasts interleaved.
	    senders[i] = new Thread(() -> {
		    for(int m = 0; m < 300; m++) sender.sendAll(key, sender.getName() + m);
		});
	}
	for(Thread t : senders) t.start();
	// Every member must receive all 900 messages, its own included; equal lists then show the same
	// order at each member.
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
	    // The condition swallows exceptions so it keeps polling until the server is up. ann's
	    // connect is retried until it succeeds, and a ping must then get an answer.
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

    @Test
    void aListenerThatRemovesItselfLeavesTheNextOneItsMessage() {
	// Port 1 is never contacted, because the events are fired straight at the client.
	GroupClient client = new GroupClient("ann", "g", "localhost", 1, "", "");
	MessageKey key = new MessageKey("k");
	List<String> heard = new ArrayList<>();
	MessageListener[] once = new MessageListener[1];
	// The first listener removes itself during the first dispatch. "always" must still hear that
	// first message, and only "always" hears the second.
	once[0] = e -> {
	    heard.add("once");
	    client.removeListener(key, once[0]);
	};
	client.addMessageListener(key, once[0]);
	client.addMessageListener(key, e -> heard.add("always"));
	client.fireMessageReceived(new MessageEvent(1, -1, key, "x"));
	client.fireMessageReceived(new MessageEvent(1, -1, key, "y"));
	assertEquals("[once, always, always]", heard.toString());
    }

    /** A joiner at the server whose greeting runs the action as it goes out. */
    static GroupServer.Request joiner(GroupServer server, Main greeting) throws IOException {
	// The Request is built with an unconnected Socket. Its output is replaced by a stream that
	// discards bytes and runs greeting on every flush, turning any exception into an IOException.
	GroupServer.Request req = server.new Request(0, new Socket());
	req.out = new ObjectOutputStream(new OutputStream() {
		public void write(int b) {}
		public void flush() throws IOException {
		    try {
			greeting.run();
		    } catch(Exception e) {
			throw new IOException(e);
		    }
		}
	    });
	return req;
    }

    @Test
    void aJoinThatFailsOrIsSlowLeavesTheGroupAndTheServerWhole() throws Exception {
	GroupServer server = new GroupServer(freePort(), "");
	server.start();
	GroupClient ann = new GroupClient("ann", "g", "localhost", server.getPort(), "pw", "");
	ann.connect();
	// a joiner that is gone before its greeting goes out: ann's group stays
	assertThrows(IOException.class, () -> server.joinGroup(joiner(server, () -> { throw new IOException("gone"); }),
							       new String[] {"bob", "g", "pw"}));
	assertArrayEquals(new String[] {"ann"}, server.getClientNames("g", "pw"));
	// ann, the last member, leaves while the next joiner is greeted
	Thread join = new Thread(() -> {
		try {
		    server.joinGroup(joiner(server, () -> {
				ann.disconnect();
				Thread.sleep(1000);
			    }), new String[] {"bob", "g", "pw"});
		} catch(Exception e) {
		}
	    });
	join.start();
	join.join(10000);
	assertFalse(join.isAlive(), "the server hangs");
	server.stop();
    }

    @Test
    void aStopClosesEveryMember() throws Exception {
	// Each of three rounds connects ten members; after each stop, every client must report itself
	// disconnected.
	for(int round = 0; round < 3; round++) {
	    GroupServer server = new GroupServer(freePort(), "");
	    server.start();
	    List<GroupClient> members = new ArrayList<>();
	    for(int i = 0; i < 10; i++) {
		members.add(new GroupClient("m" + i, "g", "localhost", server.getPort(), "", ""));
		members.get(i).connect();
	    }
	    server.stop();
	    until("every member closed", () -> members.stream().noneMatch(GroupClient::isConnected));
	}
    }
}
