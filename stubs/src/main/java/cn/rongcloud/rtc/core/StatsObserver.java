// Stand-in for the media engine (no native code): replaces the engine's StatsObserver. The engine
// calls it on its engine thread.
package cn.rongcloud.rtc.core;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
