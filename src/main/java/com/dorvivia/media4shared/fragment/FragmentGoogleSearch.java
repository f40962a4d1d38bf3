/*
 * Shows web search results for a query in a WebView and turns taps on result links into a file-id
 * lookup. onCreateView checks connectivity, then passes the portal search page, with the
 * URI-encoded "query" argument, to view_web. NewWebViewClient intercepts navigation. Google
 * redirect links are cut down to a .htm address and filtered by validatingURL, direct 4shared
 * links go straight on, and custom-search links open in another app. ChekcLink posts the chosen
 * link to the portal; when the JSON reply carries an id, it opens FragmentViewFiles in
 * frame_viewfile and hides frame_container. The one progress view is shared by page loads and link
 * checks.
 */
package com.dorvivia.media4shared.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorvivia.media4shared.R;
import com.dorvivia.media4shared.activity.Main;
import com.dorvivia.media4shared.utils.GlobalFunction;
import com.dorvivia.media4shared.utils.GoogleLib;
import com.dorvivia.media4shared.utils.ProgressCircular;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGoogleSearch extends Fragment {
	
	private WebView webView;
	private ProgressCircular progress;
	private String query=null;
	/**
	 * Sent both as the WebView user agent and as the User-Agent header of the ChekcLink POST.
	 */
	private String ua = "Mozilla/5.0 (Linux; Android 5.0; SAMSUNG SM-G900H Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) DemoAgent/2.1 Chrome/34.0.1847.76 Mobile Safari/537.36";
	private View rootView;
	private GlobalFunction globalfunction;
	private FragmentManager fragmentManager;
	private LinearLayout noinet,gsearch_container;
	private GoogleLib googleLib;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_google_search, container, false);
        setHasOptionsMenu(true);

        //progress Bar
        progress = (ProgressCircular)rootView.findViewById(R.id.progress_view);
        // The indeterminate animation is started once here; afterwards only its visibility is
        // toggled by page loads and link checks.
        progress.setIndeterminate(true);
        progress.startAnimation();
        progress.setVisibility(View.GONE);
        
        fragmentManager = getFragmentManager();

        noinet = (LinearLayout)rootView.findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);
        
        webView = (WebView)rootView.findViewById(R.id.view_web);
        
        globalfunction = new GlobalFunction();
        
        gsearch_container = (LinearLayout)rootView.findViewById(R.id.gsearch_container);
        gsearch_container.setVisibility(View.GONE);
        
        // Offline, only the no-connection panel shows, and the WebView is never configured or
        // loaded.
        if(!globalfunction.isOnline(getActivity())){
        	noinet.setVisibility(View.VISIBLE);
        }else{
        	
        	gsearch_container.setVisibility(View.VISIBLE);
        	
        	googleLib = Main.googleLib;
        	googleLib.analistycs();
        	googleLib.displayInterstitial();
        	
        	// The fragment must be created with arguments; getArguments() returning null would
        	// throw here.
        	query = getArguments().getString("query");
            // Uri.encode keeps spaces and '&' from breaking the q parameter; for example, "a b&c"
            // is sent as "a%20b%26c".
            view_web("http://files-portal.example/4sharedpremium/search.html?q="+Uri.encode(query));

        }
        
        return rootView;
    }

	@SuppressLint("SetJavaScriptEnabled") 
	public void view_web(String urlclick){
		webView.setVisibility(View.VISIBLE);
		webView.getSettings().setUserAgentString(ua);	    
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setAllowFileAccess(false);
	    webView.setWebViewClient(new NewWebViewClient());
	    webView.setWebChromeClient(new WebChromeClient());
	    webView.getSettings().setSupportMultipleWindows(false);

		webView.loadUrl(urlclick);
	}
	
	/**
	 * Returns false as soon as url contains, ignoring case, any listed fragment, and true
	 * otherwise; for example, ".../dir/abc.htm" gives false and ".../file/abc/name.htm" gives
	 * true.
	 */
	public boolean validatingURL(String url){
    	
		boolean cekValid = true;
		String cek[] = {
			"/all-images/",
			"/dir/",
			"/folder/",
			"search.4shared.com/",
			"help.4shared.com/",
			"blog.4shared.com/",
			"sampleuser.4shared.example/",
			"/developer/",
			"premium.jsp"
		};
	
		for(String cekURL : cek){
			if(StringUtils.containsIgnoreCase(url, cekURL)){
				cekValid = false;
				break;
			}
		}

		return cekValid;
	}
	
	/**
	 * Checks one link. doInBackground posts it to the portal and returns the raw body, or null on
	 * any network failure. onPostExecute turns the reply into a toast or a fragment switch.
	 */
	class ChekcLink extends AsyncTask<String, String, String> {
	    /**
	     * Stays null when the input is null or the request fails, which onPostExecute reports as a
	     * generic error.
	     */
	    private String contents = null;
	    
	    @Override
	    protected void onPreExecute() {
	    	progress.setVisibility(View.VISIBLE);
        }
	    
	    @Override
	    protected String doInBackground(String... params) {
	    	
	    	String inputUrl = params[0];
            if (inputUrl != null) {
            	HttpURLConnection conn = null;
            	try {
            		
            		 URL url = new URL("http://files-portal.example/4sharedpremium/4shared_v1_1.php");
            		 conn = (HttpURLConnection) url.openConnection();
            		 conn.setRequestProperty("User-Agent", ua);
            		 // Read timeout is 10 s and connect timeout 15 s; hitting either raises an
            		 // IOException that is caught below.
            		 conn.setReadTimeout(10000); 
            		 conn.setConnectTimeout(15000);
            		 conn.setRequestMethod("POST");
            		 conn.setDoInput(true);
            		 conn.setDoOutput(true); 
            		 
            		 // Builds a form body such as
            		 // "validatorURL=http%3A%2F%2Fwww.4shared.com%2Ffile%2Fx.htm", written as
            		 // UTF-8 below.
            		 Uri.Builder builder = new Uri.Builder()
            		    .appendQueryParameter("validatorURL", inputUrl);
            		 String query = builder.build().getEncodedQuery();
            		 
            		 OutputStream os = conn.getOutputStream();
            		 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            		 writer.write(query);
            		 writer.flush();
            		 writer.close();
            		 os.close();
            		
            		 // getOutputStream has already opened the connection, so this connect call has
            		 // no further effect.
            		 conn.connect();
            		 
            		 InputStream is = conn.getInputStream();
                     // The reply is decoded as ISO-8859-1 line by line; each line gets "\n" back,
                     // which JSON parsing ignores.
                     BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                     StringBuilder sb = new StringBuilder();
                     String line = null;
                     while ((line = reader.readLine()) != null) {
                         sb.append(line + "\n");
                     }
                     is.close();
                     contents = sb.toString();
            		 
            	}catch(MalformedURLException exception){
				}catch(IOException ioexception){
				}finally{
					// The connection is released on success and on failure alike.
					if (conn != null) conn.disconnect();
				}
            }
            return contents;
	    }
	    
	    @Override
	    protected void onPostExecute(String contentst) {
	    	// The progress view is hidden before any checks so that it never stays on, whatever
	    	// the outcome.
	    	progress.setVisibility(View.GONE);
	    	// The screen may have been left while the link was checked.
	    	if (getActivity() == null) {
	    		return;
	    	}
	    	if(contentst != null){
				try {
					

					// The reply must hold "error" and "msg"; if either is missing, a JSONException
					// is thrown and leads to the generic toast.
					JSONObject jsonObj = new JSONObject(contentst);
					
					String error = jsonObj.getString("error");
	  				String msg = jsonObj.getString("msg");
	  				
	  				// Only the exact string "true" counts as an error; any other value is treated
	  				// as success, and "id" is then required.
	  				if("true".equals(error)){
	  					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	  				}else{
	  					
               		 	String fid = jsonObj.getString("id");
                		 
               		 	Bundle BundleSource = new Bundle();
               		 	BundleSource.putString("id", fid);
                        
               		 	Fragment fragment = new FragmentViewFiles();
               		 	fragment.setArguments(BundleSource);
               		 
               		 	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
               		 	fragmentTransaction.setCustomAnimations(
               		 		R.anim.fragment_slide_left_enter, 
               		 		R.anim.fragment_slide_right_exit,
               		 		R.anim.popup_show, 
               		 		R.anim.popup_hide
               		 	);
               		 	
               		 	Fragment countainer = fragmentManager.findFragmentById(R.id.frame_container);
               		 	// Hiding rather than replacing frame_container keeps the search page and
               		 	// its WebView state alive behind the viewer.
               		 	fragmentTransaction.hide(countainer);
               		 
               		 	fragmentTransaction.replace(R.id.frame_viewfile, fragment);
                
               		 	Fragment viewfile = fragmentManager.findFragmentById(R.id.frame_viewfile);
   						if (viewfile != null) {
   							fragmentTransaction.remove(viewfile);
   						}
               		 
               		 	// Back pops this transaction, which undoes both the hide and the replace
               		 	// and brings the search page back.
               		 	fragmentTransaction.addToBackStack(null);
               		 	// The answer may come after the app went to the background.
               		 	fragmentTransaction.commitAllowingStateLoss();
	  				
	  				}
				
				} catch (JSONException e) {
					Toast.makeText(getActivity(), "Ups... Something Wrong\nPlease try again", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(getActivity(), "Ups... Something Wrong\nPlease try again", Toast.LENGTH_LONG).show();
			}
	    }
	}

	
	/**
	 * Maps WebViewClient ERROR_* codes -1 to -15 to readable text. Any other code returns null,
	 * which the concatenation in onReceivedError prints as "null".
	 */
	private String PageError(int code){
		String msg = null;
		
		if(code == -4){
			msg = "User authentication failed on server";
		}
		else if(code == -8){
			msg = "The server is taking too much time to communicate. Try again later.";
		}
		else if(code == -15){
			msg = "Too many requests during this load";
		}
		else if(code == -1){
			msg = "Generic error";
		}
		else if(code == -12){
			msg = "Check entered URL..";
		}
		else if(code == -6){
			msg = "Failed to connect to the server";
		}
		else if(code == -11){
			msg = "Failed to perform SSL handshake";
		}
		else if(code == -2){
			msg = "Server or proxy hostname lookup failed";
		}
		else if(code == -5){
			msg = "User authentication failed on proxy";
		}
		else if(code == -9){
			msg = "Too many redirects";
		}
		else if(code == -3){
			msg = "Unsupported authentication scheme (not basic or digest)";
		}
		else if(code == -10){
			msg = "Unsupported URI scheme";
		}
		else if(code == -13){
			msg = "Generic file error";
		}
		else if(code == -14){
			msg = "File not found";
		}
		else if(code == -7){
			msg = "The server failed to communicate. Try again later.";
		}
		
		return msg;
	}
	
	/**
	 * Decides which navigations stay inside the WebView, and drives the progress view and error
	 * handling for page loads.
	 */
	private class NewWebViewClient extends WebViewClient {
		

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			boolean response = false;
			
			// Offline, every navigation is blocked and only a toast appears.
			if (!globalfunction.isOnline(getActivity())) {
                Toast.makeText(getActivity(), "Opss.. No internet access, please try again", Toast.LENGTH_LONG).show();
                response = true;
            } else if (url.startsWith("https://www.google.com/url?q")) {
            	
            	String[] explode = url.split("q=");
            	String[] separated = explode[1].split("\\.htm");
            	String sharedlink = separated[0]+".htm";
                
                if(validatingURL(sharedlink)){
                	new ChekcLink().execute(sharedlink);
                }else{
                	Toast.makeText(getActivity(), "Invalid URL 4shared Files", Toast.LENGTH_LONG).show();
                }
                // Handled whether valid or not, so the Google redirect page itself is never
                // loaded.
                response = true;
            }else if(url.startsWith("http://www.4shared.com")){
            	// Direct 4shared links skip validatingURL and are checked by the server alone.
            	new ChekcLink().execute(url);
            	response = true;
            }else if(url.startsWith("http://www.google.com/cse/")){
            	// Custom-search links are handed to whatever app handles ACTION_VIEW, not loaded
            	// here.
            	Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                
                response = true;
            }else if(url.startsWith("http://cse.google.com/cse/")){
            	Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                
                response = true;
            }

			// Any URL matching no branch returns false and loads inside the WebView.
			return response;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progress.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The WebView is hidden on error, and only a later view_web call makes it visible
			// again.
			String textinfo = "Ops... It looks like Error Pages.\n"+PageError(errorCode)+"\nPlease Try again";
			webView.setVisibility(View.GONE);
			Toast.makeText(getActivity(), textinfo, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			
	    }
		
		@Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels the load, so such pages never appear.
			handler.cancel();
		}
		
		
	}
}
