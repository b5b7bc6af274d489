/*
 * The stored client id and the platform identity.
 */
package com.norvitix.puremusic.util

import com.norvitix.lib.kmp.kv.KVSettings
import com.norvitix.puremusic.media.util.isPreRelease
import com.norvitix.puremusic.media.util.osId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClientIdManagerTest {
    @Test
    fun clientIdIsMadeOnceAndStoredAsHex() {
        // Clearing the stored node makes the next call create a fresh id.
        KVSettings.getSetting("ClientId").clear()
        val id = ClientIdManager.getClientId()
        // At least 40 lowercase hex digits.
        assertTrue(id.matches(Regex("[0-9a-f]{40,}")), id)
        assertEquals(id, ClientIdManager.getClientId())
        // A second call and the stored value under key id both give the same id.
        assertEquals(id, KVSettings.getSetting("ClientId").getStringOrNull("id"))
    }

    @Test
    fun platformIdentity() {
        assertEquals(5, osId)
        assertFalse(isPreRelease)
    }
}
