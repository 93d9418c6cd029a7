/*
 * Stand-in for the Pgyer SDK's AppBean (the Pgyer update service cannot be had here): the new
 * version's details. The update stand-in never reports a new version, so nothing reads them.
 */
package com.pgyersdk.javabean;

public class AppBean {
}
