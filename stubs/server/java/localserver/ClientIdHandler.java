// Stand-in for the client ("dialer") id server: POST
// profileid=<profile id> from a profile of data/accounts.txt is answered with a new id.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

class ClientIdHandler implements HttpHandler {

    private final LocalServer mServer;
    // ids are handed out in order; they start again when the server starts again
    private final AtomicInteger mLastId = new AtomicInteger(10000);

    ClientIdHandler(LocalServer server) {
        mServer = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String profileId = LocalServer.param(LocalServer.params(LocalServer.readBody(exchange)), "profileid");
        if (exchange.getRequestMethod().equals("POST")
                && ProvisioningHandler.accounts(mServer.getDataDir()).containsKey(profileId)) {
            LocalServer.reply(exchange, 200, "dialer_id=" + mLastId.incrementAndGet());
        } else {
            LocalServer.reply(exchange, 404, "");
        }
    }
}
