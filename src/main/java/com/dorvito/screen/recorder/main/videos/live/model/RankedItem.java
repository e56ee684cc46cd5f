package com.dorvito.screen.recorder.main.videos.live.model;

/**
 * Item that can be ordered by priority
 */
public class RankedItem implements Comparable {

    private int id;
    private String name;
    private String label;
    private int priority;

    /**
     * Casts without checking, so comparing with any other type throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareByPriority((RankedItem) o);
    }

    /**
     * Get id of ranked item
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * get name of ranked item
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * get label of ranked item
     */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }


    /**
     * Get priority of ranked item
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Method to be used to compare ranked objects by priority
     */
    public int compareByPriority(RankedItem rankedItem) {
        // An ascending sort puts lower priority first; 3 against 7 gives -4. A null argument
        // throws NullPointerException.
        return priority - rankedItem.getPriority();
    }
}
