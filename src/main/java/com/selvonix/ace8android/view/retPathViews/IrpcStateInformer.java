/*
 * Registers and removes a single OnirpcStateChange listener for irpc state.
 */
package com.selvonix.ace8android.view.retPathViews;

public interface IrpcStateInformer {
    void setIrpcStateLister(OnirpcStateChange irpcStateChangeListener);

    void removeIrpcStateListener();
}
