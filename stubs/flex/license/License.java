package flex.license;

import java.util.Map;

/**
 * Plain stand-in for the licence library, which can't be had. It accepts no licence: whatever
 * the properties hold, neither check answers true.
 */
public class License {

    private final Logger logger;

    public License(Map properties, Logger logger) {
        this.logger = logger;
    }

    public boolean isFlexBuilderProValid() {
        logger.log("licence stand-in: no licence is accepted");
        return false;
    }

    public boolean isFlexBuilderBetaExpired() {
        return false;
    }
}
