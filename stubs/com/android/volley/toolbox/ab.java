// Stand-in for Volley's obfuscated request future: hands on to com.android.volley.toolbox.RequestFuture.
package com.android.volley.toolbox;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import java.util.concurrent.ExecutionException;

public final class ab<T> implements Response.Listener<T>, Response.ErrorListener {
    private final RequestFuture<T> future = RequestFuture.newFuture();

    public static <T> ab<T> a() {
        return new ab<>();
    }

    @Override
    public void onResponse(T response) {
        future.onResponse(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        future.onErrorResponse(error);
    }

    public T get() throws InterruptedException, ExecutionException {
        return future.get();
    }
}
