/*
 * Rewrites a URL so its host is a numeric address, resolving on a daemon thread and caching
 * host-to-address pairs in a shared map. resolveUrl polls the thread's volatile flag up to 100
 * times at 20 ms, about 2 s in all. On time-out or failed lookup it returns the parsed URL
 * unchanged, and on a malformed URL it returns null.
 */
package com.syrovan.ipai.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DnsResolver extends Thread {

    public static Map<String, String> cache = new ConcurrentHashMap<String, String>();
    private String host;
    private final int port;
    public volatile boolean resolved = false;

    private DnsResolver(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static URL resolveUrl(String url) {
        URL ret = null;
        try {
            ret = new URL(url);
            String host = ret.getHost();
            int port = ret.getPort();

            // A thread still running after the wait can fill the cache later, so a later call for
            // the same host takes the cached branch.
            if (!cache.containsKey(host)) {
                DnsResolver solver = new DnsResolver(host, port);
                solver.setDaemon(true);
                solver.start();

                int count = 0;
                while (count < 100) {
                    if (solver.resolved) {
                        // The port is passed as read, so -1 keeps the URL without an explicit
                        // port.
                        ret = new URL(ret.getProtocol(), cache.get(host),
                                port, ret.getFile());
                        break;
                    } else {
                        Thread.sleep(20);
                        count++;
                    }
                }
            } else {
                ret = new URL(ret.getProtocol(), cache.get(host),
                        port, ret.getFile());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    @Override
    public final void run() {
        super.run();
        try {
            // A URL without a port gives -1, which no socket address takes; the lookup needs none.
            InetSocketAddress addr = new InetSocketAddress(host, Math.max(port, 0));
            InetAddress ip = addr.getAddress();
            // InetSocketAddress resolves in its constructor; an unresolved name gives a null
            // address and leaves resolved false.
            if (ip != null) {
                String str = ip.getHostAddress();
                cache.put(host, str);
                host = str;
                resolved = true;
            }
        } catch (Exception ex) {
        }
    }
}
