// Stand-in for the Paper server API, written for this project: only the members SliceWorld and its host need.
package org.bukkit.configuration;

public final class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
