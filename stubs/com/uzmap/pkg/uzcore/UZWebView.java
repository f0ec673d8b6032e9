// Stand-in for the app engine that loads this module: the engine's web view, which the module only keeps.
package com.uzmap.pkg.uzcore;

public class UZWebView {
}
