package com.lorvalio.poin.model;

import java.io.Serializable;

/**
 * A message for the user. type is "photo", "affiche", "comment", "member" or "system"; relate
 * holds the ids of what the message is about. readed is 0 while unread.
 */
public class MessageInfo implements Serializable {
	private String _id;
	private String type;
	private String title;
	private ZYFile icon;
	private long readed;
	private long created;
	private PhotoData photo;
	private Relate relate;

	public String get_id() {
		return _id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public ZYFile getIcon() {
		return icon;
	}

	public long getReaded() {
		return readed;
	}

	public void setReaded(long readed) {
		this.readed = readed;
	}

	public long getCreated() {
		return created;
	}

	public PhotoData getPhoto() {
		return photo;
	}

	public Relate getRelate() {
		return relate;
	}

	public static class Relate implements Serializable {
		private String album;
		private String banji;
		private String affiche;
		private String photo;

		public String getAlbum() {
			return album;
		}

		public String getBanji() {
			return banji;
		}

		public String getAffiche() {
			return affiche;
		}

		public String getPhoto() {
			return photo;
		}
	}
}
