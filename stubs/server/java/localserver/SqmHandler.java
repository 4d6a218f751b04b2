// Stand-in for the SQM upload endpoints: POST /sqm/client and
// /sqm/connection are stored as received, in memory, and answered 200.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqmHandler implements HttpHandler {

    // "<path> <body>" for each upload, in arrival order
    private final List<String> mUploads = Collections.synchronizedList(new ArrayList<String>());

    public List<String> getUploads() {
        return mUploads;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String upload = exchange.getRequestURI().getPath() + " " + LocalServer.readBody(exchange);
        mUploads.add(upload);
        System.out.println("sqm: " + exchange.getRequestURI().getPath() + " stored, "
                + (upload.split("<connection>", -1).length - 1) + " connection records");
        LocalServer.reply(exchange, 200, "OK");
    }
}
