package com.melleza.utils;

import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.SimpleMiddleware;

/**
 * The setting that points the app at its servers: when the system property {@code melleza.server} holds
 * "host:port", every Ion request for a placeholder host (*.example) or for YouTube's oEmbed host (video titles)
 * connects there instead, plain HTTP, with
 * its Host header and path kept. Unset, requests go where their URL says.
 */
public class ServerRouting extends SimpleMiddleware {
    public static final String SETTING = "melleza.server";

    private final AsyncHttpClient client;

    public ServerRouting(AsyncHttpClient client) {
        this.client = client;
    }

    @Override
    public Cancellable getSocket(GetSocketData data) {
        String server = System.getProperty(SETTING);
        String host = data.request.getUri().getHost();
        if (server == null || host == null || !(host.endsWith(".example") || host.equals("www.youtube.com"))) {
            return null;
        }
        int colon = server.lastIndexOf(':');
        return client.getServer().connectSocket(server.substring(0, colon),
                Integer.parseInt(server.substring(colon + 1)), data.connectCallback);
    }
}
