/*
 * Moves generated state files from a plugin folder into its internal data directory, never
 * overwriting different content. discoverMoves lists known internal files in the root, plus
 * everything under an old migration-backups tree. All conflicts are checked before any write.
 * Missing files are then copied into a staging directory, moved into place and compared byte for
 * byte, and only then are the sources deleted. Finally, empty legacy backup directories are
 * removed and the staging directory is deleted whether or not the run succeeded.
 */
package xyz.garririo.bedrocksimplevoice.common.migration;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Moves generated state from the plugin root into data/ without overwriting different content. */
public final class InternalDataFileMigrator {
    /**
     * Name of the default internal data subdirectory below the plugin root.
     */
    public static final String DATA_DIRECTORY = "data";

    /**
     * Moving the file into data/ puts it where DataDirectoryMigrator looks first.
     */
    private static final String LEGACY_MIGRATION_MARKER = DataDirectoryMigrator.MARKER_FILE;
    /**
     * Exact file names; suffix-based and prefix-based names are matched in isInternalFile.
     */
    private static final Set<String> INTERNAL_FILES = Set.of(
            "accounts.json", "accounts.json.tmp",
            "diagnostics-reporting.json",
            "status-reporting.json",
            "relay-identity.json", "relay-identity.json.tmp",
            "relay-claim-code.txt", "relay-claim-code.txt.tmp",
            "sessions.db",
            "sessions.json", "sessions.json.pre-sqlite-backup",
            "moderation.db", "stats.db"
    );

    private InternalDataFileMigrator() {
    }

    /** Returns the number of internal files moved into data/. */
    public static int migrate(Path pluginDirectory, Consumer<String> reporter) throws IOException {
        // Defaults the internal directory to root/data.
        Path root = pluginDirectory.toAbsolutePath().normalize();
        return migrate(root, root.resolve(DATA_DIRECTORY), reporter);
    }

    public static int migrate(Path pluginDirectory, Path internalDataDirectory,
            Consumer<String> reporter) throws IOException {
        Path root = pluginDirectory.toAbsolutePath().normalize();
        Path dataDirectory = internalDataDirectory.toAbsolutePath().normalize();
        // The plugin root must exist as a real directory, not a symbolic link.
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Plugin data folder does not exist: " + root);
        }
        // The data directory must be strictly below the root. Path.startsWith compares whole name
        // elements, so /srv/p/data passes, while /srv/p and /srv/p2/data are both rejected for
        // root /srv/p.
        if (root.equals(dataDirectory) || !dataDirectory.startsWith(root)) {
            throw new IOException("Internal data directory must be below the plugin data folder.");
        }
        Files.createDirectories(dataDirectory);

        List<Move> moves = discoverMoves(root, dataDirectory);
        // With nothing to move, it returns 0 and logs nothing.
        if (moves.isEmpty()) {
            return 0;
        }

        // Conflicts are discovered before anything is copied or deleted. Only byte-for-byte
        // duplicates are safe to resume; otherwise the operator must decide between real state.
        for (Move move : moves) {
            // Files.mismatch returns -1 only for identical content, so an identical copy already
            // in data/ is allowed and any difference aborts.
            if (Files.exists(move.target(), LinkOption.NOFOLLOW_LINKS)
                    && Files.mismatch(move.source(), move.target()) != -1L) {
                throw new IOException("Both legacy and data/ copies exist and differ for "
                        + move.target().getFileName()
                        + "; neither copy was changed.");
            }
        }

        // Staging inside the data directory keeps the later moves on the same filesystem; the
        // random suffix avoids clashing with an earlier staging folder.
        Path staging = dataDirectory.resolve(".migration-staging-" + UUID.randomUUID());
        Files.createDirectory(staging);
        try {
            List<Move> staged = new ArrayList<>();
            for (Move move : moves) {
                if (Files.exists(move.target(), LinkOption.NOFOLLOW_LINKS)) {
                    continue; // Verified identical duplicate already present in data/.
                }
                Path stagedFile = staging.resolve(move.relativeTarget());
                Files.createDirectories(stagedFile.getParent());
                Files.copy(move.source(), stagedFile, StandardCopyOption.COPY_ATTRIBUTES);
                // Records the staged path so the next loop moves the staged copy, not the source.
                staged.add(new Move(move.source(), move.target(), move.relativeTarget(), stagedFile));
            }

            for (Move move : staged) {
                // Creates subfolders such as backups/ or migration-backups-legacy/<sub> before the
                // move.
                Files.createDirectories(move.target().getParent());
                try {
                    // No REPLACE_EXISTING is used, so an existing target raises
                    // FileAlreadyExistsException and is not overwritten.
                    Files.move(move.stagedFile(), move.target());
                } catch (FileAlreadyExistsException appearedDuringMigration) {
                    // No overwrite: a different concurrently-created file wins and
                    // the legacy source remains in place for operator review.
                    if (Files.mismatch(move.source(), move.target()) != -1L) {
                        throw new IOException("A different data/ file appeared during migration for "
                                + move.target().getFileName() + ".", appearedDuringMigration);
                    }
                }
            }

            // Checks every move, including the duplicates skipped during staging, so each source
            // has a byte-identical target before any source is deleted.
            for (Move move : moves) {
                if (Files.mismatch(move.source(), move.target()) != -1L) {
                    throw new IOException("Could not verify migrated file "
                            + move.target().getFileName() + ".");
                }
            }

            // Delete only verified sources.
            for (Move move : moves) {
                // Any earlier exception stops the run before this loop, so no source is deleted
                // unless all targets were verified.
                Files.delete(move.source());
            }
            removeEmptyLegacyDirectories(root);
        } finally {
            // Runs on failure too. Sources are still in place then, so only the staging copies are
            // lost.
            deleteTreeIfPresent(staging);
        }

        Consumer<String> log = reporter == null ? ignored -> {} : reporter;
        // The count includes identical duplicates whose only change was removal from the root.
        log.accept("[Files] Moved " + moves.size() + " internal file(s) into data/.");
        return moves.size();
    }

    private static List<Move> discoverMoves(Path root, Path dataDirectory) throws IOException {
        List<Move> moves = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(root)) {
            for (Path source : files) {
                if (Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)
                        && isInternalFile(source.getFileName().toString())) {
                    String name = source.getFileName().toString();
                    // Config backups go to a backups/ subfolder, e.g. "config-old.yml.bak" becomes
                    // data/backups/config-old.yml.bak; every other file keeps its name directly in
                    // data/.
                    Path relativeTarget = name.startsWith("config-")
                            ? Path.of("backups", name)
                            : Path.of(name);
                    moves.add(new Move(source, dataDirectory.resolve(relativeTarget), relativeTarget, null));
                }
            }
        }

        Path legacyBackups = root.resolve("migration-backups");
        if (Files.isDirectory(legacyBackups, LinkOption.NOFOLLOW_LINKS)) {
            // Old migration backups go to migration-backups-legacy so they cannot overlap
            // the data/backups/ namespace.
            try (Stream<Path> paths = Files.walk(legacyBackups)) {
                // Sorting by path string gives a fixed processing order. The NOFOLLOW_LINKS filter
                // already leaves out symbolic links.
                for (Path source : paths.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                        .sorted(Comparator.comparing(Path::toString)).toList()) {
                    if (Files.isSymbolicLink(source)) {
                        continue;
                    }
                    Path relative = legacyBackups.relativize(source);
                    // E.g. migration-backups/a/b.json becomes
                    // data/migration-backups-legacy/a/b.json.
                    Path relativeTarget = Path.of("migration-backups-legacy").resolve(relative);
                    moves.add(new Move(source, dataDirectory.resolve(relativeTarget), relativeTarget, null));
                }
            }
        }

        return moves;
    }

    /**
     * True for known generated files: exact names, the legacy marker, corrupt or schema backups,
     * reporting temp files, config backups, and database sidecar files.
     */
    private static boolean isInternalFile(String name) {
        // Including the legacy migration marker moves a marker left in the root into data/, where
        // DataDirectoryMigrator checks first.
        if (INTERNAL_FILES.contains(name)
                || name.equals(LEGACY_MIGRATION_MARKER)
                || name.startsWith("accounts.json.corrupt-")
                || name.startsWith("sessions.json.corrupt-")
                || name.startsWith("sessions.db.schema-")
                || name.startsWith("sessions.db.corrupt-")
                || (name.startsWith("diagnostics-reporting-") && name.endsWith(".tmp"))
                || (name.startsWith("status-reporting-") && name.endsWith(".tmp"))) {
            return true;
        }
        // Timestamped config backups in yml or JSON form.
        if (name.startsWith("config-")
                && (name.endsWith(".yml.bak") || name.endsWith(".json.bak"))) {
            return true;
        }
        // Matches the -wal, -shm and -journal sidecar files of the three databases, e.g.
        // "stats.db-wal".
        for (String database : List.of("sessions.db", "moderation.db", "stats.db")) {
            if (name.equals(database + "-wal")
                    || name.equals(database + "-shm")
                    || name.equals(database + "-journal")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only folders that became empty are deleted, so any file left in migration-backups keeps its
     * directories.
     */
    private static void removeEmptyLegacyDirectories(Path root) throws IOException {
        Path legacyBackups = root.resolve("migration-backups");
        if (!Files.isDirectory(legacyBackups, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(legacyBackups)) {
            for (Path directory : paths.filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    .sorted(Comparator.reverseOrder()).toList()) {
                try (Stream<Path> children = Files.list(directory)) {
                    if (children.findAny().isEmpty()) {
                        Files.deleteIfExists(directory);
                    }
                }
            }
        }
    }

    /**
     * Deletes the tree in reverse path order so files and subfolders go before the folders that
     * hold them.
     */
    private static void deleteTreeIfPresent(Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            for (Path item : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(item);
            }
        }
    }

    /**
     * stagedFile is null until the file has been copied into staging.
     */
    private record Move(Path source, Path target, Path relativeTarget, Path stagedFile) {
    }
}
