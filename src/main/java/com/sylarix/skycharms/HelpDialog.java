/*
 * Shows a help web page in a layout whose header image is scaled to the screen width, with a back
 * button and the page placed to match. onCreate stores the activity in a static field; showHelp
 * needs it to have been called first. showHelp builds a callback that, once the help layout's
 * views exist, records the header bitmap's size and adds three global-layout listeners. It then
 * formats the help URL on the UI thread and hands it to WebFragment.Show. The listeners share the
 * static ratio and scale: the header listener sets them, and the back button and web view size
 * themselves by scale.
 */
package com.sylarix.skycharms;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixActivity;
import com.sylarix.lib.WebFragment;

public class HelpDialog {

    /**
     * Width passed to WebFragment.Show along with the help URL, the layout and the callback.
     */
    private static final int htmlPageWidth = 320;

    /**
     * Set by onCreate; showHelp uses it for the UI-thread hop, the string lookup and
     * WebFragment.Show, so it must be non-null by then.
     */
    private static SylarixActivity mActivity;
    private static ImageView header;
    private static RelativeLayout headerLayout;
    private static ImageView backButton;
    private static WebView htmlPage;

    /**
     * Header bitmap's own size in pixels, read once in OnCreateView; ratio is width over height.
     */
    private static int origHeaderWidth;
    private static int origHeaderHeight;
    private static float ratio;
    /**
     * Header's shown height over its bitmap height; 0 until the header listener first runs.
     */
    private static float scale;

    static void onCreate(SylarixActivity activity) {
        mActivity = activity;
    }

    public static void showHelp()
    {
        WebFragment.IWebFragment iface = new WebFragment.IWebFragment() {

            @Override
            public void OnCreateView(View view) {
                header =  (ImageView) view.findViewById(R.id.header);
                Drawable dr = header.getDrawable();
                // Expects the header drawable to be a BitmapDrawable; any other drawable makes
                // this cast throw ClassCastException.
                Bitmap bm = ((BitmapDrawable)dr).getBitmap();
                origHeaderWidth = bm.getWidth();
                origHeaderHeight = bm.getHeight();
                ratio = (float)origHeaderWidth / origHeaderHeight;

                headerLayout = (RelativeLayout) view.findViewById(R.id.header_layout);
                ViewTreeObserver vto1 = headerLayout.getViewTreeObserver();
                vto1.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int w = headerLayout.getWidth();
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)headerLayout.getLayoutParams();
                        int oldHeight = params.height;
                        // Height follows the laid-out width at the bitmap's aspect: a 640x160
                        // bitmap gives ratio 4, so a 1080 px wide layout gets height 270 and scale
                        // 270/160 = 1.6875.
                        params.height = (int)(w / ratio);
                        scale = (float)params.height / origHeaderHeight;
                        // A new layout is asked for only on a change, or each pass asks for the next.
                        if (params.height != oldHeight)
                            headerLayout.setLayoutParams(params);
                    }
                });

                backButton = (ImageView) view.findViewById(R.id.back_button);
                ViewTreeObserver vto2 = backButton.getViewTreeObserver();
                vto2.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Drawable dr = backButton.getDrawable();
                        Bitmap bm = ((BitmapDrawable)dr).getBitmap();
                        int h = bm.getHeight();
                        int w = bm.getWidth();

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)backButton.getLayoutParams();
                        int oldHeight = params.height, oldWidth = params.width;
                        // Grows the button by the same factor as the header, so it keeps its size
                        // relative to the header. It reads scale, which the header listener sets;
                        // on the first show, until that runs, scale is 0.
                        params.height = (int)(h * scale);
                        // With scale 1.6875, a 64x64 button bitmap becomes 108x108.
                        params.width = (int)(w * scale);
                        if (params.height != oldHeight || params.width != oldWidth)
                            backButton.setLayoutParams(params);
                    }
                });

                htmlPage = (WebView) view.findViewById(R.id.webview);
                ViewTreeObserver vto3 = htmlPage.getViewTreeObserver();
                vto3.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)htmlPage.getLayoutParams();
                        // Puts the page 60% of the scaled header height from the top: 160 × 1.6875
                        // × 0.6 = 162 px in the example above.
                        params.topMargin = (int)(origHeaderHeight * scale * 0.6f);
                    }
                });
            }

        };

        // Running Show on the UI thread lets showHelp be called from another thread; the saved
        // language, "en" if none, fills the slot in the defaulthelpurl format string.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                String url = String
                        .format(mActivity.getString(R.string.defaulthelpurl),
                                Sylarix.getPreferences()
                                        .getString("language", "en"));

                WebFragment.Show(mActivity, url, R.layout.help_layout, htmlPageWidth, iface);
            }
        });
    }
}
