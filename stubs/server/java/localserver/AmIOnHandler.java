// Stand-in for the "am I online" URL: GET answers 200 with the
// ResponseSubstring the profile's Engine.XML names (AMION-OK).
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

class AmIOnHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        LocalServer.reply(exchange, 200, "AMION-OK");
    }
}
