/*
 * Keeps one shared EditProject and copies it on the way in and on the way out under the class
 * lock, so no caller ever holds the stored instance. Every getter and setter alias leads to
 * getProject or saveProject.
 */
package com.dorvito.screen.recorder.main.videos.edit.template;

/**
 * Holds the project of the video being edited. Readers get a copy, so a tool's changes reach the
 * project only through saveProject.
 */
public class ProjectManager {
    private static EditProject current = new EditProject();

    public static synchronized EditProject getProject() {
        return current.copy();
    }

    public static EditProject getInstance() {
        return getProject();
    }

    public static EditProject getCurrentProject() {
        return getProject();
    }

    public static synchronized void saveProject(EditProject project) {
        // A null argument resets the stored project to an empty one.
        current = project != null ? project.copy() : new EditProject();
    }

    public static void setProject(EditProject project) {
        saveProject(project);
    }

    public static void setCurrentProject(EditProject project) {
        saveProject(project);
    }

    /** Starts an empty project. */
    public static synchronized void resetProject() {
        current = new EditProject();
    }
}
