/*
 * Wraps the configured server base URL: get makes blocking GETs against it for ConfigManager and
 * DnsCall, and newRequest and newCall give out the request and call objects for a resolve.
 * hasServer decides whether any server path is tried at all.
 */
package com.vivo.httpdns.http;

import com.vivo.httpdns.chain.interceptor.CollectInterceptor;
import com.vivo.httpdns.core.DnsConfig;
import com.vivo.httpdns.resolver.HostResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the HTTP DNS server at its base URL and makes the calls that resolve through it.
 */
public class DnsHttpClient {

    private static final int TIMEOUT_MS = 5000;

    private final String serverUrl;

    private final HostResolver hostResolver;

    public DnsHttpClient(String serverUrl, HostResolver hostResolver) {
        this.serverUrl = serverUrl;
        this.hostResolver = hostResolver;
    }

    public DnsRequest newRequest(String host) {
        return new ResolveRequest(host);
    }

    public DnsCall newCall(DnsConfig config, DnsRequest request, CollectInterceptor interceptor) {
        // The request must be one from newRequest, because it is cast to ResolveRequest; a plain
        // DnsRequest throws ClassCastException.
        return new DnsCall(this, config, (ResolveRequest) request, interceptor);
    }

    public boolean hasServer() {
        return serverUrl != null && !serverUrl.isEmpty();
    }

    HostResolver getHostResolver() {
        return hostResolver;
    }

    /**
     * GETs the server's path and returns the body; httpOnly turns an https base URL into http.
     */
    public String get(String pathAndQuery, boolean httpOnly) throws IOException {
        if (!hasServer()) {
            throw new IOException("no HTTP DNS server set");
        }
        // Only a leading https scheme is swapped, so the host, port and path stay as they are, and
        // an http base URL is left untouched.
        String base = httpOnly ? serverUrl.replaceFirst("^https://", "http://") : serverUrl;
        HttpURLConnection connection = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
        // Allows 5 s to connect and 5 s for each read.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // Any status other than 200 becomes an IOException, which DnsCall treats like a
            // network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // The whole body is buffered, then decoded as UTF-8 before it is returned.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // disconnect runs on every path, failed status checks included.
            connection.disconnect();
        }
    }
}
