package plugin;

/**
 * What the tile and the VPN notification show.
 */
public final class TileSnapshot {
    public final boolean running;
    public final boolean starting;
    public final String nodeName;
    public final double trafficUsedGb;
    public final double trafficTotalGb;

    public TileSnapshot(final boolean running, final boolean starting, final String nodeName, final double trafficUsedGb,
            final double trafficTotalGb) {
        this.running = running;
        this.starting = starting;
        this.nodeName = nodeName;
        this.trafficUsedGb = trafficUsedGb;
        this.trafficTotalGb = trafficTotalGb;
    }

    /**
     * A copy with the given values, except where a mask bit keeps src's: 1 running, 2 starting,
     * 4 nodeName, 8 trafficUsedGb, 16 trafficTotalGb.
     */
    public static TileSnapshot copy(final TileSnapshot src, final boolean running, final boolean starting, final String nodeName,
            final double trafficUsedGb, final double trafficTotalGb, final int mask) {
        return new TileSnapshot((mask & 1) != 0 ? src.running : running, (mask & 2) != 0 ? src.starting : starting,
                (mask & 4) != 0 ? src.nodeName : nodeName, (mask & 8) != 0 ? src.trafficUsedGb : trafficUsedGb,
                (mask & 16) != 0 ? src.trafficTotalGb : trafficTotalGb);
    }
}
