package co.dravatra.player.android;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants used throughout the application
 */
public final class Constants {
    /**
     * Geniatech model ID
     */
    public static final String GENIATECH_MODEL_ID = "ohm";
    
    /**
     * Amazon Signage Stick model IDs
     */
    public static final Set<String> AMAZON_SIGNAGE_STICK_MODEL_IDS = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList(
            "AFKLNK"  // Amazon Signage Stick
        ))
    );
}
