/*
 * Stand-in for Unity Ads' ShowOperation: one running show and its state.
 */
package com.unity3d.services.ads.operation.show;

public class ShowOperation {
    public static int a;

    private final ShowOperationState showOperationState;

    public ShowOperation(ShowOperationState showOperationState) {
        this.showOperationState = showOperationState;
    }

    public ShowOperationState getShowOperationState() {
        return showOperationState;
    }
}
