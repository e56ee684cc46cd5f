/*
 * Mutable loading, login and message fields, published through TamagoViewModel's view state.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.activity;

public class TamagoViewState {
    public boolean isLoading;
    public boolean isLoggedIn;
    public String message;
}
