package com.dorvito.capturefree.recorder.base.andpermission;

/**
 * Callback that receives one value of type T.
 */
public interface Action<T> {

    /**
     * Executes the action with the specified <code>data</code>.
     *
     * @param data the data specified.
     */
    void accept(T data);

}
