/*
 * A plain holder of public attachment fields, with a no-argument constructor and no behavior of
 * its own.
 */
package com.selnevan.ello.ui.model;

import java.util.ArrayList;

public class AttachmentData
{
	public boolean enabled;
	public int count;
	public ArrayList<String> entries;
	public String label;
	public byte statusByte;
	public byte subtypeByte;
	public byte typeByte;

	public AttachmentData() {}
}
