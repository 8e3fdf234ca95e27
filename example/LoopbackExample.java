// The library's example: both ends of one loopback connection send a request and answer its status.
// Arguments: request id, hex token, command code.
import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class LoopbackExample {
    private LoopbackExample() {
    }

    public static void main(String[] args) throws IOException {
        // Each argument is optional and falls back to a default, so the example runs with no
        // arguments at all.
        String requestId = args.length > 0 ? args[0] : "request-1";
        String token = args.length > 1 ? args[1] : "0a:ff:10";
        // A command code that is not a decimal number makes Integer.parseInt throw before any
        // socket is opened.
        int commandCode = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        PrimaryProtocol.Request request = ProtobufUtils.prepareRequest(requestId, token, commandCode);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system choose a free port, and the server is bound to loopback only. The
        // client connects before accept is called, and its connection waits in the backlog of 1,
        // so accept returns on this same thread. The three resources are closed in reverse order.
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, server.getLocalPort());
             Socket peer = server.accept()) {
            // The whole length-prefixed frame is written before the peer reads it.
            client.getOutputStream().write(ProtobufUtils.encodeToByteArray(request));

            // Each end's channel is reachable while its socket is open.
            PrimaryProtocol.Request received = ProtobufUtils.decodeToProtobufRequest(
                    ProtobufUtils.readProtobufDataFromInputStream(peer.getInputStream(), () -> !peer.isClosed()));
            System.out.println(ProtobufUtils.primaryProtocolRequestToString(received));
            // The reply reuses the received request's id, so the client can match the DONE status
            // at 100 to its request.
            peer.getOutputStream().write(ProtobufUtils.encodeToByteArray(
                    ProtobufUtils.prepareStatus(received, PrimaryProtocol.Status.State.DONE, 100)));

            // The client reads from its own socket's stream, and its checker depends only on
            // whether the client socket is open.
            PrimaryProtocol.Status status = ProtobufUtils.decodeToProtobufStatus(
                    ProtobufUtils.readProtobufDataFromInputStream(client.getInputStream(), () -> !client.isClosed()));
            System.out.println(ProtobufUtils.primaryProtocolStatusToString(status));
        }
    }
}
