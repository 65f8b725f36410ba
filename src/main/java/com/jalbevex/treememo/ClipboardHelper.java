/*
 * Wraps the system ClipboardManager to put plain text on the clipboard and to read the first clip
 * item back as text. Both methods print and swallow exceptions, so callers see a no-op or null
 * rather than an error.
 */
package com.jalbevex.treememo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper
{
	/**
	 * Fetched again on every copy, and fetched lazily on a read if no copy happened yet.
	 */
	private ClipboardManager clipboard;
	private Context context;
	
	
	public ClipboardHelper(Context _context)
	{
		context = _context;
	}
	
	
	/**
	 * A null string leaves the clipboard untouched, and each clip carries the fixed label "LABEL".
	 */
	public void copyToClipboard(String str)
	{
		try
		{
			if (str != null)
			{
        		clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        		ClipData clip = ClipData.newPlainText("LABEL", str);
        		clipboard.setPrimaryClip(clip);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns null when there is no primary clip, no clip description, no first item, no text in
	 * that item, or when anything throws.
	 */
	public String getClipboardText()
	{
		try
		{
        	if (clipboard == null) {
    			clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        	}
        	if (!clipboard.hasPrimaryClip()) {
				return null;
        	}
        	else if (clipboard.getPrimaryClipDescription() == null) {
                return null;
            }
			else {
                // Gets the ClipData from the ClipBoard
                ClipData pasteData = clipboard.getPrimaryClip();

                if (pasteData != null)
                {
                	// Gets the first ClipData.Item from the ClipData object
                    ClipData.Item item = pasteData.getItemAt(0);

                    if (item != null)
                    {
                    	CharSequence charSequence = item.getText();
                    	
                    	if (charSequence != null)
                    	{
                    		return charSequence.toString();
                    	}
                    }
                }
            }
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
}
