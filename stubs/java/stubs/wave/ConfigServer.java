/*
 * Stands in for the wave config server: POST /v1/config takes a GetConfigRequest and answers a
 * RemoteConfig with the adapter configs this server holds (a test sets them). Requests without a
 * package name are refused with 400. HTTP on 127.0.0.1, on a port chosen at start, or mounted on the
 * ad server stand-in so all wave endpoints share one base URL.
 */
package stubs.wave;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.privonor.wave.api.config.service.v1.GetConfigRequest;
import io.privonor.wave.api.config.service.v1.RemoteAdapterConfig;
import io.privonor.wave.api.config.service.v1.RemoteConfig;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import okio.ByteString;

public class ConfigServer {
    private HttpServer server;
    private volatile List<RemoteAdapterConfig> adapterConfigs = Collections.emptyList();
    private final List<GetConfigRequest> requests = Collections.synchronizedList(new ArrayList<>());

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/config", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public void mountOn(AdServer adServer) {
        adServer.mount("/v1/config", this::handle);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setAdapterConfigs(List<RemoteAdapterConfig> configs) {
        adapterConfigs = new ArrayList<>(configs);
    }

    public List<GetConfigRequest> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            GetConfigRequest request;
            try (InputStream body = exchange.getRequestBody()) {
                request = GetConfigRequest.ADAPTER.decode(body);
            } catch (IOException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            requests.add(request);
            String packageName = request.getPackage_name();
            if (packageName == null || packageName.isEmpty()) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            byte[] answer = RemoteConfig.ADAPTER.encode(new RemoteConfig(adapterConfigs, ByteString.EMPTY));
            exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        } finally {
            exchange.close();
        }
    }
}
