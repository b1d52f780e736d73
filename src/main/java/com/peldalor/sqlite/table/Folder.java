/*
 * Holds one folder row in four fields, with getters and setters that do no checks. It is filled
 * either field by field or all at once through the four-argument constructor.
 */
package com.peldalor.sqlite.table;

/**
 * One row of the folder table (see MemoDBHelper for its columns).
 */
public class Folder {
    private int id;
    private String name;
    private String color;
    private int position;

    /**
     * Leaves id and position at 0 and name and color as null until the setters run.
     */
    public Folder() {
    }

    public Folder(int id, String name, String color, int position) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.position = position;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
