/*
 * Carries a legacy data folder over into a new one once, without overwriting anything. migrate
 * normalises both paths and returns early if a marker already exists, or if there is no separate
 * legacy directory. Otherwise copyMissingTree runs twice: first into a backup folder inside the
 * target, then into the target itself. A JSON marker is written last, so a run that fails partway
 * leaves no marker and is tried again. Files that already exist are kept and counted, and symbolic
 * links are skipped and counted.
 */
package xyz.garririo.bedrocksimplevoice.common.migration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Instant;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Copies legacy SimpleVoice-Geyser data into BedrockSimpleVoice without overwriting files. */
public final class DataDirectoryMigrator {
    /**
     * The marker is looked for both under target/data and directly in target.
     */
    public static final String MARKER_FILE = ".legacy-data-migration-v1.json";
    public static final String BACKUP_DIRECTORY = "data/migration-backups/legacy-v1";

    private DataDirectoryMigrator() {
    }

    public static MigrationResult migrate(
            Path legacyDirectory,
            Path targetDirectory,
            Consumer<String> reporter
    ) throws IOException {
        // Uses the UTC system clock for the completedAt timestamp.
        return migrate(legacyDirectory, targetDirectory, reporter, Clock.systemUTC());
    }

    /**
     * The Clock parameter sets the instant stored in the marker and in the result.
     */
    static MigrationResult migrate(
            Path legacyDirectory,
            Path targetDirectory,
            Consumer<String> reporter,
            Clock clock
    ) throws IOException {
        Path source = normalize(legacyDirectory);
        Path target = normalize(targetDirectory);
        // A null reporter becomes a no-op, so the log calls below need no null checks.
        Consumer<String> log = reporter == null ? line -> {} : reporter;
        Clock safeClock = Objects.requireNonNull(clock, "clock");
        Path marker = target.resolve("data").resolve(MARKER_FILE);
        Path legacyMarker = target.resolve(MARKER_FILE);
        // A marker at either location means the migration already ran. The result then has zero
        // counts and null paths, and nothing on disk is touched.
        if (Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)
                || Files.isRegularFile(legacyMarker, LinkOption.NOFOLLOW_LINKS)) {
            return MigrationResult.completedBefore();
        }
        // NOFOLLOW_LINKS means a source that is a symbolic link to a directory also counts as not
        // needing migration.
        if (source.equals(target) || !Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            return MigrationResult.notNeeded();
        }

        Files.createDirectories(target);
        Path backup = target.resolve(BACKUP_DIRECTORY);
        // The backup is taken before anything is imported. On a rerun, files already in the backup
        // are kept, not replaced.
        CopyCounts backupCounts = copyMissingTree(source, backup);
        log.accept("[Migration] Legacy backup ready (" + backupCounts.copiedFiles + " files).");

        // Files the new folder already has are counted as skipped and left unchanged.
        CopyCounts migrationCounts = copyMissingTree(source, target);
        Instant completedAt = safeClock.instant();
        // The marker is written only after both copies succeed; an IOException earlier leaves it
        // absent.
        writeMarker(marker, source, backup, migrationCounts, completedAt);
        log.accept("[Migration] Imported " + migrationCounts.copiedFiles
                + " files from SimpleVoice-Geyser; " + migrationCounts.skippedFiles
                + " existing files were preserved.");
        // The reported counts come from the import pass only; the backup pass count is only
        // logged.
        return new MigrationResult(true, false, migrationCounts.copiedFiles,
                migrationCounts.skippedFiles, migrationCounts.skippedLinks, backup, completedAt);
    }

    private static Path normalize(Path path) {
        // Absolute, normalised paths make the equals check in migrate and startsWith in
        // copyMissingTree compare like with like.
        return Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
    }

    private static CopyCounts copyMissingTree(Path source, Path target) throws IOException {
        CopyCounts counts = new CopyCounts();
        Files.createDirectories(target);
        try (Stream<Path> paths = Files.walk(source)) {
            // Sorting by depth makes sure each parent directory is handled before its children.
            for (Path path : paths.sorted(Comparator.comparingInt(Path::getNameCount)).toList()) {
                Path relative = source.relativize(path);
                // The walk root itself relativizes to an empty path and is skipped.
                if (relative.toString().isEmpty()) {
                    continue;
                }
                Path destination = target.resolve(relative).normalize();
                // Refuses any entry whose resolved destination would land outside the target tree.
                if (!destination.startsWith(target)) {
                    throw new IOException("Legacy path escapes migration target.");
                }
                // Symbolic links are never followed or copied, only counted.
                if (Files.isSymbolicLink(path)) {
                    counts.skippedLinks++;
                    continue;
                }
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(destination);
                    continue;
                }
                // Entries that are neither directories nor regular files are skipped without being
                // counted.
                if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                    counts.skippedFiles++;
                    continue;
                }
                atomicCopyWithoutOverwrite(path, destination);
                counts.copiedFiles++;
            }
        }
        return counts;
    }

    private static void atomicCopyWithoutOverwrite(Path source, Path destination)
            throws IOException {
        Files.createDirectories(destination.getParent());
        // The temporary file sits next to the destination so the move stays on one filesystem,
        // e.g. "config.yml" is staged as ".config.yml.migration-<uuid>".
        Path temporary = destination.resolveSibling(
                "." + destination.getFileName() + ".migration-" + UUID.randomUUID());
        try {
            Files.copy(source, temporary, StandardCopyOption.COPY_ATTRIBUTES);
            try {
                Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // This plain move has no REPLACE_EXISTING, so an existing destination raises
                // FileAlreadyExistsException.
                Files.move(temporary, destination);
            }
        } catch (FileAlreadyExistsException ignored) {
            // The destination appeared in the meantime. Preserve that file and keep migrating others.
        } finally {
            // Removes the temporary copy if the move did not consume it, including after the
            // caught exception.
            Files.deleteIfExists(temporary);
        }
    }

    private static void writeMarker(
            Path marker,
            Path source,
            Path backup,
            CopyCounts counts,
            Instant completedAt
    ) throws IOException {
        // Instant formats as ISO-8601. The counts are those of the import into the target, not the
        // backup.
        String json = """
                {
                  "schema": 1,
                  "completedAt": "%s",
                  "source": "%s",
                  "backup": "%s",
                  "copiedFiles": %d,
                  "preservedExistingFiles": %d,
                  "skippedSymbolicLinks": %d
                }
                """.formatted(completedAt, escapeJson(source.toString()),
                escapeJson(backup.toString()), counts.copiedFiles,
                counts.skippedFiles, counts.skippedLinks);
        // Writing to a temporary name and then renaming means the marker never exists
        // half-written.
        Path temporary = marker.resolveSibling("." + marker.getFileName() + ".tmp-" + UUID.randomUUID());
        Files.writeString(temporary, json, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, marker, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, marker);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private static String escapeJson(String value) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled, e.g. C:\a becomes C:\\a.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Mutable counters, filled by one copyMissingTree call.
     */
    private static final class CopyCounts {
        private int copiedFiles;
        private int skippedFiles;
        private int skippedLinks;
    }

    /**
     * migrated is true only after a real import, and alreadyCompleted only when a marker was
     * found; both false means there was nothing to do.
     */
    public record MigrationResult(
            boolean migrated,
            boolean alreadyCompleted,
            int copiedFiles,
            int preservedExistingFiles,
            int skippedSymbolicLinks,
            Path backupDirectory,
            Instant completedAt
    ) {
        static MigrationResult notNeeded() {
            return new MigrationResult(false, false, 0, 0, 0, null, null);
        }

        static MigrationResult completedBefore() {
            return new MigrationResult(false, true, 0, 0, 0, null, null);
        }
    }
}
