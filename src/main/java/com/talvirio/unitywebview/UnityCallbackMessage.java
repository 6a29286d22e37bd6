/*
 * Holds a Unity game object name and method name, and forwards string messages to them through
 * UnityPlayer.UnitySendMessage. Until both are non-empty, SendMessage does nothing.
 */
package com.talvirio.unitywebview;

import com.unity3d.player.UnityPlayer;

public class UnityCallbackMessage {
    
    private String targetObject;
    private String targetFunction;
	
	/**
	 * Passing null or empty for either value later turns sending off again.
	 */
	public void SetTarget(String targetObject, String targetFunction) {
        this.targetObject = targetObject;
        this.targetFunction = targetFunction;
    }

	public void SendMessage(String message)
    {
        boolean existObject = this.targetObject != null && this.targetObject.length() != 0;
        boolean existFunction = this.targetFunction != null && this.targetFunction.length() != 0;
        if (existObject && existFunction)
        {
            UnityPlayer.UnitySendMessage(this.targetObject, this.targetFunction, message);
        }
    }
}
