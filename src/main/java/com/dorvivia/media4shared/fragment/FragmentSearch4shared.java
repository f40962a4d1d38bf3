/*
 * Runs a file search for the "query" argument and shows the results as a list. onCreateView hides
 * the progress, info, no-connection and list views. When online with a non-empty query, it starts
 * SearchList. SearchList posts the query to the portal in the background and parses the reply's
 * "data" array into maps with the keys id, name, size, icon and thumbnail. It hands those maps and
 * the fragment manager to Search4sharedAdapter. Error replies, bad JSON and network failures all
 * end in displayError.
 */
package com.dorvivia.media4shared.fragment;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.media4shared.R;
import com.dorvivia.media4shared.activity.Main;
import com.dorvivia.media4shared.adapter.Search4sharedAdapter;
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
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearch4shared extends Fragment {

    private View rootView;
    private GlobalFunction globalfunction;
    private String query=null;
    private String ua = "Mozilla/5.0 (Linux; Android 5.0; SAMSUNG SM-G900H Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) DemoAgent/2.1 Chrome/34.0.1847.76 Mobile Safari/537.36";
    private ArrayList<HashMap<String, String>> filelistitems;
    private LinearLayout info,noinet;
    private TextView textinfo;
    private RecyclerView recview;
    private LinearLayoutManager linear;
    private ProgressCircular progress;
    private FragmentManager fragmentManager;
    private GoogleLib googleLib;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_search_4shared, container, false);
        setHasOptionsMenu(true);
        fragmentManager = getFragmentManager();
        
        //progress Bar
        progress = (ProgressCircular)rootView.findViewById(R.id.progress_view);
        progress.setIndeterminate(true);
        progress.startAnimation();
        progress.setVisibility(View.GONE);
        
        info = (LinearLayout)rootView.findViewById(R.id.info);
        info.setVisibility(View.GONE);
        textinfo = (TextView)rootView.findViewById(R.id.textinfo);
        noinet = (LinearLayout)rootView.findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);

        recview = (RecyclerView)rootView.findViewById(R.id.recview_filelist);
        recview.setHasFixedSize(true);
        linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recview.setLayoutManager(linear);
        recview.setVisibility(View.GONE);
        
        // Created once per view and filled only by SearchList, which appends to it rather than
        // clearing it.
        filelistitems = new ArrayList<HashMap<String, String>>();
        globalfunction = new GlobalFunction();

        if(!globalfunction.isOnline(getActivity())){
            noinet.setVisibility(View.VISIBLE);
        }else{
        	
        	googleLib = Main.googleLib;
        	googleLib.analistycs();
        	googleLib.displayInterstitial();

            query = getArguments().getString("query");
        	// Null and empty queries skip the request and show an error instead.
        	if (query != null && !TextUtils.isEmpty(query)) {
        		new SearchList().execute();
      		} else {
      			// "<br/>" is used because displayError parses its text as HTML.
      			displayError("Upsss.. Query is undefined<br/>Please try again");
      		}
        }
        
        return rootView;
    }
    
    /**
     * Reveals the info panel with msg rendered as HTML and any links in it made clickable.
     */
    private void displayError(String msg){
		info.setVisibility(View.VISIBLE);
		textinfo.setMovementMethod(LinkMovementMethod.getInstance());
		textinfo.setText(Html.fromHtml(msg));
    }
    
    /**
     * Does one search. doInBackground returns the raw reply or null, and onPostExecute fills the
     * list or shows an error.
     */
    class SearchList extends AsyncTask<String, String, String> {
    /**
     * Stays null when the request fails, which sends onPostExecute to its generic error.
     */
    private String contents = null;
    private Search4sharedAdapter adapter;
    
    @Override
    protected void onPreExecute() {
    	progress.setVisibility(View.VISIBLE);
    }
    
    @Override
    protected String doInBackground(String... params) {
            HttpURLConnection conn = null;
            try {
            		
            		 URL url = new URL("http://files-portal.example/4sharedpremium/4shared_v1_1.php");
            		 conn = (HttpURLConnection) url.openConnection();
            		 conn.setRequestProperty("User-Agent", ua);
            		 // Read timeout is 10 s and connect timeout 15 s; exceeding either raises an
            		 // IOException that is caught below.
            		 conn.setReadTimeout(10000); 
            		 conn.setConnectTimeout(15000);
            		 conn.setRequestMethod("POST");
            		 conn.setDoInput(true);
            		 conn.setDoOutput(true); 
            		 
            		 // The builder reads the field query. The local String query declared on the
            		 // next line shadows it only from there on, and holds an encoded body such as
            		 // "q=cat%20videos".
            		 Uri.Builder builder = new Uri.Builder().appendQueryParameter("q", query);
            		 String query = builder.build().getEncodedQuery();
            		 
            		 OutputStream os = conn.getOutputStream();
            		 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            		 writer.write(query);
            		 writer.flush();
            		 writer.close();
            		 os.close();
            		
            		 conn.connect();
            		 
            		 InputStream is = conn.getInputStream();
                     // The body is decoded as ISO-8859-1, one line at a time, and each line is
                     // rebuilt with a trailing "\n".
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
					if (conn != null) conn.disconnect();
				}
            
            return contents;
	    }
	    
	    @Override
	    protected void onPostExecute(String contentst) {
	    	progress.setVisibility(View.GONE);
	    	if(contentst != null){
				try {
					

					JSONObject jsonObj = new JSONObject(contentst);
					
					String error = jsonObj.getString("error");
	  				String msg = jsonObj.getString("msg");
	  				
	  				// Only the exact string "true" counts as an error, and the server's msg is
	  				// shown as HTML.
	  				if("true".equals(error)){
	  					displayError(msg);
	  				}else{
	  					
	  					// The list is made visible before parsing, so a later JSONException leaves
	  					// it empty but shown beside the error text.
	  					recview.setVisibility(View.VISIBLE);
	  					
               		 	JSONArray jdata = jsonObj.getJSONArray("data");
               		 	HashMap<String, String> filelistmap;
               		 	// Each item needs all five keys. A missing key aborts the loop with a
               		 	// JSONException, so no adapter is set, while rows already added stay in
               		 	// filelistitems.
               		 	for (int i = 0; i < jdata.length(); i++) {
               		 		JSONObject data = jdata.getJSONObject(i);
               		 		filelistmap = new HashMap<String, String>();
               		 		String id = data.getString("id");
               		 		String name = data.getString("name");
               		 		String size = data.getString("size");
               		 		String icon = data.getString("icon");
               		 		String thumbnailUrl = data.getString("thumbnailUrl");
             		 		filelistmap.put("id", id);
               		 		filelistmap.put("name", name);
               		 		filelistmap.put("size", size);
               		 		filelistmap.put("icon", icon);
               		 		// The JSON field "thumbnailUrl" is stored under the key "thumbnail".
               		 		filelistmap.put("thumbnail", thumbnailUrl);
               		 		filelistitems.add(filelistmap);
               		 	}
               		 	
               		 	// One adapter is built after every row is parsed and gets the fragment
               		 	// manager along with the rows.
               		 	adapter = new Search4sharedAdapter(getActivity(),filelistitems, fragmentManager);
                		recview.setAdapter(adapter);
	  				
	  				}
				
				} catch (JSONException e) {
					displayError("Upsss.. look like something wrong\nPlease try again");
				}
			}else{
				displayError("Upsss.. look like something wrong\nPlease try again");
			}
	    }
    }

}
