/*
 * Loads a page in a WebView, builds its URL from the shared Welvaren instance, and shows a spinner
 * while pages load. onCreate picks the window layout and starts the load. The inner client then
 * closes the activity on special close URLs, shows or hides the spinner as pages start and finish,
 * and replaces failed loads with a local notice. onDestroy clears the spinner, which those
 * callbacks check before using it.
 */
package com.welvaren.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.welvaren.android.R;

/**
 * Shows a Welvaren page in a WebView, built from the request URL and parameters held by the shared
 * Welvaren instance.
 */
public class PageActivity extends Activity { 
	private static final String TAG = "Welvaren-PageActivity";
	WebView mWebView;
	/**
	 * Read once in onCreate, so the page URL and parameters must be set on the shared instance
	 * before this activity is started.
	 */
	Welvaren mWelvaren = Welvaren.getInstance();
	private ProgressDialog mSpinner;
    @Override
    public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
    	mSpinner = new ProgressDialog(this);
    	mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("加载中...");
    	
    	// The encoded parameters are appended as the query after a "?" that is always added, even
    	// when there are no parameters.
    	String url = mWelvaren.getPageRequestUrl()+"?"+Utility.encodeUrl(mWelvaren.getPageRequestParams());
    	DebugUtil.debug("Welvaren-TestPageActivity", url);
    	
    	// Bind-phone pages get no title bar and no close button; every other page gets a custom
    	// title bar whose close button finishes the activity.
    	if (!url.contains("bind_phone")) {
    		// Window features must be requested before setContentView, or Android throws.
    		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        	setContentView(R.layout.page_activity); 
        	// Applies the title layout only after the content view is set, so the close button
        	// lookup that follows can find its view.
        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
        	
            ImageButton btn = (ImageButton) findViewById(R.id.ssjjsyclose);
    		btn.setOnClickListener(
    				new View.OnClickListener() {					
    					public void onClick(View v) {
    						finish();
    					}
    				}
    		);
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.page_activity); 
		}
    	mWebView = (WebView) findViewById(R.id.v_page);
    	mWebView.setWebViewClient(new WelvarenWebViewClient());  
    	mWebView.setVerticalScrollBarEnabled(false);
    	mWebView.setHorizontalScrollBarEnabled(false);
    	// JavaScript is on because the loaded pages may need scripts to work; the close URLs the
    	// client catches can come from script navigation as well as links.
    	mWebView.getSettings().setJavaScriptEnabled(true);
    	
    	mWebView.getSettings().setSavePassword(false); 
    	mWebView.getSettings().setSaveFormData(false);
    	
    	mWebView.setVisibility(View.VISIBLE);
    	mWebView.loadUrl(url); 
    }
    
    @Override  
    protected void onDestroy() {
    	super.onDestroy();
    	// Dismissed so that its window does not outlive the page, then cleared so that WebView
    	// callbacks arriving after destruction skip showing or dismissing the spinner.
    	if (mSpinner.isShowing()) {
    		mSpinner.dismiss();
    	}
    	mSpinner = null;
    }

    /** 
     * WebViewClient主要帮助WebView处理各种通知、请求事件的  
     */  
    private class WelvarenWebViewClient extends WebViewClient {  
		   @Override  
           public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
               // Returns true only for the two close URLs, which stops the WebView from loading
               // them; any other URL loads normally.
               boolean flag = false;
               DebugUtil.debug(TAG, "Redirect URL3: " + url);
               // The parsed values are used only for the debug log below.
               Bundle values = Utility.parseUrl( url );
               
               DebugUtil.debug("WelvarenDialog", "shouldOverrideUrlLoading ,values:"+values.toString());
               // The general close URL is matched by prefix and the bind-phone close URL by
               // suffix. That URL also stores a cancel flag before closing.
               if (url.startsWith("welvaren://close")) {
            	   finish();
            	   flag = true;
               } else if (url.endsWith("4399://bindphone_close")) {
            	   // The cancel flag is written with commit(), which blocks until it is stored,
            	   // before finish(), so readers of "welvaren_infos" see it once this page is gone.
            	   SharedPreferences sep = getSharedPreferences("welvaren_infos", Context.MODE_PRIVATE);
            	   Editor edi = sep.edit();
            	   edi.putString("bindphonecancel", "1");
            	   edi.commit();
            	   flag = true;
            	   finish();
               }
               return flag;
           }  
            
	       @Override  
	       /** 
	        * 在WebView开始加载网页时回调 
	        * 显示等待对话框
	        */  
	       public void onPageStarted(WebView view, String url, Bitmap favicon) {  
	    	   	DebugUtil.debug(TAG, "onPageStarted URL: " + url);
	           super.onPageStarted(view, url, favicon);  
	           //开始加载网页时显示等待对话框  
	           if (mSpinner != null && !mSpinner.isShowing()) {
	        	   // The isShowing check keeps redirects, which start several pages in a row, from
	        	   // showing the spinner again.
	        	   mSpinner.show();
			   }
	       }  
	            
	       @Override  
	       /** 
	        * 在WebView完成加载网页时回调 
	        * 关闭等待对话框 
	        */  
	       public void onPageFinished(WebView view, String url) {  
	    	   	DebugUtil.debug(TAG, "onPageFinished URL: " + url);
	           super.onPageFinished(view, url);
	           if (mSpinner != null && mSpinner.isShowing()) {
	        	   mSpinner.dismiss();
			   }  
	       }  
	       
	       @Override  
	       /** 
	        * 加载错误的回调 
	        */  
	       public void onReceivedError(WebView view, int errorCode, String description,  
	               String failingUrl) {  
	    	   super.onReceivedError(view, errorCode, description, failingUrl);
	           String notice = "<html><head>"
	        	   +"<meta http-equiv='Content-Type' content='text/html; charset=utf-8'/>"
	               +"<style>html,body,a,img{margin:0;padding:0}</style>"
	               +"<body>数据加载失败，请稍后再试...</body>"
	               +"</html>";  
	           // Replaces the failed page with a static notice that is loaded from a string, so it
	           // needs no network.
	           mWebView.loadDataWithBaseURL("about:blank", notice, "text/html", "utf-8", null);
	       }

	   @Override
	     public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	         // Any certificate error aborts the load, and the user is not asked whether to
	         // continue.
	         handler.cancel();
	     }
   }
}
