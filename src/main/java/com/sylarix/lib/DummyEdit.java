/*
 * An EditText that relays text changes and editor actions to a TextInputWraper and forwards the
 * back key to native code on the GL thread. Each constructor creates the listener before init
 * registers it, and disableListener and enableListener detach and reattach the text-change half.
 */
package com.sylarix.lib;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class DummyEdit extends EditText
{
    private TextInputWraper listener;

    public DummyEdit(Context context )
    {
        super( context );
        listener = new TextInputWraper();
        init();
    }

    public DummyEdit(Context context, AttributeSet attrs )
    {
        super( context,  attrs );
        listener = new TextInputWraper();
        init();
    }

    public DummyEdit(Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        listener = new TextInputWraper();
        init();
    }

    private void init() {
        setOnEditorActionListener( listener );
        addTextChangedListener( listener );
        // No extract UI and no fullscreen keyboard, with Done as the action key.
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_DONE
        );
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_CLASS_TEXT);
    }

    /**
     * super runs first so normal key handling still happens; the method returns true only for the
     * back key, marking it consumed, and false for every other key whatever super returned. The
     * key code is sent to native code negated.
     */
    public boolean onKeyDown(int keyCode,KeyEvent event){
        super.onKeyDown(keyCode,event);
        boolean ret=false;

        if( keyCode==KeyEvent.KEYCODE_BACK ){
            ret=true;
            Sylarix.runOnGLThread(new Runnable(){
                public void run() {
                    Sylarix.nativeKeyDown(-keyCode);

                }
            });
        }

        return ret;
    }

    public void disableListener(){
        removeTextChangedListener(listener);
    }

    public void enableListener(){
        // Gives the listener the current text before reattaching, so it resumes from the text as
        // it is now.
        listener.updateText( getEditableText() );
        addTextChangedListener( listener );
    }

}
