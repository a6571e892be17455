/*
 * Stand-in for Unity Ads' ClientProperties: holds the application context Unity works with.
 */
package com.unity3d.services.core.properties;

import android.content.Context;

public class ClientProperties {
    public static int a;

    private static Context _applicationContext;
}
