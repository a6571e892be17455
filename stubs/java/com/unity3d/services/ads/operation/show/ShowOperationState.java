/*
 * Stand-in for Unity Ads' ShowOperationState: the placement being shown.
 */
package com.unity3d.services.ads.operation.show;

public class ShowOperationState {
    public static int a;

    public String placementId;

    public ShowOperationState(String placementId) {
        this.placementId = placementId;
    }
}
