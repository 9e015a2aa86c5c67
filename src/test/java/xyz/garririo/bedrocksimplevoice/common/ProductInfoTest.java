/*
 * Checks that ProductInfo maps a current bedrocksimplevoice permission to its legacy svg name and
 * to a set of aliases. An unrelated permission yields null as its legacy name and an empty alias
 * set.
 */
package xyz.garririo.bedrocksimplevoice.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ProductInfoTest {
    @Test
    void permissionsMapToLegacyNamesAndAliases() {
        assertEquals("svg.admin.ban", ProductInfo.legacyPermission("bedrocksimplevoice.admin.ban"));
        assertNull(ProductInfo.legacyPermission("other.permission"));
        // The admin ban permission has exactly three aliases: its legacy svg name and both
        // voice-prefixed forms.
        assertEquals(Set.of("svg.admin.ban", "bedrocksimplevoice.voice.admin.ban", "svg.voice.admin.ban"),
                ProductInfo.permissionAliases("bedrocksimplevoice.admin.ban"));
        assertTrue(ProductInfo.permissionAliases("bedrocksimplevoice.use").contains("svg.vc.join"));
        assertEquals(Set.of(), ProductInfo.permissionAliases("other.permission"));
    }
}
