/*
 * Holds the mod id and the single logger that every class here writes to; it cannot be
 * instantiated.
 */
package com.selritec.cutscenesync.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CutsceneSyncMod {

    public static final String MOD_ID = "siac-fabric";
    public static final Logger LOGGER = LoggerFactory.getLogger("SIAc-Fabric");

    private CutsceneSyncMod() {}
}
