/*
 * Holds the SDK version string as a compile-time constant for other code.
 */
package cn.rongcloud.rtc.utils;

public class BuildVersion {

   public static final String SDK_VERSION = "3.0.1";
}
