/*
 * Checks the limits of the mod list codec: a long list with an oversized and a null id is encoded
 * and decoded, then a raw buffer declaring 2000 ids is decoded directly.
 */
package com.selritec.cutscenesync.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_2540;

import org.junit.jupiter.api.Test;

class CutscenePacketHandlerTest {

    @Test
    void modListIsCutToSixtyFourCharactersAndAThousandAndTwentyFourIds() {
        List<String> ids = new ArrayList<>(Collections.nCopies(1100, "mod"));
        // Seventy characters, six over the 64-character cut.
        ids.set(0, "x".repeat(70));
        ids.set(1, null);
        class_2540 buf = new class_2540();
        CutscenePacketHandler.ModListPayload.CODEC.encode(buf, new CutscenePacketHandler.ModListPayload(ids));
        List<String> decoded = CutscenePacketHandler.ModListPayload.CODEC.decode(buf).modIds();
        assertEquals(1024, decoded.size());
        assertEquals("x".repeat(64), decoded.get(0));
        // A null id comes back as an empty string.
        assertEquals("", decoded.get(1));
        // The decode reads exactly what the encode wrote, leaving nothing unread.
        assertEquals(0, buf.readableBytes());

        buf.clear();
        // A count and entries written by hand bypass the encoder, so this shows decoding alone
        // also caps the list at 1024.
        buf.method_10804(2000);
        for (int i = 0; i < 2000; i++) buf.method_10788("mod", 64);
        assertEquals(1024, CutscenePacketHandler.ModListPayload.CODEC.decode(buf).modIds().size());
    }
}
