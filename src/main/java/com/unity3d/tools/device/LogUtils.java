package com.unity3d.tools.device;

/**
 * Same facade as log.Logger, also under the nested name LogUtils.Logger.
 */
public class LogUtils extends com.unity3d.tools.device.log.Logger {

    public static class Logger extends com.unity3d.tools.device.log.Logger {
    }
}
