/*
 * Tests SuMuxClient against an in-process SuMuxNodeStub, with one started client shared by most
 * tests; the lifecycle tests build their own client. Expected values follow from the stub's
 * answers: the challenge reversed, the APDU followed by the data, and IMS identities built from
 * the card, position and address given at session creation.
 */
package upm.sumux.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;

import java.net.ServerSocket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import upm.sumux.protocol.SumuxApi;
import upm.sumux.stub.SuMuxNodeStub;

class SuMuxClientTest {
    static ServerSocket node;
    static SuMuxClient client;

    @BeforeAll
    static void connect() throws Exception {
        // Port 0 lets the stub bind any free port, and node.getLocalPort() passes that port to the
        // clients.
        node = SuMuxNodeStub.start(0);
        client = started();
    }

    @AfterAll
    static void close() throws Exception {
        client.stop();
        node.close();
    }

    static SuMuxClient started() throws Exception {
        var started = new SuMuxClient("localhost", node.getLocalPort());
        started.start();
        // Polls version up to 50 times, 100 ms apart; handle turns an answer into null and a
        // failure into its exception, so the loop stops at the first answered request. If none is
        // answered, the client is still returned.
        for (int i = 0; i < 50 && started.version().handle((answer, ex) -> ex).get() != null; i++) {
            Thread.sleep(100);
        }
        return started;
    }

    static int session(int card) throws Exception {
        var answer = client.createSession("localhost", 5000, card, 3).get();
        assertEquals(SumuxApi.ErrorCode.SUCCESS, answer.getCreateSessionResponse().getError());
        return answer.getCreateSessionResponse().getSessionId();
    }

    @Test
    void startConnectsAndVersionIsAnswered() throws Exception {
        var answer = client.version().get().getVersionResponse();
        assertEquals(SuMuxNodeStub.MAJOR_VER, answer.getMajorVer());
        assertEquals(SuMuxNodeStub.MINOR_VER, answer.getMinorVer());
    }

    @Test
    void createSessionGivesEachSessionItsOwnId() throws Exception {
        // The stub numbers sessions from one counter it shares across all connections, so two
        // creations never get the same id.
        assertNotEquals(session(0), session(1));
    }

    @Test
    void closeSessionForgetsTheSession() throws Exception {
        int sessionId = session(0);
        assertEquals(SumuxApi.ErrorCode.SUCCESS, client.closeSession(sessionId).get().getCloseSessionResponse().getError());
        // The first close removes the session from the stub's map, so the second close finds
        // nothing.
        assertEquals(SumuxApi.ErrorCode.INVALID_SESSION, client.closeSession(sessionId).get().getCloseSessionResponse().getError());
    }

    @Test
    void authenticateAnswersTheChallenge() throws Exception {
        var answer = client.authenticate(session(0), 1, new byte[]{1, 2, 3}).get().getAuthenticateResponse();
        assertEquals(ByteString.copyFrom(new byte[]{3, 2, 1}), answer.getResponse());
    }

    @Test
    void cmdAnswersTheApduAndData() throws Exception {
        var answer = client.cmd(session(0), "00A40004", "3F00").get().getSimCmdResponse();
        assertEquals("00A400043F00", answer.getResponse().toStringUtf8());
    }

    @Test
    void getImsParamsComeFromTheSessionsSimUnit() throws Exception {
        // Card 2, position 3 and address localhost give 2.3@localhost, and impu prefixes that with
        // sip:.
        var answer = client.getImsParams(session(2)).get().getGetImsResponse();
        assertEquals("2.3@localhost", answer.getImpi());
        assertEquals("sip:2.3@localhost", answer.getImpu());
        assertEquals("localhost", answer.getDomain());
    }

    @Test
    void stopEndsTheClientsThread() throws Exception {
        var stopped = started();
        stopped.createSession("localhost", 5000, 0, 0).get();
        stopped.stop();
        // Same-package access to thread; join waits up to 5 s for it to end after stop.
        stopped.thread.join(5000);
        assertFalse(stopped.thread.isAlive());
    }

    @Test
    void requestBeforeStartFails() {
        var notStarted = new SuMuxClient("localhost", node.getLocalPort());
        var ex = assertThrows(ExecutionException.class, () -> notStarted.version().get());
        assertEquals("Not connected: localhost:" + node.getLocalPort(), ex.getCause().getMessage());
    }

    @Test
    void requestThatCannotBeSentFails() throws Exception {
        try (var silentNode = new ServerSocket(0)) {
            var cut = new SuMuxClient("localhost", silentNode.getLocalPort());
            cut.start();
            // Blocks until the client has connected and sent a first delimited message. Shutting
            // the client's output afterwards makes the next write throw, so that request's future
            // must fail within 5 s.
            SumuxApi.SumuxMessage.parseDelimitedFrom(silentNode.accept().getInputStream());
            cut.socket.shutdownOutput();
            assertThrows(ExecutionException.class, () -> cut.version().get(5, TimeUnit.SECONDS));
            cut.stop();
        }
    }
}
