// Stand-in for the app engine that loads this module: the base class of a module, made with its web view.
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

	protected final UZWebView mWebView;

	public UZModule(UZWebView webView) {
		mWebView = webView;
	}
}
