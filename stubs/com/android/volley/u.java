// Stand-in for Volley's obfuscated request queue: hands requests to com.android.volley.RequestQueue.
package com.android.volley;

public final class u {
    private final RequestQueue queue;

    public u(RequestQueue queue) {
        this.queue = queue;
    }

    public <T> Request<T> a(Request<T> request) {
        return queue.add(request);
    }
}
