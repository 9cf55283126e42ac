/*
 * Serializable contact row whose fields are mostly plain values, while the photo, thumbnail and
 * extra Uris are marked transient and written by hand. writeObject stores those Uris as strings
 * after the default fields, and readObject parses them back in the same order, so a null Uri or a
 * null list comes back null. Equality looks at version and groupId only.
 */
package com.selnevan.ello.ngn.model;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ContactRecord implements Serializable{

	public int rawId;
	public long createdAt;
	public long updatedAt;
	public int contactType;
	public long lastModified;
	public long dataId;
	public int accountType;
	public int groupId;
	
	public String displayName;
	public int sourceFlags;
	public int photoId;
	public int eventCount;
	public int emailCount;
	public String firstName;
	public String lastName;
	public String nickname;
	public transient Uri photoUri;
	public transient Uri thumbnailUri;
	public int addressCount;
	public String website;
	public int lookupFlags;
	public String note;
	public int starredCount;
	public int version;
	public String organization;
	
	public int sortKey;
	public transient List<Uri> uris;
	public boolean isDefault;
	
	public LinkedHashSet<NgnPhoneNumber> phoneNumbers;
	public long id;
	public boolean selected;
	public int status;
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// android.net.Uri is not Serializable, so each Uri crosses as its toString form; the three
		// writeObject calls after defaultWriteObject must stay in the order readObject reads them.
		out.writeObject(photoUri == null ? null : photoUri.toString());
		out.writeObject(thumbnailUri == null ? null : thumbnailUri.toString());
		ArrayList<String> strings = null;
		if (uris != null) {
			strings = new ArrayList<String>();
			// Null entries are written as null strings so that list positions survive the round
			// trip.
			for (Uri u : uris) strings.add(u == null ? null : u.toString());
		}
		out.writeObject(strings);
	}
	
	/**
	 * Reads the default fields first, then the photo string, the thumbnail string and the list,
	 * mirroring writeObject; a null list leaves uris null rather than empty.
	 */
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String photo = (String) in.readObject();
		String thumb = (String) in.readObject();
		ArrayList<String> strings = (ArrayList<String>) in.readObject();
		photoUri = photo == null ? null : Uri.parse(photo);
		thumbnailUri = thumb == null ? null : Uri.parse(thumb);
		if (strings != null) {
			uris = new ArrayList<Uri>();
			for (String s : strings) uris.add(s == null ? null : Uri.parse(s));
		}
	}
	
	/**
	 * Two records are equal when version and groupId both match; every other field is ignored.
	 */
	@Override
	public boolean equals(Object o) {
		ContactRecord rd = (ContactRecord) o;
		if(version == rd.version && groupId == rd.groupId)
			return true;
		else return false;
	}
	
}
