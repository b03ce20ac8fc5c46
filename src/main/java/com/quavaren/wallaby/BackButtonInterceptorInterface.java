package com.quavaren.wallaby;

/** Lets fragments take the back button; the last one added gets it first. */
public interface BackButtonInterceptorInterface {
    interface OnBackButtonInterceptedInterface {
        void onBackButtonIntercepted();
    }

    /**
     * While added, the listener keeps receiving back presses; remove it once the fragment no
     * longer wants them.
     */
    void addBackButtonInterceptor(OnBackButtonInterceptedInterface listener);

    void removeBackButtonInterceptor(OnBackButtonInterceptedInterface listener);
}
