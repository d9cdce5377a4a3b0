/*
 * Carries one ResolveRequest through the cache, the server and local lookup, either on the
 * caller's thread through execute or on the dispatcher's queue through enqueue. resolve chooses
 * the path from the retry flag, localOnly and the mode bits, and stores any non-empty answer under
 * the host's v4 cache key. record builds every DnsRecord, and every outcome, a throw included,
 * goes to the interceptor.
 */
package com.vivo.httpdns.http;

import com.vivo.httpdns.cache.DnsRecord;
import com.vivo.httpdns.callback.RequestCallback;
import com.vivo.httpdns.chain.interceptor.CollectInterceptor;
import com.vivo.httpdns.core.DnsConfig;
import com.vivo.httpdns.core.IpType;
import com.vivo.httpdns.core.NamedTask;
import com.vivo.httpdns.response.ResponseCallback;
import com.vivo.httpdns.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One resolve: the cache, then the HTTP DNS server or local resolution as the request's mode and
 * flags say.
 */
public class DnsCall {

    /**
     * How long a locally resolved record is kept.
     */
    private static final long LOCAL_TTL_MS = 60 * 1000L;

    private final DnsHttpClient client;

    private final DnsConfig config;

    private final ResolveRequest request;

    private final CollectInterceptor interceptor;

    DnsCall(DnsHttpClient client, DnsConfig config, ResolveRequest request, CollectInterceptor interceptor) {
        this.client = client;
        this.config = config;
        this.request = request;
        this.interceptor = interceptor;
    }

    /**
     * Throws when the server cannot be reached and the mode has no local resolution (bit 2).
     */
    public ResponseCallback execute() throws IOException {
        // Starts as null so that a throw from resolve reaches the interceptor as a null response.
        ResponseCallback response = null;
        try {
            response = resolve();
            return response;
        } finally {
            interceptor.intercept(request.getHost(), response);
        }
    }

    /**
     * Runs execute on the dispatcher's queue and reports its outcome.
     */
    public void enqueue(final RequestCallback<ResponseCallback> callback) {
        config.enqueue(new NamedTask("v-resolve-%s", new Object[]{request.getHost()}) {
            @Override
            protected void execute() {
                try {
                    callback.succeed(DnsCall.this.execute());
                } catch (IOException e) {
                    // Code 6 marks an I/O failure; any other exception skips both callback methods
                    // but still passes through the finally.
                    callback.failed(6, e.toString());
                } finally {
                    config.onTaskFinished(this);
                }
            }
        });
    }

    private ResponseCallback resolve() throws IOException {
        String host = request.getHost();
        String key = CommonUtil.buildCacheKey(host, IpType.v4);
        // A retry skips the cache read so that it asks again, yet its answer is still written back
        // below.
        DnsRecord cached = request.isRetry() ? null : config.getCacheRepository().get(key);
        if (cached != null) {
            return new ResponseCallback(cached, 0, "from cache");
        }
        // Bit 2 lets local lookup stand in when the server path fails or finds nothing.
        boolean local = (request.getMode() & 2) != 0;
        ResponseCallback response;
        // With localOnly, or with neither server bit (4 or 8) set, the lookup is local only: mode
        // 2 takes this branch and mode 14 does not.
        if (request.isLocalOnly() || (request.getMode() & 12) == 0) {
            response = resolveLocal();
        } else {
            try {
                response = resolveByServer();
            } catch (IOException e) {
                // Without bit 2 the I/O error goes to the caller, so mode 4 with the server down
                // throws here.
                if (!local) {
                    throw e;
                }
                response = null;
            }
            // With mode 14, a server error and an empty ips list both end in resolveLocal; with
            // mode 4 an empty answer is returned unchanged.
            if ((response == null || response.getRecord().isEmpty()) && local) {
                response = resolveLocal();
            }
        }
        // Empty answers are never cached, so the next call for the host tries again.
        if (!response.getRecord().isEmpty()) {
            config.getCacheRepository().put(key, response.getRecord());
        }
        return response;
    }

    private ResponseCallback resolveLocal() {
        DnsRecord record = record(client.getHostResolver().resolve(request.getHost()), LOCAL_TTL_MS);
        return new ResponseCallback(record, record.isEmpty() ? 5 : 0,
                record.isEmpty() ? "local resolve found no ips" : "local resolve succeed");
    }

    /**
     * Reads {"code": int, "msg": text, "ips": [...], "ttl": seconds}.
     */
    private ResponseCallback resolveByServer() throws IOException {
        // The host and each extra param are URL-encoded as UTF-8, with params in insertion order:
        // host "a b" with param k=v gives /resolve?host=a+b&k=v.
        StringBuilder query = new StringBuilder("/resolve?host=").append(URLEncoder.encode(request.getHost(), "UTF-8"));
        for (Map.Entry<String, String> param : request.getParams().entrySet()) {
            query.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        try {
            JSONObject answer = new JSONObject(client.get(query.toString(), request.isHttpOnly()));
            JSONArray array = answer.optJSONArray("ips");
            String[] ips = new String[array == null ? 0 : array.length()];
            for (int i = 0; i < ips.length; i++) {
                ips[i] = array.getString(i);
            }
            // The server's code and msg pass through unchecked; a missing ttl counts as 0 and
            // gives a record that is already expired, which the cache drops on its next get.
            return new ResponseCallback(record(ips, answer.optLong("ttl") * 1000), answer.optInt("code"),
                    answer.optString("msg"));
        } catch (JSONException e) {
            // Wrapped as an IOException so that malformed JSON takes the same fallback path as a
            // network error.
            throw new IOException("bad answer from the server", e);
        }
    }

    /**
     * A retry leaves out the IPs that failed the caller.
     */
    private DnsRecord record(String[] ips, long ttlMs) {
        if (request.isRetry()) {
            ips = CommonUtil.subtract(ips, request.getFailedIps());
        }
        // The single entry in hosts is what DnsResult(DnsRecord) later reports as the result's
        // host.
        return new DnsRecord(new String[]{request.getHost()}, ips, System.currentTimeMillis() + ttlMs);
    }
}
