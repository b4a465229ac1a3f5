/*
 * Stand-in for the platform service (its sign-in, settings flags and gold purchases) that the
 * game asks on a real handset. That service can't be had here, so this one answers as an unpaid,
 * unconnected device: no flag is set, sync does nothing and every purchase is refused.
 */
public final class XConnection {
    public static final XConnection instance = new XConnection();
    /**
     * Settings flags the platform would send; GameScreen reads bit 0 of flag 13. None is set.
     */
    public final byte[] flags = new byte[16];

    /**
     * Sends progress to the platform after a save; without a platform there is nothing to send.
     */
    public void sync() {
    }

    /**
     * Asks the platform to sell gold. Unpaid: the purchase is always refused.
     */
    public boolean buyGold() {
        return false;
    }
}
