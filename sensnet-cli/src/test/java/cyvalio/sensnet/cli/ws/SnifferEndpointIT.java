package cyvalio.sensnet.cli.ws;

import cyvalio.sensnet.core.SurveyorPacket;
import cyvalio.sensnet.it.SensnetServer;

import java.io.IOException;
import java.net.URI;

import javax.websocket.DeploymentException;

import static org.junit.Assert.*;
import org.junit.Test;

/**
 * The Sniffer's websocket, opened as the tool opens it, checks the server's certificate: this JVM
 * is given no trust store holding it (SnifferIT runs the tool with one).
 */
public class SnifferEndpointIT {

    @Test
    public void untrustedServerIsRefused() throws Exception {
        SensnetServer.start();
        SnifferClientEndpoint endPoint = new SnifferClientEndpoint() {
            @Override
            public void onMessage(SurveyorPacket data) {
            }
        };
        try {
            endPoint.initialize(new URI("wss://localhost:" + SensnetServer.HTTPS_PORT + "/sn/ws/none/sniffer"), true);
            fail("connected to a server whose certificate is not trusted");
        } catch (DeploymentException | IOException refused) {
            // the TLS handshake failed
        }
    }
}
