// Stand-in for Unity's player, which is not rebuilt here: a message to a game object is printed
// as one line, gameObject.method(message), on standard output.
package com.unity3d.player;

public final class UnityPlayer {
    private UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + "(" + message + ")");
    }
}
