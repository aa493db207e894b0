/*
 * A checked exception that Version.check throws, with a message naming both incompatible versions.
 */
package com.drarolin.robot.sdk.base.version;

public class VersionMismatchException extends Exception {
    public VersionMismatchException(String message) {
        super(message);
    }
}
