/*
 * Holds one list entry as an int type code plus an untyped data object that readers cast according
 * to that code.
 */
package com.dorvito.screen.recorder.main.videos.loader;

public class CardItem {

    private int type;
    private Object data;


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

}
