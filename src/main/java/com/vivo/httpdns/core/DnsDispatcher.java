/*
 * Resolves host names to IP addresses for one package, either blocking or through callbacks, using
 * an HTTP DNS client that is usable only once the SDK state reaches STATE_CODE_COMPLETED. init
 * records the options and context, moves the state to initializing and hands the remaining setup
 * to an InitTask on the shared executor, so it returns before setup ends. Each resolve call takes
 * the same path: reject invalid, IP-literal or degraded hosts, restrict non-whitelisted hosts to
 * local resolution, check and mask the mode bits, then run the request through httpRequester with
 * a CollectInterceptor. enqueue and onTaskFinished together limit how many NamedTasks run on the
 * executor at once, and the public wrappers turn a ResponseCallback into arrays, DnsResult objects
 * or callback calls.
 */
package com.vivo.httpdns.core;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.httpdns.BaseCollector;
import com.vivo.httpdns.Callback;
import com.vivo.httpdns.ConfigOptions;
import com.vivo.httpdns.DegradationFilter;
import com.vivo.httpdns.DnsCallback;
import com.vivo.httpdns.DnsResult;
import com.vivo.httpdns.cache.DnsCacheRepository;
import com.vivo.httpdns.callback.RequestCallback;
import com.vivo.httpdns.chain.interceptor.CollectInterceptor;
import com.vivo.httpdns.config.Config;
import com.vivo.httpdns.config.ConfigManager;
import com.vivo.httpdns.event.DnsEvent;
import com.vivo.httpdns.http.DnsHttpClient;
import com.vivo.httpdns.http.DnsRequest;
import com.vivo.httpdns.http.ResolveRequest;
import com.vivo.httpdns.log.Logger;
import com.vivo.httpdns.resolver.HostResolver;
import com.vivo.httpdns.response.ResponseCallback;
import com.vivo.httpdns.test.ApiInterface;
import com.vivo.httpdns.util.CommonUtil;
import com.vivo.httpdns.util.NetworkUtils;
import com.vivo.httpdns.util.ProcessInfo;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class DnsDispatcher implements DnsConfig {

    private static final String TAG = "Dispatcher";

    Context appContext;

    ConfigOptions options;

    String packageName;

    BaseCollector collector;

    private ProcessInfo processInfo;

    /**
     * Volatile because the resolve methods read it without holding a lock, from whichever thread
     * calls them.
     */
    volatile int state = SdkState.STATE_CODE_INIT;

    /**
     * Upper bound on tasks that enqueue lets run at once; later tasks wait until onTaskFinished
     * frees a slot.
     */
    private int maxConcurrency = 16;

    /**
     * Tasks over the concurrency limit, kept in arrival order. Both queues are only touched while
     * holding this dispatcher's lock.
     */
    private final Deque<NamedTask> waitingQueue = new ArrayDeque<>();

    private final Deque<NamedTask> runningQueue = new ArrayDeque<>();

    DnsHttpClient httpRequester;

    DnsCacheRepository cacheRepository;

    HostResolver hostResolver;

    private DegradationFilter degradationFilter;

    private final ExecutorService executor = DnsExecutors.newExecutor();

    /**
     * Built with this dispatcher so the manager can reach it through the DnsConfig interface.
     */
    final ConfigManager configManager = new ConfigManager(this);

    private ApiInterface apiInterface;

    /**
     * init moves the state from STATE_CODE_INIT to STATE_CODE_INIT_ING. Every resolve path
     * compares against STATE_CODE_COMPLETED and refuses to work otherwise.
     */
    interface SdkState {

        int STATE_CODE_INIT = 0;

        int STATE_CODE_INIT_ING = 1;

        int STATE_CODE_COMPLETED = 2;
    }

    public boolean init(Context context, ConfigOptions configOptions) {

        // Options are replaced before the context and state checks, so even a failed or repeated
        // call changes the options and collector. With null options, packageName is not assigned.
        if (configOptions == null)   {
            this.options = new ConfigOptions.Builder().setSensitiveFlag(0).build();
            this.collector = options.getCollector();
        } else {
            this.options = configOptions;
            this.packageName = configOptions.getPackageName();
            this.collector = options.getCollector();
        }

        // Returning false here leaves the state at STATE_CODE_INIT, so a later call with a valid
        // context can still initialize.
        if (context == null) {
            Logger.error(TAG, "sdk init failed! for context is null");
            return false;
        }

        // Keeps the application context when there is one, so the dispatcher does not hold on to
        // the context object it was given.
        if (context.getApplicationContext() != null) {
            appContext = context.getApplicationContext();
        } else {
            appContext = context;
        }

        // A second call returns true without starting another InitTask, although it has already
        // replaced options and appContext above.
        if (state != SdkState.STATE_CODE_INIT) {
            if (Logger.DEBUG) {
                Logger.debug(TAG, "vhs sdk is already inited!");
            }
            return true;
        }

        state = SdkState.STATE_CODE_INIT_ING;

        Logger.init(appContext, false);

        processInfo = new ProcessInfo(appContext);

        // Setup runs asynchronously; until it finishes, the resolve methods keep taking their
        // not-init path.
        executor.execute(new InitTask(this, "v-init-sdk", new Object[0], context));

        return true;
    }

    @Override
    public void enqueue(NamedTask call) {
        synchronized (this) {
            // Example with the limit of 16: if 15 tasks are running, the new task starts at once;
            // if 16 are running, it waits.
            if (runningQueue.size() < maxConcurrency) {
                runningQueue.add(call);
                executor.execute(call);
            } else {
                waitingQueue.add(call);
            }
        }
    }

    @Override
    public void onTaskFinished(NamedTask call) {
        synchronized (this) {
            // The finished task frees one slot. Waiting tasks then start in FIFO order until the
            // running count reaches the limit again.
            runningQueue.remove(call);
            if (runningQueue.size() < maxConcurrency) {
                if (!waitingQueue.isEmpty()) {
                    Iterator<NamedTask> iterator = waitingQueue.iterator();
                    while (iterator.hasNext()) {
                        NamedTask waitingCall = iterator.next();
                        iterator.remove();
                        runningQueue.add(waitingCall);
                        executor.execute(waitingCall);

                        // Example: 16 running and 3 waiting; one finishes, leaving 15; the first
                        // waiting task starts and makes 16, so the loop stops and 2 stay queued.
                        if (runningQueue.size() >= maxConcurrency) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public DnsCacheRepository getCacheRepository() {
        return cacheRepository;
    }

    @Override
    public ProcessInfo getProcessInfo() {
        return processInfo;
    }

    @Override
    public BaseCollector getCollector() {
        return collector;
    }

    @Override
    public ConfigManager getConfigManager() {
        return configManager;
    }

    @Override
    public DnsHttpClient getHttpRequester() {
        return httpRequester;
    }

    /**
     * Warms up a host by running one blocking request and only logging the outcome. Unlike
     * doResolve, it applies no mode check and does not refresh an expired config.
     */
    @Override
    public void parseHost(String dnsName) {
        // As in doResolve, an uninitialized SDK has no http client yet, so nothing is requested.
        if (state != SdkState.STATE_CODE_COMPLETED) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "parse failed! host=" + dnsName + ", for sdk is not init!");
            }
            return;
        }
        if (TextUtils.isEmpty(dnsName)) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "host is empty!");
            }
            return;
        }
        if (interceptHost(dnsName, null)) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "parse intercepted! host=" + dnsName);
            }
            return;
        }
        final DnsRequest request = httpRequester.newRequest(dnsName);

        Config config = configManager.getConfig();
        // A host outside the whitelist is still requested, but only through local resolution.
        if (!isInWhiteList(dnsName, config)) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "parse host=" + dnsName + " is not in white list");
            }
            request.setLocalOnly(true);
        }

        // execute runs on the caller's thread and blocks it until the request finishes.
        try {
            ResponseCallback responseCallback = httpRequester.newCall(this, request,
                    new CollectInterceptor(collector)).execute();

            if (responseCallback != null && responseCallback.getRecord() != null) {
                if (!responseCallback.getRecord().isEmpty()) {
                    if (Logger.DEBUG) {
                        Logger.debug(TAG, "parse succeed! host=" + dnsName);
                    }
                } else {
                    if (Logger.DEBUG) {
                        Logger.error(TAG, "parse failed: ips is null, host=" + dnsName);
                    }
                }
            } else {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "parse failed: response is null, host=" + dnsName);
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, "parse has error! host=" + dnsName + ", exception=" + e.toString());
        }
    }

    @Override
    public void handleEvent(DnsEvent event) {

    }

    /**
     * Mode 14 sets bits 2, 4 and 8. It passes the local-bit check and is left unchanged by the 0xe
     * mask. Any failure gives an empty array rather than null.
     */
    public String[] getHostIps(String host) {
        ResponseCallback response = doResolve(host, 14, false, null);
        if (response != null && response.getRecord() != null && !response.getRecord().isEmpty()) {
            return response.getRecord().getIps();
        }
        return new String[0];
    }

    /**
     * A null response from doResolve means the request was never sent, failed with IOException, or
     * came back null. A response with no IPs keeps its own code and message.
     */
    public DnsResult resolveHost(String host) {
        ResponseCallback response = doResolve(host, 14, false, null);
        if (response == null) {
            return DnsResult.empty(host);
        }
        DnsResult result;
        if (response.getRecord() != null && !response.getRecord().isEmpty()) {
            result = new DnsResult(response.getRecord());
            result.setCode(0).setMsg("request dns succeed!");
            return result;
        }
        result = new DnsResult(host, new String[0]);
        result.setCode(response.getCode()).setMsg(response.getMsg());
        return result;
    }

    /**
     * The caller's mode is used as given. For example, mode 5 lacks bit 2, so a non-whitelisted
     * host gets an empty array; a whitelisted host is sent with mode 5 & 0xe = 4, but not as http
     * only, because that check compares the unmasked value.
     */
    public String[] resolveIps(String host, int mode) {
        ResponseCallback response = doResolve(host, mode, false, null);
        if (response != null && response.getRecord() != null && !response.getRecord().isEmpty()) {
            return response.getRecord().getIps();
        }
        return new String[0];
    }

    /**
     * Marks the request as a retry and passes along the IPs that failed, so the request carries
     * them with it.
     */
    public DnsResult retryResolve(String host, String[] ips) {
        ResponseCallback response = doResolve(host, 14, true, ips);
        if (response == null) {
            return DnsResult.empty(host);
        }
        DnsResult result;
        if (response.getRecord() != null && !response.getRecord().isEmpty()) {
            result = new DnsResult(response.getRecord());
            result.setCode(0).setMsg("Retry request dns succeed!");
            return result;
        }
        result = new DnsResult(host, new String[0]);
        result.setCode(response.getCode()).setMsg(response.getMsg());
        return result;
    }

    /**
     * Shared blocking path. It returns null for every rejection as well as for IOException, so
     * callers cannot tell these cases apart.
     */
    private ResponseCallback doResolve(String host, int mode, boolean isRetry, String[] errorIps) {
        if (state != SdkState.STATE_CODE_COMPLETED) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "dns result: host=" + host + ", request dns failed! for sdk is not init!");
            }
            return null;
        }
        // The whitelist and http-only checks below use the config object obtained here, before any
        // refresh is triggered.
        Config config = configManager.getConfig();
        // apiInterface can only be non-null in debug builds, because setApiInterface ignores it
        // otherwise.
        if (apiInterface != null) {
            apiInterface.doRequestIpsByHostSync(config);
        }
        if (configManager.isExpired()) {
            configManager.refresh();
        }
        // With a null callback, interceptHost only reports rejection through its return value.
        if (interceptHost(host, null)) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "dns result: host=" + host + ", request dns failed! for intercepted!");
            }
            return null;
        }
        ResolveRequest request = (ResolveRequest) httpRequester.newRequest(host);

        // For a retry the failed IPs are attached to the request. For a normal call, errorIps is
        // ignored.
        if (isRetry) {
            request.setRetry(true);
            request.setFailedIps(errorIps);
        }

        if (!isInWhiteList(host, config)) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "host:" + host + " is not in white list! set local only");
            }
            request.setLocalOnly(true);

            // bit 2 selects local resolution
            if ((mode & 2) == 0) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "given mode unavailable: not include local");
                }
                return null;
            }
        }

        // mode 4 means http only
        if (mode == 4) {
            // Only an exact mode of 4 takes this branch; modes such as 6 or 12 are not treated as
            // http only.
            if (!config.isAllowHttpOnly()) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "given mode unavailable: not allow http only by config");
                }
                return null;
            } else {
                request.setHttpOnly(true);
                // Provider 1 additionally gets a forceHttp request parameter.
                if (config.getProvider() == 1) {
                    request.addParam("forceHttp", "true");
                }
            }
        }

        // Clears bit 1 and keeps bits 2, 4 and 8. For example, 15 becomes 14 and 5 becomes 4.
        mode = mode & 0xe;
        request.setMode(mode);

        try {
            ResponseCallback response = httpRequester.newCall(this, request,
                    new CollectInterceptor(collector)).execute();
            if (Logger.DEBUG) {
                if (response == null || response.getRecord() == null) {
                    Logger.error(TAG, "dns result: host=" + host + ", request dns failed! response is null");
                } else if (!response.getRecord().isEmpty()) {
                    Logger.debug(TAG, "dns result: host=" + host + ", request dns succeed!");
                } else {
                    Logger.error(TAG, "dns result: host=" + host + ", request dns failed! ips is null");
                }
            }
            return response;
        } catch (IOException e) {
            // Only IOException is turned into null; other exceptions from execute reach the
            // caller.
            if (Logger.DEBUG) {
                Logger.error(TAG, "dns result: host=" + host + ", request ip has error!" + e.toString());
            }
            return null;
        }
    }

    /**
     * Reports failures with code 6 when the response is null and code 5 when it holds no IPs.
     * Rejections before the request are reported by doResolveAsync with its own codes.
     */
    public void resolveAsync(final String host, final Callback callback) {
        doResolveAsync(host, 14, false, null, callback, new ResponseHandler<ResponseCallback>() {
            @Override
            public void handle(ResponseCallback response) {
                if (response == null) {
                    callback.failed(6, "dns failed, response null! host:" + host);
                } else if (response.getRecord() != null && !response.getRecord().isEmpty()) {
                    String[] ips = response.getRecord().getIps();
                    callback.succeed(ips);
                } else {
                    callback.failed(5, "dns failed, ips null! host:" + host);
                }
            }
        });
    }

    public void resolveAsyncWithMode(final String host, final int mode, final Callback callback) {
        doResolveAsync(host, mode, false, null, callback, new ResponseHandler<ResponseCallback>() {
            @Override
            public void handle(ResponseCallback response) {
                if (response == null) {
                    callback.failed(6, "dns failed, response null! host:" + host);
                } else if (response.getRecord() != null && !response.getRecord().isEmpty()) {
                    String[] ips = response.getRecord().getIps();
                    callback.succeed(ips);
                } else {
                    callback.failed(5, "dns failed, ips null! host:" + host);
                }
            }
        });
    }

    /**
     * Unlike resolveAsync, an empty response passes its own code and message to the callback, and
     * a success is wrapped in a DnsResult with code 0.
     */
    public void resolveAsyncDns(final String host, final DnsCallback<DnsResult> callback) {
        doResolveAsync(host, 14, false, null, callback, new ResponseHandler<ResponseCallback>() {
            @Override
            public void handle(ResponseCallback response) {
                if (response == null) {
                    callback.failed(6, "dns failed, response null! host:" + host);
                } else if (response.getRecord() != null && !response.getRecord().isEmpty()) {
                    DnsResult result = new DnsResult(response.getRecord());
                    result.setCode(0).setMsg("request dns succeed!");
                    callback.succeed(result);
                } else {
                    callback.failed(response.getCode(), response.getMsg());
                }
            }
        });
    }

    public void retryResolveAsync(final String host, String[] errorIps, final DnsCallback<DnsResult> callback) {
        doResolveAsync(host, 14, true, errorIps, callback, new ResponseHandler<ResponseCallback>() {
            @Override
            public void handle(ResponseCallback response) {
                if (response == null) {
                    callback.failed(6, "dns failed, response null! host:" + host);
                } else if (response.getRecord() != null && !response.getRecord().isEmpty()) {
                    DnsResult result = new DnsResult(response.getRecord());
                    result.setCode(0).setMsg("retry request dns succeed!");
                    callback.succeed(result);
                } else {
                    callback.failed(response.getCode(), response.getMsg());
                }
            }
        });
    }

    /**
     * With a null callback the call returns silently, because there is nothing to report to. Every
     * later rejection calls callback.failed exactly once and returns without sending a request.
     */
    private void doResolveAsync(final String host, int mode, boolean isRetry, String[] errorIps, Callback callback,
                                final ResponseHandler<ResponseCallback> handler) {
        if (callback == null) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "dns result: host=" + host + ", request dns failed! for callback is null!");
            }
            return;
        }
        if (state != SdkState.STATE_CODE_COMPLETED) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "dns result: host=" + host + ", request dns failed! for sdk is not init!");
            }
            // Code 0 reports that setup has not completed.
            callback.failed(0, "sdk has not init completely! host=" + host);
            return;
        }
        Config config = configManager.getConfig();
        if (apiInterface != null) {
            apiInterface.doRequestIpsByHostAsync(config);
        }
        if (configManager.isExpired()) {
            configManager.refresh();
        } else {
            if (Logger.DEBUG) {
                Logger.debug(TAG, "config has updated!");
            }
        }
        // Here interceptHost reports the rejection itself, with code 3 for an invalid host or IP
        // literal and code 4 for a degraded host.
        if (interceptHost(host, callback)) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "dns result: host=" + host + ", request dns failed! for intercepted!");
            }
            return;
        }
        ResolveRequest request = (ResolveRequest) httpRequester.newRequest(host);

        if (isRetry) {
            request.setRetry(true);
            request.setFailedIps(errorIps);
        }

        if (!isInWhiteList(host, config)) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "host:" + host + " is not in white list! set local only");
            }
            request.setLocalOnly(true);

            // bit 2 selects local resolution
            if ((mode & 2) == 0) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "given mode unavailable: not include local");
                }
                // Code 7 marks a mode that cannot be honoured: a non-whitelisted host without the
                // local bit, or http only when the config forbids it.
                callback.failed(7, "dns failed! given mode not include local");
                return;
            }
        }

        // mode 4 means http only
        if (mode == 4) {
            if (!config.isAllowHttpOnly()) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "given mode unavailable: not allow http only by config");
                }
                callback.failed(7, "dns failed! not allow http only by config");
                return;
            } else {
                request.setHttpOnly(true);
                if (config.getProvider() == 1) {
                    request.addParam("forceHttp", "true");
                }
            }
        }

        mode = mode & 0xe;
        request.setMode(mode);

        // The request is queued instead of executed, so the callback runs later on whatever thread
        // delivers the response. The handler is only reached on the succeed path.
        httpRequester.newCall(this, request, new CollectInterceptor(
                collector)).enqueue(new RequestCallback<ResponseCallback>() {
            @Override
            public void succeed(ResponseCallback response) {
                if (Logger.DEBUG) {
                    if (response == null) {
                        Logger.error(TAG, "dns result: host=" + host + ", request dns failed! response is null");
                    } else if (response.getRecord() == null || response.getRecord().isEmpty()) {
                        Logger.error(TAG, "dns result: host=" + host + ", request dns failed! ips is null");
                    } else {
                        Logger.debug(TAG, "dns result: host=" + host + ", request dns succeed!");
                    }
                }
                if (handler != null) {
                    handler.handle(response);
                }
            }

            @Override
            public void failed(int code, String exception) {
                if (Logger.DEBUG) {
                    Logger.error(TAG, "dns result: host=" + host + ", request dns failed! code:" +
                            code + ", msg:" + exception);
                }
                // Every transport failure is reported as code 6; the original code and message
                // only appear in the debug log.
                callback.failed(6, "dns failed! host:" + host);
            }
        });
    }

    public void setDegradationFilter(DegradationFilter filter) {
        this.degradationFilter = filter;
    }

    /**
     * The collector is stored even before init. It is only initialized when appContext exists,
     * using the current config and hostResolver.
     */
    public void setCollector(BaseCollector baseCollector) {
        this.collector = baseCollector;
        if (appContext == null) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "please init sdk first!!");
            }
        } else if (baseCollector == null) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "set collector is null!!");
            }
        } else {
            baseCollector.init(appContext, configManager.getConfig(), hostResolver);
        }
    }

    /**
     * options is dereferenced, so it must not be null. The network name it carries is pushed to
     * NetworkUtils right away.
     */
    public void updateOptions(ConfigOptions options) {
        this.options = options;
        NetworkUtils.refreshNetworkName(appContext, options.getNetworkName());
    }

    /**
     * Checks run in order (domain validity, IP literal, degradation filter), and the first match
     * rejects the host. Returns true when the caller must stop.
     */
    private boolean interceptHost(String host, Callback callback) {
        if (!CommonUtil.isValidDomain(host)) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "host is invalid! host:" + host);
            }
            if (callback != null) {
                callback.failed(3, "host is unavailable!");
            }
            return true;
        } else if (CommonUtil.isValidIp(host)) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "host is ip:" + host);
            }
            if (callback != null) {
                callback.failed(3, "host is ip!");
            }
            return true;
        } else if (degradationFilter != null && degradationFilter.shouldDegradeHttpDNS(host)) {
            if (Logger.DEBUG) {
                Logger.error(TAG, "degrade deal host: " + host);
            }
            if (callback != null) {
                callback.failed(4, "host is Degraded!");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * An empty whitelist returns false, so every host is then limited to local resolution. A
     * pattern starting with "*" gets a "." prefix to become a regex: "*.foo.com" turns into
     * ".*.foo.com", which matches "a.foo.com". Other patterns must equal the host after trimming
     * or match it as a regex.
     */
    private boolean isInWhiteList(String host, Config config) {
        List<String> whitelist = config.getWhiteList();
        if (!whitelist.isEmpty()) {
            for (String pattern : whitelist) {
                if (TextUtils.isEmpty(pattern)) {
                    continue;
                }
                if (pattern.startsWith("*")) {
                    pattern = "." + pattern;
                }
                if (pattern.trim().equals(host) || host.matches(pattern)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The interface is only stored when Logger.DEBUG is set; otherwise the call has no effect.
     */
    public void setApiInterface(ApiInterface apiInterface) {
        if (Logger.DEBUG) {
            this.apiInterface = apiInterface;
        }
    }
}
