/*
 * Holds one row of the sceneGuide table: a category type tied to either a package name or a class
 * name. Parsed entries set only one of the two; the other keeps its default "", which insertAll
 * can bind, since bindString rejects null.
 */
package com.dorvito.screen.recorder.main.scene.guide;

public class SceneGuideEntry {
    /**
     * Written only by SceneGuidePersistence.query from _id; nothing in these files reads it back.
     */
    private int rowId;//数据库自增的主键PrimaryKey

    private String pkg = "";
    private String className = "";
    private String type;//对应SceneGuideParser中Type的分类

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
