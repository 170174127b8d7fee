/*
 * A client that multiplexes SuMux protobuf requests over one TCP socket and pairs each reply with
 * the caller's future by request id. start() launches a background thread that connects, sends a
 * version handshake, then reads length-delimited messages in a loop. The public request methods
 * build a message with a fresh id and pass it to sendMessage, which registers a future in
 * awaitingRequests before writing. The reader thread completes that future when a reply with the
 * same id arrives. On any error it fails all pending futures, drops the socket and retries after
 * one second until stop() is called.
 */
package upm.sumux.client;

import com.google.protobuf.ByteString;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.sumux.protocol.SumuxApi;

public class SuMuxClient {
    private final Logger logger = LogManager.getLogger(this.getClass().getName());

    String suMuxNode;
    int suMuxNodePort;

    /**
     * Starts at 1 and getAndIncrement hands out 1, 2, 3 and so on, so every request id is
     * positive; the reader only routes replies whose id is above 0.
     */
    final AtomicInteger requestSequence = new AtomicInteger(1);
    String sessionId = UUID.randomUUID().toString();
    Socket socket;
    Thread thread;
    boolean running = true;

    public SuMuxClient(String suMuxNode, int suMuxNodePort) {
        this.suMuxNode = suMuxNode;
        this.suMuxNodePort = suMuxNodePort;
    }

    /**
     * Returns a future that is already failed when there is no connection; otherwise the future
     * completes when the reader thread receives a reply carrying the same request id.
     */
    CompletableFuture<SumuxApi.SumuxMessage> sendMessage(SumuxApi.SumuxMessage.Builder messageBuilder){
        var future = new CompletableFuture<SumuxApi.SumuxMessage>();

        if( !connected){
            future.completeExceptionally(new RuntimeException(String.format("Not connected: %s:%d", suMuxNode, suMuxNodePort)));
            return future;
        }

        SumuxApi.SumuxMessage message = messageBuilder.build();
        try {
            logger.trace("Message to send:\n{}", message!=null?message.toString():"Null");
            // The future is registered before the bytes are written, so a reply that arrives
            // straight after the write can still be matched.
            awaitingRequests.put(messageBuilder.getRequestId(), future);
            OutputStream stream = socket.getOutputStream();
            // Callers on different threads share one output stream; holding the monitor keeps the
            // length prefix and body of one message from interleaving with another's.
            synchronized (this){
                message.writeDelimitedTo(stream);
            }
            stream.flush();
        } catch (Exception ex) {
            logger.error("Socket send error.", ex);
            // A failed write removes the entry so the map does not keep a future that no reply
            // will complete.
            awaitingRequests.remove(messageBuilder.getRequestId());
            future.completeExceptionally(ex);
        }

        return future;
    }

    /**
     *
     * @param suIp IP address of SU or VSS card.
     * @param suPort Port of SU or VSS card sessionId.
     * @param suCard if VSS - the card number in the range 0..3, else 0
     * @param suPos if VSS - the card positon unit in the range 0..7, else 0
     * @return future for CreateSessionResponse
     */
    public CompletableFuture<SumuxApi.SumuxMessage> createSession(String suIp, int suPort, int suCard, int suPos){
        logger.debug("sumux create session suIp:{}, suPort:{}, suCard:{}, suPos:{}.",suIp, suPort, suCard, suPos);
        // The request id is taken here, before sending, so it is consumed even when sendMessage
        // fails at once for lack of a connection.
        SumuxApi.SumuxMessage.Builder builder = SumuxApi.SumuxMessage.newBuilder()
                .setRequestId(requestSequence.getAndIncrement())
                .setCreateSessionRequest(SumuxApi.CreateSessionRequest.newBuilder()
                        .setSimUnitAddr(suIp)
                        .setSimUnitPort(suPort)
                        .setSimUnitCard(suCard)
                        .setSimUnitPos(suPos));
        return sendMessage(builder);
    }

    /**
     *
     * @param sessionId a valid Session ID
     */
    public CompletableFuture<SumuxApi.SumuxMessage> closeSession(int sessionId){
        logger.debug("sumux close session id {}.", sessionId);

        SumuxApi.SumuxMessage.Builder builder = SumuxApi.SumuxMessage.newBuilder()
                .setRequestId(requestSequence.getAndIncrement())
                .setCloseSessionRequest(SumuxApi.CloseSessionRequest.newBuilder()
                        .setSessionId(sessionId));
        return sendMessage(builder);
    }

    public CompletableFuture<SumuxApi.SumuxMessage> authenticate(int sessionId, int appType, byte[] challenge){
        logger.debug("sumux authenticate session id {}.", sessionId);

        SumuxApi.SumuxMessage.Builder builder = SumuxApi.SumuxMessage.newBuilder()
                .setRequestId(requestSequence.getAndIncrement())
                .setAuthenticateRequest(SumuxApi.AuthenticateRequest.newBuilder()
                        .setSessionId(sessionId)
                        .setAppType(SumuxApi.AppType.forNumber(appType))
                        .setChallenge(ByteString.copyFrom(challenge)));
        return sendMessage(builder);
    }

    public CompletableFuture<SumuxApi.SumuxMessage> cmd(int sessionId, String apdu, String data){
        logger.debug("sumux cmd session id {}.", sessionId);

        SumuxApi.SumuxMessage.Builder builder = SumuxApi.SumuxMessage.newBuilder()
                .setRequestId(requestSequence.getAndIncrement())
                .setSimCmdRequest(SumuxApi.SimCmdRequest.newBuilder()
                        .setSessionId(sessionId)
                        .setApdu(ByteString.copyFromUtf8(apdu))
                        .setData(ByteString.copyFromUtf8(data)));
        return sendMessage(builder);
    }

    public CompletableFuture<SumuxApi.SumuxMessage> version(){
        SumuxApi.SumuxMessage.Builder builder = SumuxApi.SumuxMessage.newBuilder()
                .setRequestId(requestSequence.getAndIncrement())
                .setVersionRequest(SumuxApi.VersionRequest.newBuilder());
        return sendMessage(builder);
    }

    public CompletableFuture<SumuxApi.SumuxMessage> getImsParams(int sessionId){
        logger.debug("sumux get IMS params session id {}.", sessionId);

        SumuxApi.SumuxMessage.Builder builder = SumuxApi.SumuxMessage.newBuilder()
                .setRequestId(requestSequence.getAndIncrement())
                .setGetImsRequest(
                        SumuxApi.SimGetImsParamsRequest.newBuilder()
                                .setSessionId(sessionId)
                );
        return sendMessage(builder);
    }

    /**
     * Set true on connect so the handshake can pass sendMessage's guard, and false whenever the
     * socket is closed.
     */
    private boolean connected = false;
    /**
     * Concurrent map, because callers add entries while the reader thread removes and completes
     * them.
     */
    private Map<Integer, CompletableFuture<SumuxApi.SumuxMessage>> awaitingRequests = new ConcurrentHashMap<>();

    public void start(){
        thread = new Thread(()->{
            while( running){
                try {
                    // Connecting happens on this thread; if the Socket constructor throws, the
                    // catch path sleeps one second and the loop tries again.
                    if( socket==null || socket.isClosed()){
                        logger.info("Connecting to {}:{}", suMuxNode, suMuxNodePort);
                        socket = new Socket(suMuxNode, suMuxNodePort);

                        // Marked connected before the handshake so that version() is not refused
                        // by the connection check in sendMessage.
                        connected = true;

                        // The version reply is read by this same loop below; completing its future
                        // runs this handler, which closes the socket on a non-SUCCESS code or an
                        // exception, so the next pass reconnects.
                        version().handle((response, ex) -> {
                            if (ex == null){
                                SumuxApi.VersionResponse version = response.getVersionResponse();
                                if( version.getError()!= SumuxApi.ErrorCode.SUCCESS){
                                    try {
                                        socket.close();
                                        socket = null;
                                        connected=false;
                                    } catch (Exception ioe) {
                                        logger.error("Close socket error {}:{}.", suMuxNode, suMuxNodePort, ioe);
                                    }
                                }
                                else{
                                    connected = true;

                                    logger.info("Connected to {}:{}. Sswctrl version {}.{}", suMuxNode, suMuxNodePort, version.getMajorVer(), version.getMinorVer());
                                }
                            } else {
                                logger.error(ex);
                                try {
                                    socket.close();
                                    socket = null;
                                    connected = false;
                                } catch (Exception ioe) {
                                    logger.error("Close socket error {}:{}.", suMuxNode, suMuxNodePort, ioe);
                                }
                            }
                            return  response;
                        });
                    }


                    // Blocks until a message arrives; parseDelimitedFrom yields null at end of
                    // stream, and the dereference below then falls into the catch block, which
                    // resets the connection.
                    InputStream stream = socket.getInputStream();
                    var  message = SumuxApi.SumuxMessage.parseDelimitedFrom(stream);
                    logger.trace("Message received:\n{}", message!=null?message.toString():"Null");
                    // Messages with an id of 0 or below are logged at trace level and otherwise
                    // ignored.
                    if( message.getRequestId()>0){
                        var future = awaitingRequests.remove(message.getRequestId());
                        future.complete(message);
                    }
                } catch (Exception ex) {
                    logger.error("SuMux socket thread error.", ex);
                    try {
                        // Every pending caller gets the same exception, and the map is cleared so
                        // no stale id can be matched after a reconnect.
                        awaitingRequests.values().forEach(f -> f.completeExceptionally(ex));
                        awaitingRequests.clear();
                        if( socket!=null) {
                            socket.close();
                            socket = null;
                            connected = false;
                        }
                        // Waits one second between reconnect attempts, so a refused connection is
                        // retried about once per second.
                        Thread.sleep(1000);

                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }

        },"SuMux");
        thread.start();
    }

    /**
     * Closing the socket makes the blocked read throw; the catch path then fails pending futures,
     * and the loop ends because running is now false.
     */
    public void stop(){
        running = false;
        try {
            if( socket!=null) socket.close();
        } catch (Exception ex) {
            logger.error("Close socket error {}:{}.", suMuxNode, suMuxNodePort, ex);
        }
    }

}
