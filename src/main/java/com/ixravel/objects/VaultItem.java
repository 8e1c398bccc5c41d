/*
 * A titled icon entry with a drawable resource id, a position and an enabled flag.
 * toString(StringBuilder) appends position, "!", the flag and ":", so position 3 enabled gives
 * "3!true:". getDrawable loads the resource as a vector drawable with the activity's theme.
 */
package com.ixravel.objects;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public class VaultItem
{
	public final String title;
	public final int resource;
	public int position = -1;
	public boolean isEnabled = true;

	public VaultItem(String title, int res, int position)
	{
		this.title = title;
		this.resource = res;
		this.position = position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public void setEnabled(boolean isEnabled)
	{
		this.isEnabled = isEnabled;
	}

	public StringBuilder toString(StringBuilder sb)
	{
		sb.append(position).append("!").append(isEnabled).append(":");
		return sb;
	}

	public Drawable getDrawable(Activity act)
	{
		return VectorDrawableCompat.create(act.getResources(),resource,act.getTheme());
	}
}
