/*
 * Links one record, keyed by the string _id, to the album, photo, member and user it belongs with,
 * plus updated and created stamps, as a Serializable bean with plain accessors.
 */
package com.lorvalio.poin.model;

import java.io.Serializable;

public class FaceMemberData implements Serializable {
    /**
     * Stays null until set_id is called.
     */
    private String _id;
    private AlbumData album;
    private PhotoData photo;
    private MemberData member;
    private UserInfo user;
    /**
     * Both stamps are primitive longs and read 0 until set; no code here relates created to
     * updated.
     */
    private long updated;
    private long created;


    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public AlbumData getAlbum() {
        return album;
    }

    public void setAlbum(AlbumData album) {
        this.album = album;
    }

    public PhotoData getPhoto() {
        return photo;
    }

    public void setPhoto(PhotoData photo) {
        this.photo = photo;
    }

    public MemberData getMember() {
        return member;
    }

    public void setMember(MemberData member) {
        this.member = member;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }
}
