package com.lorvalio.poin.model;

import java.io.Serializable;

/**
 * A school class (banji), known by its _id.
 */
public class ClassData implements Serializable {
	private String _id;

	public ClassData(String _id) {
		this._id = _id;
	}

	public String get_id() {
		return _id;
	}
}
