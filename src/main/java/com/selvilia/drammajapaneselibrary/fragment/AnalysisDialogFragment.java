/*
 * Shows HTML content passed in its arguments inside a WebView dialog sized to fit the screen.
 * onCreateView reads the body and an optional ResultReceiver from the arguments and sizes the
 * window. It then wraps the body in a generated HTML head and loads it against the app's asset
 * folder. The window is sized again on resume and on configuration changes, with the width capped
 * at 500 dp and the height at 680 dp. When the fragment is destroyed it sends result code 1 with
 * an empty bundle to the receiver, if one was given.
 */
package com.selvilia.drammajapaneselibrary.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.selvilia.drammajapaneselibrary.R;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.oteklibrary2.OtekLib;

public class AnalysisDialogFragment extends DialogFragment {

	Button btnBack;
	TextView labelTitle;
	String dialog_title;
    WebView webView;
	/**
	 * Width in dp for the HTML layout, set by setDialogSize to 10 dp less than the dialog width.
	 * showWebContent reads it, so sizing has to run first, as it does in onCreateView.
	 */
	int m_iWebViewWidth;
	float m_ViewWidth;
	float m_ViewHeight;
	int m_webViewWidth, m_webViewHeight;
	ResultReceiver resultReceiver;
	/**
	 * Set in onAttach; setDialogSize and showWebContent use it as their context, so they rely on
	 * the fragment already being attached.
	 */
	Activity saveActivity = null;

	static AnalysisDialogFragment newInstance() {
		AnalysisDialogFragment f = new AnalysisDialogFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;
		if (Utilities.isPad)
			v = inflater.inflate(R.layout.analysis_dialog, container, false);
		else
			v = inflater.inflate(R.layout.analysis_dialog, container, false);

		// The no-title feature must be requested before the dialog's content is set, which is why
		// it happens here while the view is being created.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		btnBack = (Button) v.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(clickBack);

		webView = (WebView) v.findViewById(R.id.LessonDetail);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(mWebClient);
		webView.setWebChromeClient(new WebChromeClient() {
			 public boolean onJsAlert(WebView view, String url, String
			 message,
			 final JsResult result) {
			 return super.onJsAlert(view, url, message, result);
			 }
		});

		String sWebContent = "";
		// With no arguments the body stays empty and no receiver is kept, so nothing is sent on
		// destroy.
		Bundle bundle = getArguments();
		if (bundle != null) {
			sWebContent = bundle.getString("WebContentBody");
			resultReceiver = bundle.getParcelable("Receiver");
		}

		setDialogSize();

		showWebContent(sWebContent);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set appropriate background theme
		if (Utilities.isPad == false)
			setStyle(STYLE_NORMAL, android.R.style.Theme_Black);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		saveActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// Tells the caller with code 1 whenever the dialog goes away, whether through the back
		// button or any other way.
		if (resultReceiver != null) {
			Bundle bundle = new Bundle();
			resultReceiver.send(1, bundle);
		}
		super.onDestroy();
	}

	private View.OnClickListener clickBack = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			getDialog().dismiss();
		}
	};

	WebViewClient mWebClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from following any link, so the loaded content
			// stays in place.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			webViewDidFinishLoad();
		}
	};

	protected void webViewDidFinishLoad() {

	}

	private void setDialogSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) saveActivity
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);

		Point size = new Point();
		display.getSize(size);

		
		Window window = getDialog().getWindow();
		if (window != null) {
			// Example: a 360x640 dp screen gives a 340x600 dp dialog and a 330 dp web width, while
			// an 800x1280 dp screen is capped at 500x680 dp, giving 490.
			Point pt = OtekLib.getScreenSizeInDp(saveActivity);
			int iDialogWidth = pt.x-20;
			if (iDialogWidth > 500)
				iDialogWidth = 500;
			int iDialogHeight = pt.y-40;
			if (iDialogHeight > 680)
				iDialogHeight = 680;
			m_iWebViewWidth = iDialogWidth-10;
			window.setLayout(OtekLib.convDpToPx(saveActivity, iDialogWidth), OtekLib.convDpToPx(saveActivity, iDialogHeight));
			window.setGravity(Gravity.CENTER);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		setDialogSize();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	super.onConfigurationChanged(newConfig);
	setDialogSize();
	}

	private void showWebContent(String sWebContentBody) {
		OtekLib myLib = new OtekLib(saveActivity);
		// The head is built with the current web width, so the page is laid out for the size
		// computed in setDialogSize.
		String sHtmlHead = myLib.CreateHtmlHead(saveActivity, m_iWebViewWidth, -1, Utilities.m_iFontSize, 12, 12, 12, "templates/testresult-header-template.htm", "contentstyle", "#ffffff");
		// The asset base URL lets the page refer to files under the app's assets; the closing body
		// and html tags are appended after the body here.
		webView.loadDataWithBaseURL("file:///android_asset/", sHtmlHead + sWebContentBody + "</body></html>", "text/html", "utf-8", null);
	}
	

}
