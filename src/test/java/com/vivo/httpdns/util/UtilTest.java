/*
 * Robolectric tests for the DNS utility classes. DeviceInfo is checked by overriding system
 * properties one at a time, and NetworkUtils by building NetworkInfo objects and setting the
 * active network through shadows. ProcessInfo is checked by changing the process name, and the
 * string, IP, domain, hash and host-list helpers of CommonUtil and VersionUtil are checked at
 * their edge cases. The NetworkUtils state read through getNetworkName and getNetworkType is
 * static, so the order of the refresh calls matters within a test.
 */
package com.vivo.httpdns.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.vivo.httpdns.cache.DnsRecord;
import com.vivo.httpdns.core.IpType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceInfoReadsPropertiesWithFallbacks() {
        // With no vendor properties set, the model is Build.MODEL with spaces removed, the product
        // name is Build.MODEL unchanged, and version and region fall back to fixed strings.
        assertEquals(Build.MODEL.replace(" ", ""), DeviceInfo.getModel());
        assertEquals(Build.MODEL, DeviceInfo.getProductName());
        assertEquals("unknown", DeviceInfo.getVersion());
        assertEquals("#**#", DeviceInfo.getCountryRegion());

        // ro.vivo.product.model is used with its spaces removed, and ro.product.model.bbk takes
        // priority over it once set.
        ShadowSystemProperties.override("ro.vivo.product.model", "V 2");
        assertEquals("V2", DeviceInfo.getModel());
        ShadowSystemProperties.override("ro.product.model.bbk", "X 9 Pro");
        assertEquals("X9Pro", DeviceInfo.getModel());

        // A market name is prefixed with "vivo ", and an internet name is used as is and wins over
        // the market name.
        ShadowSystemProperties.override("ro.vivo.market.name", "S1");
        assertEquals("vivo S1", DeviceInfo.getProductName());
        ShadowSystemProperties.override("ro.vivo.internet.name", "VIVO X9");
        assertEquals("VIVO X9", DeviceInfo.getProductName());

        // Each later property takes priority: persist.vivo.build.version over
        // ro.vivo.product.version over ro.build.version.bbk.
        ShadowSystemProperties.override("ro.build.version.bbk", "bbk-1");
        assertEquals("bbk-1", DeviceInfo.getVersion());
        ShadowSystemProperties.override("ro.vivo.product.version", "pd-2");
        assertEquals("pd-2", DeviceInfo.getVersion());
        ShadowSystemProperties.override("persist.vivo.build.version", "pv-3");
        assertEquals("pv-3", DeviceInfo.getVersion());

        // With ro.product.customize.bbk set to N, the region comes from ro.product.country.region.
        ShadowSystemProperties.override("ro.product.customize.bbk", "N");
        ShadowSystemProperties.override("ro.product.country.region", "CN");
        assertEquals("CN", DeviceInfo.getCountryRegion());
    }

    private static NetworkInfo network(int type, int subtype, String subtypeName, boolean connected, boolean available) {
        // The available and connected flags are separate, so the two failure paths in
        // resolveNetworkType can be exercised on their own.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, subtype, available,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        info.setSubtype(subtype, subtypeName);
        return info;
    }

    private static int type(int type, int subtype, String subtypeName) {
        return NetworkUtils.resolveNetworkType(network(type, subtype, subtypeName, true, true));
    }

    @Test
    public void networkTypeAndNameFollowTheActiveNetwork() {
        int mobile = ConnectivityManager.TYPE_MOBILE;
        assertEquals(NetworkUtils.NETWORK_WIFI, type(ConnectivityManager.TYPE_WIFI, 0, ""));
        assertEquals(NetworkUtils.NETWORK_2G, type(mobile, TelephonyManager.NETWORK_TYPE_EDGE, "EDGE"));
        assertEquals(NetworkUtils.NETWORK_3G, type(mobile, TelephonyManager.NETWORK_TYPE_UMTS, "UMTS"));
        assertEquals(NetworkUtils.NETWORK_4G, type(mobile, TelephonyManager.NETWORK_TYPE_LTE, "LTE"));
        assertEquals(NetworkUtils.NETWORK_5G, type(mobile, TelephonyManager.NETWORK_TYPE_NR, "NR"));
        // An unrecognised subtype falls back to the subtype name: "wcdma" maps to 3G and any other
        // name to unknown.
        assertEquals(NetworkUtils.NETWORK_3G, type(mobile, 99, "wcdma"));
        assertEquals(NetworkUtils.NETWORK_UNKNOWN, type(mobile, 99, "other"));
        // A network that is not connected returns -4, and one that is not available returns -5,
        // before the subtype is looked at.
        assertEquals(-4, NetworkUtils.resolveNetworkType(network(mobile, 13, "LTE", false, true)));
        assertEquals(-5, NetworkUtils.resolveNetworkType(network(mobile, 13, "LTE", true, false)));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo lte = network(mobile, TelephonyManager.NETWORK_TYPE_LTE, "LTE", true, true);
        shadowOf(lte).setExtraInfo("cmnet");
        shadowOf(cm).setActiveNetworkInfo(lte);
        // With false the name is just "mobile"; with true it is the extra info and the subtype
        // name joined by an underscore, giving "cmnet_LTE".
        NetworkUtils.refreshNetworkName(app, false);
        assertEquals("mobile", NetworkUtils.getNetworkName());
        NetworkUtils.refreshNetworkName(app, true);
        assertEquals("cmnet_LTE", NetworkUtils.getNetworkName());
        NetworkUtils.refreshNetworkType(app);
        assertTrue(NetworkUtils.isNetwork4G() && NetworkUtils.isMobileConnected());
        // With no active network the detailed name becomes the empty string.
        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkUtils.refreshNetworkName(app, true);
        assertEquals("", NetworkUtils.getNetworkName());

        // handleNetworkChange also updates the type: NETWORK_NO with no network, then 4G and
        // "mobile" for LTE, and it caches the operator name from TelephonyManager.
        NetworkUtils.handleNetworkChange(app, false);
        assertEquals(NetworkUtils.NETWORK_NO, NetworkUtils.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(lte);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("CMCC");
        NetworkUtils.handleNetworkChange(app, false);
        assertEquals(NetworkUtils.NETWORK_4G, NetworkUtils.getNetworkType());
        assertEquals("mobile", NetworkUtils.getNetworkName());
        assertEquals("CMCC", NetworkUtils.getCachedOperatorName());
    }

    @Test
    public void processSuffixAndDatabaseNameFollowTheProcess() {
        // The main process has an empty suffix and a plain database name; for ":push" the suffix
        // is the part after the colon and is added to the file name with a dash.
        ShadowApplication.setProcessName(app.getPackageName());
        ProcessInfo main = new ProcessInfo(app);
        assertTrue(main.isMainProcess());
        assertEquals("", main.getProcessSuffix());
        assertEquals("dns.db", main.getDatabaseFileName("dns"));

        ShadowApplication.setProcessName(app.getPackageName() + ":push");
        ProcessInfo push = new ProcessInfo(app);
        assertFalse(push.isMainProcess());
        assertEquals("push", push.getProcessSuffix());
        assertEquals("dns-push.db", push.getDatabaseFileName("dns"));
    }

    @Test
    public void foreignPackageNamesAreShortenedOrDashed() {
        String own = app.getPackageName();
        // The app's own package gives an empty string. In these cases a three-segment foreign name
        // keeps only its last segment, a longer one keeps its last three joined by dashes, and
        // formatForeignPackage dashes the whole name.
        assertEquals("", VersionUtil.shortenIfForeign(app, own));
        assertEquals("app", VersionUtil.shortenIfForeign(app, "com.other.app"));
        assertEquals("c-d-e", VersionUtil.shortenIfForeign(app, "a.b.c.d.e"));
        assertEquals("e-f-g", VersionUtil.shortenIfForeign(app, "a.b.c.d.e.f.g"));
        assertEquals("", VersionUtil.formatForeignPackage(app, own));
        assertEquals("com-other-app", VersionUtil.formatForeignPackage(app, "com.other.app"));
    }

    @Test
    public void ipAndDomainChecksHoldAtTheirEdges() {
        // Both ends of the octet range are accepted; a value over 255, a leading zero, too few or
        // too many parts, and null are rejected.
        assertTrue(CommonUtil.isValidIp("0.0.0.0") && CommonUtil.isValidIp("255.255.255.255"));
        for (String ip : new String[]{null, "256.1.1.1", "1.2.3", "01.2.3.4", "1.2.3.4.5"}) {
            assertFalse(ip, CommonUtil.isValidIp(ip));
        }
        assertTrue(CommonUtil.isValidDomain("a-b.Example.com"));
        // 255 characters is accepted and 256 rejected; hyphens and mixed case pass, while
        // underscores, spaces, empty and null fail.
        assertTrue(CommonUtil.isValidDomain(new String(new char[255]).replace('\0', 'a')));
        for (String host : new String[]{null, "", "a_b.com", "a b.com", new String(new char[256]).replace('\0', 'a')}) {
            assertFalse(host, CommonUtil.isValidDomain(host));
        }
    }

    @Test
    public void listHelpersJoinSplitMergeAndSubtract() {
        // merge returns the union without duplicates, but an empty first array gives an empty
        // result even when the second array is not empty.
        assertArrayEquals(new String[]{"a", "b", "c"}, CommonUtil.merge(new String[]{"b", "c"}, new String[]{"a", "b"}));
        assertArrayEquals(new String[0], CommonUtil.merge(new String[0], new String[]{"a"}));
        assertArrayEquals(new String[]{"a", "c"}, CommonUtil.subtract(new String[]{"a", "b", "c"}, new String[]{"b"}));
        // split drops the trailing empty field and returns an empty array for null; join writes a
        // null element as "null" and returns null for a null array.
        assertArrayEquals(new String[]{"a", "b"}, CommonUtil.split("a,b,"));
        assertArrayEquals(new String[0], CommonUtil.split(null));
        assertEquals("a,null", CommonUtil.join(new String[]{"a", null}));
        assertNull(CommonUtil.join(null));
        // md5 and sha256 return upper-case hex, unlike HashUtils; the non-ASCII input pins the
        // byte encoding applied before hashing.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", CommonUtil.md5("abc"));
        assertEquals("BE50E8478CF24FF3595BC7307FB91B50", CommonUtil.md5("h\u00e9llo"));
        assertEquals("3C48591D8D098A4538F5E013DFCF406E948EAC4D3277B10BF614E295D6068179", CommonUtil.sha256("h\u00e9llo"));
    }

    @Test
    public void cacheKeysAndHostListsMatchExactAndWildcardEntries() {
        // Keys take the form network name, dash, host, colon, IP type; IpType.both has no single
        // key and throws.
        assertEquals(NetworkUtils.getNetworkName() + "-a.com:v6", CommonUtil.buildCacheKey("a.com", IpType.v6));
        assertThrows(IllegalArgumentException.class, () -> CommonUtil.buildCacheKey("a.com", IpType.both));

        String[] blocked = {"a.com", "*.b.com"};
        // Exact entries and "*." wildcard entries both block a host, and a null list allows every
        // host.
        assertFalse(CommonUtil.isAllowed("a.com", blocked));
        assertFalse(CommonUtil.isAllowed("x.b.com", blocked));
        assertTrue(CommonUtil.isAllowed("c.com", blocked));
        assertTrue(CommonUtil.isAllowed("c.com", null));

        long later = System.currentTimeMillis() + 60000;
        DnsRecord record = new DnsRecord(new String[]{"a.com", "x.b.com", "", "c.com"}, new String[]{"1.1.1.1"}, later);
        // Matching hosts and the empty entry are removed and true is returned; passing the only
        // remaining host returns false and leaves the record as it was, and a record with no
        // matching host also returns false.
        assertTrue(CommonUtil.removeMatchedHosts(record, blocked));
        assertArrayEquals(new String[]{"c.com"}, record.getHosts());
        assertFalse(CommonUtil.removeMatchedHosts(record, new String[]{"c.com"}));
        assertArrayEquals(new String[]{"c.com"}, record.getHosts());
        assertFalse(CommonUtil.removeMatchedHosts(new DnsRecord(new String[]{"d.com"}, new String[0], 0), blocked));
    }
}
