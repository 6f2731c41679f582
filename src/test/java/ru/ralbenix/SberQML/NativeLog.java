package ru.ralbenix.SberQML;

import org.robolectric.shadows.ShadowLog;

/** What the native stand-in logged, as the Qt application's native side received it. */
final class NativeLog {
    static boolean contains(String received) {
        return ShadowLog.getLogsForTag("SberQMLNative").stream().anyMatch(item -> item.msg.equals(received));
    }
}
