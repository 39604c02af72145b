package com.unity3d.tools.device.log;

/**
 * Same facade as Logger.
 */
public class LogUtil extends Logger {
}
