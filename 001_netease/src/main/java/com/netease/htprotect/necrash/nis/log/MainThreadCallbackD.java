/*
 * Hands each HttpClient.CallbackListener event to a CallbackHolder5's callback. It does this by
 * posting a task to HttpClient.mainHandler, so delivery happens asynchronously on that handler's
 * thread in posting order.
 */
package com.netease.htprotect.necrash.nis.log;

final class MainThreadCallbackD implements HttpClient.CallbackListener {

    final HttpClient.CallbackHolder5 listener;

    MainThreadCallbackD(HttpClient.CallbackHolder5 listener) {
        this.listener = listener;
    }

    @Override
    public final void onMessage(final String text) {
        HttpClient.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                listener.callback.onMessage(text);
            }
        });
    }

    @Override
    public final void onMessageCode(final int code, final String text) {
        HttpClient.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                // Code and text are both captured as finals, so the task delivers the pair exactly
                // as it was reported.
                listener.callback.onMessageCode(code, text);
            }
        });
    }
}
