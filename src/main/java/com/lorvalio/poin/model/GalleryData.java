/*
 * Pairs one ZYFile with a name string under an optional _id, as a Serializable bean.
 */
package com.lorvalio.poin.model;

import java.io.Serializable;

public class GalleryData implements Serializable {
    private String _id;
    private ZYFile photo;
    private String gName;

    public GalleryData() {
    }

    /**
     * Fills only photo and name; _id stays null until set_id is called.
     */
    public GalleryData(ZYFile photo, String gName) {
        this.photo = photo;
        this.gName = gName;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public ZYFile getPhoto() {
        return photo;
    }

    public void setPhoto(ZYFile photo) {
        this.photo = photo;
    }

    public String getgName() {
        return gName;
    }

    public void setgName(String gName) {
        this.gName = gName;
    }
}
