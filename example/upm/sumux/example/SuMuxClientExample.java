/*
 * Runs each SuMuxClient job once against the node at args[0]:args[1] and prints every answer.
 * Version is tried before start, then polled after start until it is answered. Cards 0 and 1 each
 * get a session that is authenticated, sent a command, asked for IMS parameters and closed.
 */
package upm.sumux.example;

import com.google.protobuf.TextFormat;

import java.util.concurrent.ExecutionException;

import upm.sumux.client.SuMuxClient;
import upm.sumux.protocol.SumuxApi;

/** Runs each job of SuMuxClient against the SuMux node at host and port, printing every answer. */
public class SuMuxClientExample {
    public static void main(String[] args) throws Exception {
        var client = new SuMuxClient(args[0], Integer.parseInt(args[1]));
        try {
            // Before start the future fails, so the message of its cause is printed here.
            client.version().get();
        } catch (ExecutionException ex) {
            System.out.println("before start: " + ex.getCause().getMessage());
        }

        client.start();
        SumuxApi.SumuxMessage version = null;
        while (version == null) {
            try {
                version = client.version().get();
            } catch (ExecutionException ex) {
                // Retried until the connection answers; a node that never answers keeps this loop
                // going forever.
                Thread.sleep(200);
            }
        }
        print("version", version);

        int sessionId = 0;
        for (int card = 0; card < 2; card++) {
            var created = client.createSession("localhost", 5000, card, 3).get();
            print("createSession", created);
            sessionId = created.getCreateSessionResponse().getSessionId();
            print("authenticate", client.authenticate(sessionId, SumuxApi.AppType.USIM_VALUE, new byte[]{1, 2, 3, 4}).get());
            print("cmd", client.cmd(sessionId, "00A40004", "3F00").get());
            print("getImsParams", client.getImsParams(sessionId).get());
            print("closeSession", client.closeSession(sessionId).get());
        }
        // sessionId still holds card 1's session, which is already closed, so this prints the
        // answer for an unknown session.
        print("closeSession again", client.closeSession(sessionId).get());
        client.stop();
    }

    static void print(String job, SumuxApi.SumuxMessage answer) {
        System.out.println(job + ": " + TextFormat.printer().shortDebugString(answer));
    }
}
