/*
 * Turns edits in an Android text field into native key presses posted to the GL thread.
 * beforeTextChanged records the old text, and afterTextChanged compares code point counts, posting
 * one key per added code point or one delete per removed code point. Editor actions post Enter.
 * The stored text is refreshed after each change, so the next comparison starts from the field's
 * current content.
 */
package com.sylarix.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

class TextInputWraper implements TextWatcher, OnEditorActionListener 
{
	private String mText;

	/**
	 * Sets the baseline that the next afterTextChanged compares against.
	 */
	public void updateText(final Editable pEditable) 
	{
		mText = pEditable.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	@Override
	public void afterTextChanged(final Editable pEditable) 
	{
		// Compares against the text captured in beforeTextChanged, in code points, so one deleted
		// emoji is one delete. Only the tail past the old length is sent, e.g. "ab" to "abcd"
		// sends 'c' then 'd'.
		final int nModified = Character.codePointCount(pEditable, 0, pEditable.length()) - mText.codePointCount(0, mText.length());

		// A change of zero, as with "ab" to "ax", takes the else branch, where the loop runs no
		// times, so nothing is sent.
		if (nModified > 0) 
		{
			final String insertString = pEditable.subSequence(mText.length(),pEditable.length()).toString();

			final int insertStringLength = insertString.length();
			int charIndex = 0;

			while (charIndex < insertStringLength) 
			{
				final int codePoint = insertString.codePointAt(charIndex);
				// codePoint is a fresh final value on each pass, so every posted task sends its
				// own character.
				Sylarix.runOnGLThread(new Runnable()
				{
					@Override
					public void run()
					{
						Sylarix.nativeKeyDown(codePoint);
					}
				});
				// Steps over two chars for a surrogate pair, so an emoji is sent as one code
				// point.
				charIndex += Character.charCount(codePoint);
			}
		} 
		else 
		{
			// Negative values mark special keys for the native side
			for (int i = 0; i < -nModified; i++) 
			{
				Sylarix.runOnGLThread(new Runnable()
				{
					@Override
					public void run()
					{
						Sylarix.nativeKeyDown(-KeyEvent.KEYCODE_DEL);
					}
				});
			}
		}
		mText = pEditable.toString();
	}

	@Override
	public void beforeTextChanged(final CharSequence pChars, final int pStart, final int pCount, final int pAfter) 
	{
		mText = pChars.toString();
	}

	@Override
	public boolean onEditorAction(final TextView pTextView, final int pActionID, final KeyEvent pKeyEvent) 
	{
		// Enter is sent for Done, or for the key-down half of an IME_NULL action, so one physical
		// press sends one Enter.
		if ( (pActionID == EditorInfo.IME_NULL && pKeyEvent.getAction() == KeyEvent.ACTION_DOWN ) || pActionID == EditorInfo.IME_ACTION_DONE) 
		{
			Sylarix.runOnGLThread(new Runnable()
			{
				@Override
				public void run()
				{
		            Sylarix.nativeKeyDown(-KeyEvent.KEYCODE_ENTER);
				}
			});
		}
		// Returning false leaves the action to the view's default handling.
		return false;
	}

}
