/*
 * Builds a JSON snapshot of host CPU and memory, JVM heap and Linux cgroup memory for the relay
 * process. snapshot is the entry point: it reads the platform management bean, adds heap figures
 * from Runtime, then calls the private readers for /proc and /sys/fs/cgroup. Read and parse
 * failures become JSON null or an unavailable marker instead of exceptions, so a snapshot is still
 * produced on hosts without these sources.
 */
package xyz.garririo.bedrocksimplevoice.relay;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

final class RelaySystemMetrics {
    private RelaySystemMetrics() {}

    static JSONObject snapshot() {
        var operatingSystemBase = ManagementFactory.getOperatingSystemMXBean();
        var root = new JSONObject()
                .put("availableProcessors", Math.max(1, operatingSystemBase.getAvailableProcessors()));
        // Without the extended JDK bean, every host field is still written as null, so the set of
        // keys stays the same.
        if (operatingSystemBase instanceof com.sun.management.OperatingSystemMXBean os) {
            var systemCpu = validFraction(os.getCpuLoad());
            var processCpu = validFraction(os.getProcessCpuLoad());
            var memoryTotal = positiveOrZero(os.getTotalMemorySize());
            // Free memory is capped at the total so that the used figure below cannot go negative
            // from inconsistent readings.
            var memoryFree = Math.min(memoryTotal, positiveOrZero(os.getFreeMemorySize()));
            root.put("systemCpuUsedPercent", percentOrNull(systemCpu))
                    .put("systemCpuFreePercent", systemCpu < 0.0 ? JSONObject.NULL
                            : Double.valueOf(roundPercent(100.0 - systemCpu * 100.0)))
                    .put("relayProcessCpuPercent", percentOrNull(processCpu))
                    .put("systemMemoryTotalBytes", memoryTotal)
                    .put("systemMemoryFreeBytes", memoryFree)
                    .put("systemMemoryUsedBytes", Math.max(0L, memoryTotal - memoryFree));
        } else {
            root.put("systemCpuUsedPercent", JSONObject.NULL)
                    .put("systemCpuFreePercent", JSONObject.NULL)
                    .put("relayProcessCpuPercent", JSONObject.NULL)
                    .put("systemMemoryTotalBytes", JSONObject.NULL)
                    .put("systemMemoryFreeBytes", JSONObject.NULL)
                    .put("systemMemoryUsedBytes", JSONObject.NULL);
        }
        Runtime runtime = Runtime.getRuntime();
        var jvmTotalBytes = runtime.totalMemory();
        var jvmHeapUsedBytes = Math.max(0L, jvmTotalBytes - runtime.freeMemory());
        var jvmMaxBytes = runtime.maxMemory();
        var serviceMemory = readCgroupMemory();
        root.put("jvmHeapUsedBytes", jvmHeapUsedBytes)
                .put("jvmHeapCommittedBytes", jvmTotalBytes)
                .put("jvmHeapMaxBytes", jvmMaxBytes)
                .put("jvmHeapFreeBytes", Math.max(0L, jvmMaxBytes - jvmHeapUsedBytes))
                .put("relayProcessResidentMemoryBytes", readResidentMemoryBytes())
                .put("relayServiceMemoryLimitBytes",
                        serviceMemory.limitBytes() < 0 ? JSONObject.NULL
                                : Long.valueOf(serviceMemory.limitBytes()))
                .put("relayServiceMemoryAvailableBytes",
                        serviceMemory.limitBytes() < 0 ? JSONObject.NULL
                                : Long.valueOf(Math.max(0L,
                                        serviceMemory.limitBytes() - serviceMemory.usedBytes())));
        return root;
    }

    private static Object readResidentMemoryBytes() {
        var status = Path.of("/proc/self/status");
        try {
            for (var line : Files.readAllLines(status)) {
                // The value is in kB: "VmRSS:   20480 kB" splits into three parts and yields 20480
                // * 1024 = 20971520 bytes, while overflow in multiplyExact falls through to null.
                if (line.startsWith("VmRSS:")) {
                    var parts = line.trim().split("\\s+");
                    if (parts.length < 2) return JSONObject.NULL;
                    return Math.multiplyExact(Long.parseLong(parts[1]), 1024L);
                }
            }
        } catch (IOException | ArithmeticException | NumberFormatException ignored) {}
        return JSONObject.NULL;
    }

    private static CgroupMemory readCgroupMemory() {
        var cgroup = Path.of("/proc/self/cgroup");
        var cgroupRoot = Path.of("/sys/fs/cgroup").toAbsolutePath().normalize();
        try {
            for (var line : Files.readAllLines(cgroup)) {
                // Only the cgroup v2 unified entry, prefixed "0::", is used; a file with no such
                // entry ends with the unavailable result.
                if (!line.startsWith("0::")) continue;
                var relative = line.substring(3).replaceFirst("^/", "");
                var directory = cgroupRoot.resolve(relative).normalize();
                // Rejects a path that normalizes to a location outside /sys/fs/cgroup, such as one
                // climbing out with "..".
                if (!directory.startsWith(cgroupRoot)) return CgroupMemory.unavailable();
                var currentBytes = readLong(directory.resolve("memory.current"));
                var maxText = Files.readString(directory.resolve("memory.max")).trim();
                // A limit of "max" means no limit is set, so there is nothing to measure available
                // memory against.
                if (currentBytes < 0 || maxText.equals("max")) return CgroupMemory.unavailable();
                var maxBytes = Long.parseLong(maxText);
                return maxBytes > 0 ? new CgroupMemory(currentBytes, maxBytes) : CgroupMemory.unavailable();
            }
        } catch (IOException | NumberFormatException ignored) {}
        return CgroupMemory.unavailable();
    }

    private static long readLong(Path path) throws IOException {
        return Long.parseLong(Files.readString(path).trim());
    }

    private record CgroupMemory(long usedBytes, long limitBytes) {
        private static CgroupMemory unavailable() {
            return new CgroupMemory(0L, -1L);
        }
    }

    private static double validFraction(double value) {
        // NaN, infinite or out-of-range loads become -1, which callers test with < 0.
        return Double.isFinite(value) && value >= 0 && value <= 1 ? value : -1.0;
    }

    private static Object percentOrNull(double value) {
        return value < 0 ? JSONObject.NULL : roundPercent(value * 100.0);
    }

    private static double roundPercent(double value) {
        // Rounds to one decimal place, so 37.46 becomes 37.5.
        return Math.round(value * 10.0) / 10.0;
    }

    private static long positiveOrZero(long value) {
        return Math.max(0L, value);
    }
}
