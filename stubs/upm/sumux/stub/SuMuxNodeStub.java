/*
 * A stand-in of a SuMux node, for running and testing SuMuxClient: no SIM unit or VSS card stands
 * behind it, so its answers are computed from the requests and the sessions that it was asked to open.
 */
package upm.sumux.stub;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import upm.sumux.protocol.SumuxApi;

public class SuMuxNodeStub {
    public static final int MAJOR_VER = 1;
    public static final int MINOR_VER = 2;

    final AtomicInteger sessionSequence = new AtomicInteger(1);
    final Map<Integer, SumuxApi.CreateSessionRequest> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = start(Integer.parseInt(args[0]));
        System.out.println("SuMux node stand-in listening on port " + server.getLocalPort());
    }

    /** Listens on loopback at port (0 for any free port), each connection served by its own thread. */
    public static ServerSocket start(int port) throws IOException {
        var node = new SuMuxNodeStub();
        var server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> node.serve(socket), "SuMuxNodeStub connection").start();
                }
            } catch (IOException ex) {
                // the server socket was closed
            }
        }, "SuMuxNodeStub").start();
        return server;
    }

    void serve(Socket socket) {
        try (socket) {
            SumuxApi.SumuxMessage request;
            while ((request = SumuxApi.SumuxMessage.parseDelimitedFrom(socket.getInputStream())) != null) {
                answer(request).build().writeDelimitedTo(socket.getOutputStream());
            }
        } catch (IOException ex) {
            // the client went away
        }
    }

    SumuxApi.SumuxMessage.Builder answer(SumuxApi.SumuxMessage request) {
        var answer = SumuxApi.SumuxMessage.newBuilder().setRequestId(request.getRequestId());
        switch (request.getMessageCase()) {
            case VERSION_REQUEST -> answer.setVersionResponse(SumuxApi.VersionResponse.newBuilder()
                    .setMajorVer(MAJOR_VER).setMinorVer(MINOR_VER));
            case CREATE_SESSION_REQUEST -> {
                int sessionId = sessionSequence.getAndIncrement();
                sessions.put(sessionId, request.getCreateSessionRequest());
                answer.setCreateSessionResponse(SumuxApi.CreateSessionResponse.newBuilder().setSessionId(sessionId));
            }
            case CLOSE_SESSION_REQUEST -> answer.setCloseSessionResponse(SumuxApi.CloseSessionResponse.newBuilder()
                    .setError(error(sessions.remove(request.getCloseSessionRequest().getSessionId()))));
            case AUTHENTICATE_REQUEST -> {
                var session = sessions.get(request.getAuthenticateRequest().getSessionId());
                var response = SumuxApi.AuthenticateResponse.newBuilder().setError(error(session));
                if (session != null) {
                    // no SIM to run the algorithm: the challenge reversed stands for its result
                    ByteString challenge = request.getAuthenticateRequest().getChallenge();
                    byte[] result = new byte[challenge.size()];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = challenge.byteAt(result.length - 1 - i);
                    }
                    response.setResponse(ByteString.copyFrom(result));
                }
                answer.setAuthenticateResponse(response);
            }
            case SIM_CMD_REQUEST -> {
                var cmd = request.getSimCmdRequest();
                var session = sessions.get(cmd.getSessionId());
                var response = SumuxApi.SimCmdResponse.newBuilder().setError(error(session));
                if (session != null) {
                    response.setResponse(cmd.getApdu().concat(cmd.getData()));
                }
                answer.setSimCmdResponse(response);
            }
            case GET_IMS_REQUEST -> {
                var session = sessions.get(request.getGetImsRequest().getSessionId());
                var response = SumuxApi.SimGetImsParamsResponse.newBuilder().setError(error(session));
                if (session != null) {
                    String impi = session.getSimUnitCard() + "." + session.getSimUnitPos() + "@" + session.getSimUnitAddr();
                    response.setImpi(impi).setImpu("sip:" + impi).setDomain(session.getSimUnitAddr());
                }
                answer.setGetImsResponse(response);
            }
        }
        return answer;
    }

    static SumuxApi.ErrorCode error(SumuxApi.CreateSessionRequest session) {
        return session != null ? SumuxApi.ErrorCode.SUCCESS : SumuxApi.ErrorCode.INVALID_SESSION;
    }
}
