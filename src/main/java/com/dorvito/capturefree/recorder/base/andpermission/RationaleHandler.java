package com.dorvito.capturefree.recorder.base.andpermission;

import android.content.Context;

/**
 * <p>Rationale handler.</p>
 */
public interface RationaleHandler<T> {

    /**
     * Shows the rationale for the given data.
     *
     * @param context {@link Context}.
     * @param data    the request data.
     * @param executor    {@link RequestExecutor}.
     */
    void showRationale(Context context, T data, RequestExecutor executor);

}
