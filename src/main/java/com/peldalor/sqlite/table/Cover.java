package com.peldalor.sqlite.table;

/**
 * One row of the cover table (see MemoDBHelper for its columns).
 */
public class Cover {
    private int id;
    private String avatar;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
