package io.mpos;

import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.helper.Log;

/**
 * The <b>mp.pos SDK</b> extended provides access to the mock configuration and the log level.
 */
public class MposExtended {
    
	/**
	 * Returns the {@link MockConfiguration} for controlling the simulated backend behaviour of the mp.pos SDK.
	 * 
	 * @return MockConfiguration to configure the simulated backend according to needs.
	 */
	public static MockConfiguration getMockConfiguration() {
		return MockConfigurationProvider.getInstance();
	}

    /**
     * Sets the log level of the SDK and the level from which logs are written to Logcat.
     * @param level current log level for SDK
     */
    public static void setLogLevel(final int level) {
        // One level sets both the SDK threshold and the Logcat threshold, so they always match
        // after this call.
        Log.setLogLevel(level);
        Log.setLogToLogcatFrom(level);
    }
}
