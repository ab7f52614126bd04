/*
 * Unity entry point that reads the install referrer and sends it to the listener object's
 * NativeInstallReferrer method, with null sent as an empty string.
 */
package com.belrifen.sdk;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public final class UnityInstallReferrer {
    private UnityInstallReferrer() {
    }

    public static void readFor(Context context, final String listener) {
        InstallReferrer.read(context, new InstallReferrer.Done() {
            @Override
            public void with(String referrer) {
                UnityPlayer.UnitySendMessage(listener, "NativeInstallReferrer", referrer == null ? "" : referrer);
            }
        });
    }
}
