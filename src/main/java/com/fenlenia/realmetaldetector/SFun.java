/*
 * Keeps the Context handed to its constructor in a private field.
 */
package com.fenlenia.realmetaldetector;

import android.content.Context;

public class SFun {

	private Context myContext;

	public SFun(Context context) {
		myContext = context;
	}
}
