package com.tortanix.core;

import android.app.Activity;
import android.content.res.Resources;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;

public class Utils
{
    /**
     * Returns the class of that name, or null when it cannot be loaded.
     */
    public static Class<?> GetClass(String className)
    {
        try
        {
            return Class.forName(className);
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The activity Unity currently runs in.
     */
    public static Activity getActivity()
    {
        return UnityPlayer.currentActivity;
    }

    /**
     * True when the asset at path can be opened.
     */
    public static boolean isFileExist(String path, Resources resources)
    {
        try (InputStream in = resources.getAssets().open(path))
        {
            return true;
        } catch (IOException e)
        {
            return false;
        }
    }
}
