/*
 * A SAX content handler that only keeps the Context passed to its constructor. It inherits every
 * parse callback unchanged from DefaultHandler, whose callbacks do nothing, so parsing with it
 * builds no result.
 */
package com.telvevel.commandcenter.keyboardmouse;

import android.content.Context;

import org.xml.sax.helpers.DefaultHandler;

public class KeyboardMouseHandler extends DefaultHandler 
{	
	// ===========================================================
	// Fields
	// ===========================================================

	private final Context context;
	
	// ===========================================================
	// Methods
	// ===========================================================
	public KeyboardMouseHandler(Context context) {
		super();
		this.context = context;
	}
	
}
