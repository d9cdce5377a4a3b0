/*
 * Robolectric integration tests for the HTTP DNS client, run against a local stub server. Each
 * test starts the stub on a free port from copies of the stub hosts and config files. The tests
 * drive both the HttpDnsService singleton and their own DnsDispatcher instances, and use a polling
 * helper to wait until background init completes before resolving. Each test uses its own package
 * name because the singleton keeps init state per package across tests. Stopping the server
 * part-way through a test shows which answers come from cache and which need the network.
 */
package com.vivo.httpdns.core;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.vivo.httpdns.BaseCollector;
import com.vivo.httpdns.ConfigOptions;
import com.vivo.httpdns.DnsCallback;
import com.vivo.httpdns.DnsResult;
import com.vivo.httpdns.config.Config;
import com.vivo.httpdns.log.Logger;
import com.vivo.httpdns.resolver.HostResolver;
import com.vivo.httpdns.response.ResponseCallback;
import com.vivo.httpdns.test.ApiInterface;
import com.vivo.httpdns.util.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import dnsstub.DnsStubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {

    /**
     * The stub's answer for api.example.com; the retry test depends on it having two distinct
     * entries.
     */
    private static final String[] API_IPS = {"127.0.1.1", "127.0.1.2"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    private HttpServer server;

    private Path config;

    @Before
    public void startStub() throws Exception {
        // Copies go into a temporary folder so a test can rewrite the config without touching the
        // checked-in stubs; port 0 lets the OS pick a free port.
        Path hosts = tmp.newFile().toPath();
        config = tmp.newFile().toPath();
        Files.copy(Paths.get("stubs/server/hosts.txt"), hosts, StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Paths.get("stubs/server/config.json"), config, StandardCopyOption.REPLACE_EXISTING);
        server = DnsStubServer.start(0, hosts, config);
    }

    @After
    public void stopStub() {
        // Logger.DEBUG is static, so it is reset here after the collector test sets it, which
        // keeps later tests unaffected.
        server.stop(0);
        Logger.DEBUG = false;
    }

    private ConfigOptions.Builder options(String packageName) {
        // Points the client at the stub using the port the OS actually assigned.
        return new ConfigOptions.Builder().setPackageName(packageName)
                .setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private DnsDispatcher dispatcher(String packageName) throws Exception {
        DnsDispatcher dispatcher = new DnsDispatcher();
        assertTrue(dispatcher.init(app, options(packageName).build()));
        // init returns before setup has finished, so resolving waits until the state field reaches
        // STATE_CODE_COMPLETED.
        await(() -> dispatcher.state == DnsDispatcher.SdkState.STATE_CODE_COMPLETED);
        return dispatcher;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms up to 500 times, about five seconds, then asserts, so a condition that
        // never holds fails the test instead of hanging it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** What an async call reports: the IPs, the DnsResult, or the failure code. */
    private static Object async(Consumer<DnsCallback<DnsResult>> call) throws Exception {
        // Whichever callback fires first completes the future with a String array, a DnsResult or
        // an Integer code; the five-second get turns a missing callback into a TimeoutException.
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        call.accept(new DnsCallback<DnsResult>() {
            public void succeed(DnsResult result) { outcome.complete(result); }
            public void succeed(String[] ips) { outcome.complete(ips); }
            public void failed(int code, String msg) { outcome.complete(code); }
        });
        return outcome.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void initIsOncePerPackageAndNeedsAContext() {
        HttpDnsService service = HttpDnsService.getInstance();
        // A second init for the same package returns false, a new package returns true, and a null
        // context is refused.
        assertTrue(service.init(app, options("com.init.a").build()));
        assertFalse(service.init(app, options("com.init.a").build()));
        assertTrue(service.init(app, options("com.init.b").build()));
        assertFalse(service.init(null, options("com.init.c").build()));
    }

    @Test
    public void syncResolveUsesStubForWhitelistLocalOtherwiseAndCaches() throws Exception {
        HttpDnsService service = HttpDnsService.getInstance();
        service.init(app, options("com.sync").build());
        // The first lookup may run before background init finishes, so the test polls until a
        // code-0 result arrives.
        await(() -> service.getDnsResult("com.sync", "api.example.com").getCode() == 0);
        assertArrayEquals(API_IPS, service.getDnsResult("com.sync", "api.example.com").getIps());
        // localhost is answered with the loopback address and not with stub data, while
        // video.ads.example.com in mode 14 gets the stub's entry.
        assertArrayEquals(new String[]{"127.0.0.1"}, service.getHostIps("com.sync", "localhost"));
        assertArrayEquals(new String[]{"127.0.1.3"}, service.resolveIps("com.sync", "video.ads.example.com", 14));
        // With the stub stopped, api.example.com still resolves from cache, while
        // img.ads.example.com, never fetched before, yields an empty array.
        server.stop(0);
        assertArrayEquals(API_IPS, service.getHostIps("com.sync", "api.example.com"));
        assertEquals(0, service.resolveIps("com.sync", "img.ads.example.com", 8).length);
    }

    @Test
    public void asyncResolveReportsEachOutcome() throws Exception {
        DnsDispatcher notInited = new DnsDispatcher();
        // Failure codes seen here: 0 before init, 3 for an IP literal or a malformed host, 4 when
        // the degradation filter matches, 5 for a host the stub lacks, 7 for localhost in mode 8,
        // and 6 once the server is gone.
        assertEquals(0, async(cb -> notInited.resolveAsync("api.example.com", cb)));
        DnsDispatcher d = dispatcher("com.async");
        // resolveAsync answers through succeed(String[]), while resolveAsyncDns answers through
        // succeed(DnsResult).
        assertArrayEquals(API_IPS, (String[]) async(cb -> d.resolveAsync("api.example.com", cb)));
        assertArrayEquals(API_IPS, ((DnsResult) async(cb -> d.resolveAsyncDns("api.example.com", cb))).getIps());
        assertEquals(3, async(cb -> d.resolveAsync("127.0.0.1", cb)));
        assertEquals(3, async(cb -> d.resolveAsync("bad_host", cb)));
        d.setDegradationFilter(host -> host.startsWith("img."));
        assertEquals(4, async(cb -> d.resolveAsync("img.ads.example.com", cb)));
        assertEquals(5, async(cb -> d.resolveAsyncWithMode("missing.ads.example.com", 8, cb)));
        assertEquals(7, async(cb -> d.resolveAsyncWithMode("localhost", 8, cb)));
        server.stop(0);
        assertEquals(6, async(cb -> d.resolveAsyncWithMode("video.ads.example.com", 8, cb)));
    }

    @Test
    public void retryLeavesOutFailedIpsAndSkipsTheCache() throws Exception {
        DnsDispatcher d = dispatcher("com.retry");
        assertArrayEquals(API_IPS, d.resolveHost("api.example.com").getIps());
        assertArrayEquals(new String[]{"127.0.1.2"}, d.retryResolve("api.example.com", new String[]{"127.0.1.1"}).getIps());
        DnsResult result = (DnsResult) async(cb -> d.retryResolveAsync("api.example.com", new String[]{"127.0.1.2"}, cb));
        assertArrayEquals(new String[]{"127.0.1.1"}, result.getIps());
    }

    @Test
    public void expiredConfigIsRefreshedAndHttpOnlyFollowsIt() throws Exception {
        // This config is written before init: ttl 0 makes it expire at once and allowHttpOnly is
        // false, so in mode 4 the sync call returns an empty array and the async call fails with
        // 7.
        Files.write(config, "{\"whiteList\":[\"*.ads.example.com\"],\"allowHttpOnly\":false,\"ttl\":0}".getBytes());
        DnsDispatcher d = dispatcher("com.config");
        assertEquals(0, d.resolveIps("video.ads.example.com", 4).length);
        assertEquals(7, async(cb -> d.resolveAsyncWithMode("video.ads.example.com", 4, cb)));
        // After the config is rewritten with ttl 3600 and allowHttpOnly true, the test polls until
        // the config manager no longer reports expiry, and then mode 4 resolves to the stub's
        // address.
        Files.write(config, "{\"whiteList\":[\"*.ads.example.com\"],\"allowHttpOnly\":true,\"ttl\":3600}".getBytes());
        await(() -> d.getHostIps("localhost").length > 0 && !d.getConfigManager().isExpired());
        assertArrayEquals(new String[]{"127.0.1.3"}, d.resolveIps("video.ads.example.com", 4));
    }

    @Test
    public void collectorAndApiInterfaceSeeEachResolve() throws Exception {
        List<String> collected = Collections.synchronizedList(new ArrayList<>());
        List<Config> configs = Collections.synchronizedList(new ArrayList<>());
        DnsDispatcher d = dispatcher("com.collect");
        // Setting the collector calls its init, which is why "init" comes first in the expected
        // list.
        d.setCollector(new BaseCollector() {
            public void init(Context context, Config config, HostResolver hostResolver) { collected.add("init"); }
            public void collect(String host, ResponseCallback response) { collected.add(host + ":" + response.getCode()); }
        });
        ApiInterface api = new ApiInterface() {
            public void doRequestIpsByHostSync(Config config) { configs.add(config); }
            public void doRequestIpsByHostAsync(Config config) { configs.add(config); }
        };
        // The localhost lookup made while Logger.DEBUG is false adds no config; after DEBUG is
        // turned on and the interface is set again, each of the two api.example.com resolves
        // passes the current Config once.
        d.setApiInterface(api);
        d.getHostIps("localhost");
        assertTrue(configs.isEmpty());
        Logger.DEBUG = true;
        d.setApiInterface(api);
        d.getHostIps("api.example.com");
        async(cb -> d.resolveAsync("api.example.com", cb));
        // The collector records every resolve, local or not, as host:code in call order.
        assertEquals(Arrays.asList("init", "localhost:0", "api.example.com:0", "api.example.com:0"), collected);
        Config current = d.getConfigManager().getConfig();
        assertEquals(Arrays.asList(current, current), configs);
    }

    @Test
    public void parseHostFillsTheCacheAndUpdateOptionsChangesKeys() throws Exception {
        // Calling parseHost on an uninitialised dispatcher must complete without throwing.
        new DnsDispatcher().parseHost("api.example.com");
        DnsDispatcher d = dispatcher("com.parse");
        d.parseHost("api.example.com");
        // The key for the same host changes while setNetworkName is on and goes back to the
        // original once it is off again.
        String key = CommonUtil.buildCacheKey("api.example.com", IpType.v4);
        assertArrayEquals(API_IPS, d.getCacheRepository().get(key).getIps());
        d.updateOptions(options("com.parse").setNetworkName(true).build());
        assertNotEquals(key, CommonUtil.buildCacheKey("api.example.com", IpType.v4));
        d.updateOptions(options("com.parse").build());
        assertEquals(key, CommonUtil.buildCacheKey("api.example.com", IpType.v4));
    }

    @Test
    public void queueRunsAtMostSixteenAndStartsTheRestInArrivalOrder() throws Exception {
        // Every task blocks on a semaphore that starts with zero permits, so the first 16 stay
        // running. Each single release frees one slot through onTaskFinished, and the next task to
        // start must be index k, which shows that waiting tasks start in arrival order.
        DnsDispatcher d = new DnsDispatcher();
        Semaphore permits = new Semaphore(0);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger peak = new AtomicInteger();
        List<Integer> started = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < 20; i++) {
            final int n = i;
            d.enqueue(new NamedTask("task-%d", new Object[]{i}) {
                @Override
                protected void execute() {
                    started.add(n);
                    peak.accumulateAndGet(running.incrementAndGet(), Math::max);
                    permits.acquireUninterruptibly();
                    running.decrementAndGet();
                    d.onTaskFinished(this);
                }
            });
        }
        await(() -> started.size() == 16);
        for (int k = 16; k < 20; k++) {
            permits.release();
            final int next = k + 1;
            await(() -> started.size() == next);
            assertEquals(k, (int) started.get(k));
        }
        // Releases enough permits for every remaining task so that no thread is left blocked after
        // the test.
        permits.release(20);
        // A peak of exactly 16 running tasks shows the cap on concurrent tasks.
        assertEquals(16, peak.get());
    }
}
