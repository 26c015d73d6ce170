// Stand-in for the platform's network statistics service (netstats), which the host lacks. The
// host records each uid's bytes per network into addBytes(); a session's getHistoryForUid()
// answers with what was recorded for that uid on the template's network. The interface's other
// members keep their default answers.
package com.huawei.android.hwpowermanager.host;

import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;

import java.util.HashMap;
import java.util.Map;

public final class NetworkStatsService extends INetworkStatsService.Default {
    private static final long BUCKET_DURATION = 1000L;
    private final Map<String, NetworkStatsHistory> mHistory = new HashMap<>();

    /**
     * Records bytes the uid moved just now on a network, NetworkTemplate.MATCH_MOBILE or
     * NetworkTemplate.MATCH_WIFI.
     */
    public synchronized void addBytes(int uid, int matchRule, long rxBytes, long txBytes) {
        long now = System.currentTimeMillis();
        mHistory.computeIfAbsent(uid + "/" + matchRule, key -> new NetworkStatsHistory(BUCKET_DURATION))
                .recordData(now - 1, now, rxBytes, txBytes);
    }

    private synchronized NetworkStatsHistory historyFor(NetworkTemplate template, int uid) {
        NetworkStatsHistory history = new NetworkStatsHistory(BUCKET_DURATION);
        NetworkStatsHistory recorded = mHistory.get(uid + "/" + template.getMatchRule());
        if (recorded != null) {
            history.recordEntireHistory(recorded);
        }
        return history;
    }

    @Override
    public INetworkStatsSession openSession() {
        return new INetworkStatsSession.Default() {
            @Override
            public NetworkStatsHistory getHistoryForUid(NetworkTemplate template, int uid, int set,
                    int tag, int fields) {
                return historyFor(template, uid);
            }
        };
    }
}
