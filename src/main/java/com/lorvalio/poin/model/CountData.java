/*
 * Carries fourteen independent int counters, one per kind of item, as a Serializable bean with a
 * plain getter and setter for each. No method checks or derives anything. Every setter stores its
 * argument as given, negatives included, and nothing keeps the counters consistent with one
 * another.
 */
package com.lorvalio.poin.model;

import java.io.Serializable;

public class CountData implements Serializable {
    /**
     * Every counter starts at 0, so a freshly built or partly filled object cannot tell an unset
     * count from a real zero.
     */
    private int faces;
    private int childs;
    private int reads;
    private int banjis;
    private int affiches;
    private int teachers;
    private int students;
    private int parents;
    private int albums;
    private int indexs;
    private int members;
    private int photos;
    private int likes;
    private int comments;

    /**
     * Getters return the stored value directly; callers that add to a count must read, add and set
     * back, and an overflowing sum wraps as int arithmetic does.
     */
    public int getFaces() {
        return faces;
    }

    public void setFaces(int faces) {
        this.faces = faces;
    }

    public int getChilds() {
        return childs;
    }

    public void setChilds(int childs) {
        this.childs = childs;
    }

    public int getReads() {
        return reads;
    }

    public void setReads(int reads) {
        this.reads = reads;
    }

    public int getBanjis() {
        return banjis;
    }

    public void setBanjis(int banjis) {
        this.banjis = banjis;
    }

    public int getAffiches() {
        return affiches;
    }

    public void setAffiches(int affiches) {
        this.affiches = affiches;
    }

    public int getTeachers() {
        return teachers;
    }

    public void setTeachers(int teachers) {
        this.teachers = teachers;
    }

    public int getStudents() {
        return students;
    }

    public void setStudents(int students) {
        this.students = students;
    }

    public int getParents() {
        return parents;
    }

    public void setParents(int parents) {
        this.parents = parents;
    }

    public int getAlbums() {
        return albums;
    }

    public void setAlbums(int albums) {
        this.albums = albums;
    }

    public int getIndexs() {
        return indexs;
    }

    public void setIndexs(int indexs) {
        this.indexs = indexs;
    }

    public int getMembers() {
        return members;
    }

    public void setMembers(int members) {
        this.members = members;
    }

    public int getPhotos() {
        return photos;
    }

    public void setPhotos(int photos) {
        this.photos = photos;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getComments() {
        return comments;
    }

    /**
     * Setting a count here does not change likes, photos or any other counter.
     */
    public void setComments(int comments) {
        this.comments = comments;
    }
}
