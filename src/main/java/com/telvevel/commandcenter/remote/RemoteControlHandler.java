/*
 * Extends SAX's DefaultHandler and keeps the constructor's Context; with no callbacks overridden,
 * parsing uses DefaultHandler's empty behaviour.
 */
package com.telvevel.commandcenter.remote;

import android.content.Context;

import org.xml.sax.helpers.DefaultHandler;

public class RemoteControlHandler extends DefaultHandler
{
  private static final String CLASSTAG = RemoteControlHandler.class.getSimpleName();
  private final Context context;

  public RemoteControlHandler(Context context)
  {
    this.context = context;
  }
}
