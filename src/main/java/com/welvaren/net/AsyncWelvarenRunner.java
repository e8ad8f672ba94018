package com.welvaren.net;

import android.content.Context;

import java.io.IOException;

/**
 * Runs Welvaren requests off the calling thread and reports the result through a RequestListener.
 */
public class AsyncWelvarenRunner {

    private Welvaren mWelvaren;

    public AsyncWelvarenRunner(Welvaren welvaren) {
        mWelvaren = welvaren;
    }

	/**
	 * Each call starts a new thread, so callbacks arrive off the caller's thread. Only
	 * WelvarenException reaches onError; any other exception ends the thread without notifying the
	 * listener.
	 */
	public void request(final Context context,final String graphPath,
            final WelvarenParameters parameters, final String httpMethod,final RequestListener listener) {
        new Thread() {
            @Override public void run() {
                 try {
                     String resp = mWelvaren.request(context, graphPath, parameters, httpMethod, mWelvaren.getAccessToken());
                     listener.onComplete(resp);
                 } catch (WelvarenException e) {
                     listener.onError(e);
                 }
            }
        }.start();
    }

    /**
     * This runner only calls onComplete and onError; onIOException is never invoked here.
     */
    public static interface RequestListener {
        /**
         * Called when a request completes with the given response.
         * 
         * Executed by a background thread: do not update the UI in
         * this method.
         */
        public void onComplete(String response);

        /**
         * Called when a request has a network error.
         */
        public void onIOException(IOException e);

        /**
         * Called when a request fails with a WelvarenException.
         * 
         * Executed by a background thread: do not update the UI in
         * this method.
         */
        public void onError(WelvarenException e);
    }
}
