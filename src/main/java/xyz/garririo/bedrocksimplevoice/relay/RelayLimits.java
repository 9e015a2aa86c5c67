/*
 * Groups the relay's rate and capacity limits; defaults() supplies the built-in values, including
 * a 2 MiB outbound queue.
 */
package xyz.garririo.bedrocksimplevoice.relay;

record RelayLimits(
        int newServersPerHour, int browserConnectsPerMinute, int pairingAttemptsPerMinute,
        int maxUnauthenticated, int maxBrowsersPerIp, int maxChannelsPerServer,
        int outboundQueueFrames, int outboundQueueBytes) {
    static RelayLimits defaults() {
        return new RelayLimits(20, 120, 30, 500, 20, 250, 64, 2 * 1024 * 1024);
    }
}
