// Stand-in for the media engine (no native code): replaces the engine's BuildInfo. The permission
// check asks the app's context (CenterManager's) whether it holds CAMERA and RECORD_AUDIO.
package cn.rongcloud.rtc.core.voiceengine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import cn.rongcloud.rtc.CenterManager;

public final class BuildInfo {
    private BuildInfo() {
    }

    public static boolean checkSelfPermission() {
        Context context = CenterManager.getInstance().getContext();
        return context != null
                && granted(context, Manifest.permission.CAMERA)
                && granted(context, Manifest.permission.RECORD_AUDIO);
    }

    private static boolean granted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
