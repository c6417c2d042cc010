package kd.bos.thread;

import kd.bos.util.ThreadLocals;

/**
 * The sharded SQL that the current thread runs.
 */
public class ShardingStats {

    private static final ThreadLocal<ShardingStats> current = ThreadLocals.create();

    private final String originalSQL;
    private final int shardingCount;

    public ShardingStats(String originalSQL, int shardingCount) {
        this.originalSQL = originalSQL;
        this.shardingCount = shardingCount;
    }

    /**
     * Null when the thread runs no sharded SQL.
     */
    public static ShardingStats get() {
        return current.get();
    }

    public static void set(ShardingStats stats) {
        current.set(stats);
    }

    public String getOriginalSQL() {
        return originalSQL;
    }

    public int getShardingCount() {
        return shardingCount;
    }
}
