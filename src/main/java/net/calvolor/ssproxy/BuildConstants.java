/*
 * Holds the version string that the plugin's @Plugin annotation reads.
 */
package net.calvolor.ssproxy;

public class BuildConstants {
    public static final String VERSION = "1.8.0";
}
