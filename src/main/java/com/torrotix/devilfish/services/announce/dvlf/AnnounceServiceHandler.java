package com.torrotix.devilfish.services.announce.dvlf;

import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.server.dvlf.Handler;
import com.torrotix.devilfish.services.announce.AnnounceEvent;
import com.torrotix.devilfish.services.announce.AnnounceService;
import com.torrotix.devilfish.services.announce.AnnounceServiceConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.log4j.Logger;

public class AnnounceServiceHandler
implements Handler {
    private static final Logger log =
            Logger.getLogger(AnnounceServiceHandler.class);

    private AnnounceService service = null;

    public AnnounceServiceHandler(AnnounceService service) {
        this.service = service;
    }

    @Override
    public void handleConnection(InputStream in, OutputStream out,
            SocketAddress remoteAddress)
    throws IOException, ClassNotFoundException {
        // read and build the message
        String msgType = NetworkUtils.readServiceMethodName(in);

        if (AnnounceServiceConstants.COMMAND_NAME.equals(msgType)) {
            // write good status to the client
            NetworkUtils.writeStatus(StatusCode.OK, out);

            // process the request
            doAnnounce(in, out, (InetSocketAddress) remoteAddress);
        }
        else {
            // we have a problem, report it and continue
            NetworkUtils.writeStatus(StatusCode.SERVICE_METHOD_NOT_FOUND, out);
        }
    }

    /**
     * Handle an announce request.
     *
     * @param in InputStream to read from.
     * @param out OutputStream to write to.
     * @param remoteAddress the address of the announcing client.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void doAnnounce(InputStream in, OutputStream out,
            InetSocketAddress remoteAddress)
    throws IOException, ClassNotFoundException {
        // read the event from the client
        AnnounceEvent event = NetworkUtils.readObject(in, AnnounceEvent.class, DvlfServiceEndpoint.class);

        // build a new endpoint based on the connection's remote address
        DvlfServiceEndpoint eventEndpoint = event.getEndpoint();
        DvlfServiceEndpoint endpoint = new DvlfServiceEndpoint(
                eventEndpoint.getScheme(),
                remoteAddress.getAddress().getHostAddress(),
                eventEndpoint.getPort());
        endpoint.setEndpointId(eventEndpoint.getEndpointId());
        event.setEndpoint(endpoint);

        if (log.isDebugEnabled()) {
            log.debug("Recieved announce from " + eventEndpoint.getEndpointId() +
                    "(" + eventEndpoint.getAddress() + ":" +
                    eventEndpoint.getPort() + ")");
        }

        // announce the event and record the result
        String result = service.announce(event);

        // write good result
        NetworkUtils.writeStatus(StatusCode.OK, out);
        // write the result
        NetworkUtils.writeObject(result, out);
    }
}
