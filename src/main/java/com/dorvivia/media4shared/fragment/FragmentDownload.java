/*
 * Lists the saved downloads. onCreateView inflates the layout and hides the info, no-connection
 * and list views. It then shows exactly one of them, based on connectivity and the DownloadDB row
 * count. When online, it first calls the shared GoogleLib analytics and interstitial methods taken
 * from Main. With rows present, it hands the list, the fragment manager and the database to
 * DownloadAdapter; otherwise it shows a message through displayError.
 */
package com.dorvivia.media4shared.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.media4shared.R;
import com.dorvivia.media4shared.activity.Main;
import com.dorvivia.media4shared.adapter.DownloadAdapter;
import com.dorvivia.media4shared.db.DownloadDB;
import com.dorvivia.media4shared.utils.GlobalFunction;
import com.dorvivia.media4shared.utils.GoogleLib;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentDownload extends Fragment {

    private View rootView;
    private GlobalFunction globalfunction;
    private LinearLayout info,noinet;
    private TextView textinfo;
    private RecyclerView recview;
    private LinearLayoutManager linear;
    private ArrayList<HashMap<String, String>> downloadList;
    private DownloadAdapter adapter;
    private GoogleLib googleLib;
    private DownloadDB downloaddb;
    private FragmentManager fragmentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_download, container, false);
        setHasOptionsMenu(true);
        fragmentManager = getFragmentManager();

        info = (LinearLayout)rootView.findViewById(R.id.info);
        // All three content views start hidden so that only the branch picked below decides which
        // one appears.
        info.setVisibility(View.GONE);
        textinfo = (TextView)rootView.findViewById(R.id.textinfo);
        noinet = (LinearLayout)rootView.findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);

        recview = (RecyclerView)rootView.findViewById(R.id.recview_filelist);
        recview.setHasFixedSize(true);
        linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recview.setLayoutManager(linear);
        recview.setVisibility(View.GONE);

        // The database helper is created even when offline, though it is only queried on the
        // online branch.
        downloaddb = new DownloadDB(getActivity());

        globalfunction = new GlobalFunction();
        if(!globalfunction.isOnline(getActivity())){
            noinet.setVisibility(View.VISIBLE);
        }else{

            // Main.googleLib is a static instance shared across screens; if it is still null here,
            // the next call throws a NullPointerException.
            googleLib = Main.googleLib;
            googleLib.analistycs();
            googleLib.displayInterstitial();

            // Counting first lets an empty database show a message instead of an empty, invisible
            // list.
            int down = downloaddb.count();
            if(down != 0){
                downloadList = downloaddb.downloadList();
                // The adapter gets the database and fragment manager along with the rows it
                // displays.
                adapter = new DownloadAdapter(getActivity(), downloadList, fragmentManager,downloaddb);
                recview.setVisibility(View.VISIBLE);
                recview.setAdapter(adapter);
            }else{
                displayError("You have 0 of download");
            }

        }

        return rootView;
    }

    /**
     * msg is parsed as HTML, and the link movement method makes any anchors in it clickable.
     */
    private void displayError(String msg){
        info.setVisibility(View.VISIBLE);
        textinfo.setMovementMethod(LinkMovementMethod.getInstance());
        textinfo.setText(Html.fromHtml(msg));
    }

}
