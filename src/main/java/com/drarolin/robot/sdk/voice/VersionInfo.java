/*
 * Supplies the SDK version that both managers check against each service.
 */
package com.drarolin.robot.sdk.voice;

interface VersionInfo {
    String version_channel = "STABLE";
    String version_name = "0.5.16";
    int version_code = 500016;
    int version_min = 500000;
}
