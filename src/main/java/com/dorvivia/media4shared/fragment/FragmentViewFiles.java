package com.dorvivia.media4shared.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.media4shared.R;
import com.dorvivia.media4shared.activity.Main;
import com.dorvivia.media4shared.db.ConfigurationDB;
import com.dorvivia.media4shared.db.DownloadDB;
import com.dorvivia.media4shared.dm.DownloadService;
import com.dorvivia.media4shared.dm.FileInfo;
import com.dorvivia.media4shared.utils.AudioPlayer;
import com.dorvivia.media4shared.utils.GlobalFunction;
import com.dorvivia.media4shared.utils.GoogleLib;
import com.dorvivia.media4shared.utils.ProgressCircular;
import com.dorvivia.media4shared.utils.RippleView;
import com.dorvivia.media4shared.utils.RoundedTransformation;
import com.dorvivia.media4shared.utils.VideoPlayer;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File page for the id in the "id" argument: name, size and icon from the API, with Download
 * (start or retry in DownloadService) and Play for audio and video.
 */
public class FragmentViewFiles extends Fragment {

    private View rootView;
    private GlobalFunction globalfunction;
    private String id;
    private String ua = "Mozilla/5.0 (Linux; Android 5.0; SAMSUNG SM-G900H Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) DemoAgent/2.1 Chrome/34.0.1847.76 Mobile Safari/537.36";
    private LinearLayout info, noinet, content;
    private TextView textinfo, name, size;
    private ImageView thumb;
    private RippleView ripple_download, ripple_play;
    private ProgressCircular progress;
    private GoogleLib googleLib;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_viewfiles, container, false);

        progress = (ProgressCircular)rootView.findViewById(R.id.progress_view);
        progress.setIndeterminate(true);
        progress.startAnimation();
        progress.setVisibility(View.GONE);

        info = (LinearLayout)rootView.findViewById(R.id.info);
        info.setVisibility(View.GONE);
        textinfo = (TextView)rootView.findViewById(R.id.textinfo);
        noinet = (LinearLayout)rootView.findViewById(R.id.noinet);
        noinet.setVisibility(View.GONE);
        content = (LinearLayout)rootView.findViewById(R.id.viewfile_content);
        content.setVisibility(View.GONE);
        thumb = (ImageView)rootView.findViewById(R.id.thumb);
        name = (TextView)rootView.findViewById(R.id.name);
        size = (TextView)rootView.findViewById(R.id.size);
        ripple_download = (RippleView)rootView.findViewById(R.id.ripple_download);
        ripple_play = (RippleView)rootView.findViewById(R.id.ripple_play);

        globalfunction = new GlobalFunction();
        if(!globalfunction.isOnline(getActivity())){
            noinet.setVisibility(View.VISIBLE);
        }else{
            googleLib = Main.googleLib;
            googleLib.analistycs();
            googleLib.displayInterstitial();

            id = getArguments().getString("id");
            new ViewFile().execute();
        }

        return rootView;
    }

    private void displayError(String msg){
        info.setVisibility(View.VISIBLE);
        textinfo.setMovementMethod(LinkMovementMethod.getInstance());
        textinfo.setText(Html.fromHtml(msg));
    }

    private void showFile(JSONObject data) throws JSONException {
        final String fid = data.getString("id");
        final String fname = data.getString("name");
        final long fsize = Long.parseLong(data.getString("size"));
        final String icon = data.getString("icon");
        final String thumbnailUrl = data.getString("thumbnailUrl");
        final String downloadUrl = data.getString("downloadUrl");
        final String mime = data.getString("mime");

        name.setText(fname);
        size.setText(globalfunction.readableFileSize(fsize));
        int resID = getResources().getIdentifier(icon, "drawable", "com.dorvivia.media4shared");
        if (resID == 0) {
            resID = R.drawable.file_unknown;
        }
        thumb.setImageResource(resID);
        if (!TextUtils.isEmpty(thumbnailUrl)) {
            Picasso.with(getActivity())
              .load(thumbnailUrl)
              .resize(96, 96)
              .centerCrop()
              .placeholder(resID)
              .error(resID)
              .transform(new RoundedTransformation(5, 0))
              .into(thumb);
        }

        ripple_download.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                DownloadDB downloaddb = new DownloadDB(getActivity());
                Intent intent = new Intent(getActivity(), DownloadService.class);
                if (downloaddb.check_download(fid) == 0) {
                    intent.setAction(DownloadService.ACTION_START);
                    intent.putExtra("fileInfo", new FileInfo(fid, downloadUrl, fname, thumbnailUrl, fsize,
                            icon, new ConfigurationDB(getActivity()).get_path(), mime));
                    Toast.makeText(getActivity(), fname + " added to download list", Toast.LENGTH_LONG).show();
                } else if ("FAILED".equals(downloaddb.get_status(fid))) {
                    intent.setAction(DownloadService.ACTION_RETRY);
                    intent.putExtra("fileid", fid);
                    intent.putExtra("url", downloadUrl);
                    Toast.makeText(getActivity(), "Retrying " + fname, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), fname + " is already in download list", Toast.LENGTH_LONG).show();
                    return;
                }
                getActivity().startService(intent);
            }
        });

        final boolean audio = StringUtils.containsIgnoreCase(mime, "audio/");
        ripple_play.setVisibility(audio || StringUtils.containsIgnoreCase(mime, "video/") ? View.VISIBLE : View.GONE);
        ripple_play.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Intent player;
                if (audio) {
                    player = new Intent(getActivity(), AudioPlayer.class);
                    player.putExtra("audiourl", downloadUrl);
                    player.putExtra("thumb", thumbnailUrl);
                    player.putExtra("name", fname);
                    player.putExtra("id3", "");
                } else {
                    player = new Intent(getActivity(), VideoPlayer.class);
                    player.putExtra("videourl", downloadUrl);
                }
                startActivity(player);
            }
        });
        content.setVisibility(View.VISIBLE);
    }

    class ViewFile extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL("http://files-portal.example/4sharedpremium/4shared_v1_1.php").openConnection();
                conn.setRequestProperty("User-Agent", ua);
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                writer.write(new Uri.Builder().appendQueryParameter("id", id).build().getEncodedQuery());
                writer.close();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "iso-8859-1"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
                return sb.toString();
            } catch (IOException e) {
                return null;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String contentst) {
            progress.setVisibility(View.GONE);
            // The page may have been left while the request ran.
            if (getActivity() == null) {
                return;
            }
            try {
                // A failed request (null) reads as "null", which is no JSON object: the generic error.
                JSONObject jsonObj = new JSONObject(String.valueOf(contentst));
                if ("true".equals(jsonObj.getString("error"))) {
                    displayError(jsonObj.getString("msg"));
                } else {
                    showFile(jsonObj.getJSONObject("data"));
                }
            } catch (JSONException e) {
                displayError("Upsss.. look like something wrong\nPlease try again");
            }
        }
    }
}
