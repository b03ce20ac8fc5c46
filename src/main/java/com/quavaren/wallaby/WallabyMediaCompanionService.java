/*
 * Adds nothing to MediaCompanionService; every behaviour comes from that superclass.
 */
package com.quavaren.wallaby;

import com.quavaren.media.companion.MediaCompanionService;

public class WallabyMediaCompanionService extends MediaCompanionService {
}
