package com.dorvito.capturefree.recorder.base.andpermission;

/**
 * <p>The execution handler for the request.</p>
 */
public interface RequestExecutor {

    /**
     * Execute the request.
     */
    void execute();

}
