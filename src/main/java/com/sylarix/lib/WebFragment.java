package com.sylarix.lib;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page over the game, in a layout of the caller's with a WebView. The page is scaled so that
 * htmlPageWidth fills the screen width; back (key or the layout's back_button) closes it.
 */
public class WebFragment extends Fragment {

	public interface IWebFragment {
		void OnCreateView(View view);
	}

	private String mUrl;
	private int mLayoutId;
	private int mHtmlPageWidth;
	private IWebFragment mIface;

	public static void Show(SylarixActivity activity, String url, int layoutId, int htmlPageWidth, IWebFragment iface) {
		WebFragment fragment = new WebFragment();
		fragment.mUrl = url;
		fragment.mLayoutId = layoutId;
		fragment.mHtmlPageWidth = htmlPageWidth;
		fragment.mIface = iface;
		activity.getFragmentManager().beginTransaction()
				.add(activity.GetParentFramelayout().getId(), fragment)
				.addToBackStack(null)
				.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(mLayoutId, container, false);

		WebView webView = findWebView(view);
		if (webView != null) {
			webView.setWebViewClient(new WebViewClient());
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			webView.setInitialScale(100 * screenWidth / mHtmlPageWidth);
			webView.loadUrl(mUrl);
		}

		int backId = getResources().getIdentifier("back_button", "id", getActivity().getPackageName());
		View back = backId != 0 ? view.findViewById(backId) : null;
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getFragmentManager().popBackStack();
				}
			});
		}

		// The page takes the focus from the game's edit field, which would consume the back key,
		// and closes on it.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
					getFragmentManager().popBackStack();
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});

		if (mIface != null)
			mIface.OnCreateView(view);
		return view;
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
