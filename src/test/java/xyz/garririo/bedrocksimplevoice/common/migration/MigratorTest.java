/*
 * Runs two data migrations inside a JUnit temporary directory. DataDirectoryMigrator copies a
 * legacy directory into the current one and keeps any file that already exists there. It records
 * that it finished, so a second call reports alreadyCompleted. InternalDataFileMigrator moves
 * internal files from the root into a data subdirectory and leaves config.yml in place. It throws
 * when a moved file would clash with different content.
 */
package xyz.garririo.bedrocksimplevoice.common.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigratorTest {
    @TempDir Path root;

    @Test
    void legacyDirectoryIsCopiedOnceWithoutOverwriting() throws IOException {
        Path legacy = Files.createDirectories(root.resolve("SimpleVoice-Geyser"));
        Path target = Files.createDirectories(root.resolve("BedrockSimpleVoice"));
        Files.writeString(legacy.resolve("config.yml"), "legacy");
        Files.writeString(legacy.resolve("accounts.json"), "{}");
        Files.writeString(target.resolve("config.yml"), "current");

        // config.yml exists in both directories, so only accounts.json counts as copied and
        // config.yml counts as preserved. The target keeps "current", and a config.yml copy lands
        // under BACKUP_DIRECTORY.
        DataDirectoryMigrator.MigrationResult result = DataDirectoryMigrator.migrate(legacy, target, null);
        assertTrue(result.migrated());
        assertEquals(1, result.copiedFiles());
        assertEquals(1, result.preservedExistingFiles());
        assertEquals("current", Files.readString(target.resolve("config.yml")));
        assertTrue(Files.exists(target.resolve(DataDirectoryMigrator.BACKUP_DIRECTORY).resolve("config.yml")));
        assertTrue(DataDirectoryMigrator.migrate(legacy, target, null).alreadyCompleted());
    }

    @Test
    void internalFilesMoveIntoDataAndConflictsStopTheMove() throws IOException {
        Files.writeString(root.resolve("accounts.json"), "{}");
        Files.writeString(root.resolve("config.yml"), "kept");
        assertEquals(1, InternalDataFileMigrator.migrate(root, line -> { }));
        assertFalse(Files.exists(root.resolve("accounts.json")));
        assertEquals("{}", Files.readString(root.resolve("data/accounts.json")));
        assertTrue(Files.exists(root.resolve("config.yml")));

        // This new root accounts.json differs from data/accounts.json, so the second move throws
        // IOException and the source file stays where it was.
        Files.writeString(root.resolve("accounts.json"), "{\"different\":true}");
        assertThrows(IOException.class, () -> InternalDataFileMigrator.migrate(root, line -> { }));
        assertTrue(Files.exists(root.resolve("accounts.json")));
    }
}
