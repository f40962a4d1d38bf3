/*
 * Shows the download list in a RecyclerView, one card per map in downloadList, and merges each
 * row's stored name, size, path and mime with the state and byte count read from DownloadDB on
 * every bind. The start/pause icon sends resume or pause intents to DownloadService. Tapping the
 * card body opens or closes that row's action menu, and only one menu is open at a time, tracked
 * by menu_show and fileid_show. The menu offers discard, view, open-with and play. Discard goes
 * through a confirm dialog to discard_file, which either asks the service to remove an unfinished
 * download or calls deleteFile; reportRemove also leads to deleteFile, which deletes the file and
 * database row, drops the list entry recorded in removePosition and refreshes.
 */
package com.dorvivia.media4shared.adapter;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.media4shared.R;
import com.dorvivia.media4shared.activity.Main;
import com.dorvivia.media4shared.db.DownloadDB;
import com.dorvivia.media4shared.dm.DownloadService;
import com.dorvivia.media4shared.fragment.FragmentViewFiles;
import com.dorvivia.media4shared.utils.AudioPlayer;
import com.dorvivia.media4shared.utils.GlobalFunction;
import com.dorvivia.media4shared.utils.RoundedTransformation;
import com.dorvivia.media4shared.utils.VideoPlayer;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder>{
	private FragmentActivity activity;
	private DownloadDB downloaddb;
	private GlobalFunction globalfunction;
	/**
	 * Action menu layout of the row whose menu is open, or null when no menu is open.
	 */
	public LinearLayout menu_show = null;
	/**
	 * fileid of the row whose menu is open, cleared together with menu_show.
	 */
	protected String fileid_show = null;
    private FragmentManager fragmentManager;
    private ArrayList<HashMap<String, String>> downloadList;
    /**
     * List position of the row being discarded, stored as a string by the discard click and
     * consumed and reset to null by deleteFile.
     */
    public String removePosition = null;

	public DownloadAdapter(FragmentActivity activity,ArrayList<HashMap<String, String>> downloadList, 
        FragmentManager fragmentManager, DownloadDB downloaddb) {
		this.activity = activity;
        this.downloadList = downloadList;
        this.fragmentManager = fragmentManager;
        this.downloaddb = downloaddb;
        globalfunction = new GlobalFunction();
        // Publishes this instance through a static field of Main; creating another adapter
        // replaces the one stored there.
        Main.downloadAdapter = DownloadAdapter.this;
	}
	
    @Override
    public int getItemCount() {
        return downloadList.size();
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
    	
    	HashMap<String, String> downloadmap = downloadList.get(position);
    	final String fileid = downloadmap.get("fileid");
        // State and finished byte count come from the database on every bind, not from the list
        // map, so a rebind shows progress made since the list was built.
        HashMap<String, String> downloadMaps = downloaddb.get_finished_status(fileid);
        final String filename = downloadmap.get("filename");
        final String tumbnail = downloadmap.get("tumbnail");
        // Long.parseLong throws NumberFormatException if the map's size is missing or not numeric.
        final Long size = Long.parseLong(downloadmap.get("size"));
        final String icon = downloadmap.get("icon");
        final String filepath = downloadmap.get("filepath");
        final String state = downloadMaps.get("state");
        final String mime = downloadmap.get("mime");
        final Long finished = Long.parseLong(downloadMaps.get("finished"));

        
        // A recycled holder may still wait for another row's thumbnail.
        Picasso.with(activity).cancelRequest(holder.thumb);
        // icon names a drawable resource; getIdentifier returns 0 when none exists, and then
        // file_unknown is used. resID also serves as Picasso's placeholder and error image below.
        int resID = activity.getResources().getIdentifier
        (icon, "drawable", "com.dorvivia.media4shared");
        if (resID != 0) {
          holder.thumb.setImageResource(resID);	
        }else{
          resID = R.drawable.file_unknown;
          holder.thumb.setImageResource(R.drawable.file_unknown);
        }
        String read_size,read_finished,read_progress;
        holder.name.setText(filename);
        
        if (!TextUtils.isEmpty(tumbnail)) {
          Picasso.with(activity)
            .load(tumbnail)
            .resize(48, 48)
            .centerCrop()
            .placeholder(resID)
            .error(resID)
            .transform(new RoundedTransformation(5, 0))
            .into(holder.thumb);
        }
        // Rounds to the nearest whole percent, e.g. 1,500 of 4,000 bytes gives 37.5 + 0.5, which
        // truncates to 38. The division is done in double, so a zero size raises no exception.
        int percen = (int)(finished * 100.0 / size + 0.5);
        // A recycled holder may come from a finished row, which hides both.
        holder.processbar.setVisibility(View.VISIBLE);
        holder.startPause.setVisibility(View.VISIBLE);

        // A finished row shows only the total size and no bar. The start/pause icon is kept as an
        // error marker only when the file no longer exists at filepath/filename.
        if("FINISHED".equals(state)){
          holder.progress_text.setText(globalfunction.readableFileSize(size));
          holder.state_text.setText(state);
          holder.processbar.setVisibility(View.GONE);
          if (!new File(filepath+"/"+filename).exists()){
           holder.startPause.setImageResource(R.drawable.ic_action_error);	
          }else{
           holder.startPause.setVisibility(View.GONE); 
          }
          
        }else if("PAUSE".equals(state)){
          read_finished = globalfunction.readableFileSize(finished);
          read_size = globalfunction.readableFileSize(size);
          read_progress = read_finished + " of " + read_size;
          holder.progress_text.setText(read_progress);
          holder.state_text.setText(state);
          holder.processbar.setProgress(percen);
          holder.startPause.setImageResource(R.drawable.ic_action_play);
        }else if("FAILED".equals(state)){
          read_finished = globalfunction.readableFileSize(finished);
          read_size = globalfunction.readableFileSize(size);
          read_progress = read_finished + " of " + read_size;
          holder.progress_text.setText(read_progress);
          holder.state_text.setText(state);
          holder.processbar.setProgress(percen);
          holder.startPause.setImageResource(R.drawable.ic_action_play);

        }else{
          read_finished = globalfunction.readableFileSize(finished);
          read_size = globalfunction.readableFileSize(size);
          read_progress = read_finished + " of " + read_size;
          holder.progress_text.setText(read_progress);
          holder.state_text.setText(state);
          holder.processbar.setProgress(percen);
          holder.startPause.setImageResource(R.drawable.ic_action_pause);
       	
        }
        // Only unfinished rows get a start/pause handler; a recycled holder drops the old one.
        holder.startPause.setOnClickListener(null);
        if(!"FINISHED".equals(state)){
          holder.startPause.setOnClickListener(new View.OnClickListener() {
    	  @Override
          public void onClick(View v) {
            Intent intent;
            // state is the value captured at bind time, so a click acts on what the row last
            // displayed. A failed download opens the file view instead of restarting, and any
            // other state does nothing.
            if("PAUSE".equals(state)){
              intent = new Intent(DownloadAdapter.this.activity,DownloadService.class);
              intent.setAction(DownloadService.ACTION_RESUME);
              intent.putExtra("fileid", fileid);
              activity.startService(intent);
    		  
    		} else if("FAILED".equals(state)){
    		  viewFile(fileid);
    	    } else if("DOWNLOADING".equals(state)){
    		  intent = new Intent(DownloadAdapter.this.activity,DownloadService.class);
    	      intent.setAction(DownloadService.ACTION_PAUSE);
    	      intent.putExtra("fileid", fileid);
    	      activity.startService(intent);
    	    }
          }
          });
        }
        // For a finished file that is missing, a Toast warns first, but the menu still opens.
        holder.layout_content.setOnClickListener(new View.OnClickListener() {
      	  @Override
            public void onClick(View v) {
    		if ("FINISHED".equals(state)){
    		  if (!new File(filepath+"/"+filename).exists()){
    		    Toast.makeText(activity, "File has removed or moved to another folder",Toast.LENGTH_LONG).show();
    		  }  
    		}
    		holder.layout_menu.setVisibility(View.VISIBLE);
    		// fileid_show is compared with fileid using !=. When they differ, the previously open
    		// menu is hidden and this row becomes the tracked one. Otherwise this row's menu is
    		// closed and the tracking is cleared.
    		if (fileid_show != fileid){
    		  if (menu_show != null){
    			menu_show.setVisibility(View.GONE);  
    		  }
    		  menu_show = holder.layout_menu;
    		  fileid_show = fileid;
    		}else{
    		  menu_show.setVisibility(View.GONE);
    		  menu_show = null;
    		  fileid_show = null;
    		}
          }
        });
        holder.discard_text.setOnClickListener(new View.OnClickListener() {
      	  @Override
            public void onClick(View v) {
        	// position is the value captured at this bind; deleteFile later uses it to drop the
        	// list entry.
        	removePosition = Integer.toString(position);
        	dialog_discard(fileid,filename);
            }
         });
        holder.view_text.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	viewFile(fileid);	  
          }
        });
        // Open-with and play handlers are attached only when the file is finished, exists on disk
        // and has an audio or video mime; a recycled holder drops the old ones.
        holder.open_with_text.setOnClickListener(null);
        holder.play_text.setOnClickListener(null);
        // The file must exist at bind time for the handlers to be attached; for other rows both
        // buttons stay without a handler.
        if ("FINISHED".equals(state) && new File(filepath+"/"+filename).exists()){
          if (StringUtils.containsIgnoreCase(mime, "audio/")
        	  || StringUtils.containsIgnoreCase(mime, "video/")){
            holder.open_with_text.setOnClickListener(new View.OnClickListener() {
        	    @Override
                public void onClick(View v) {
        		String tempmime = mime;
        		if (StringUtils.containsIgnoreCase(tempmime, "audio/")){
        		  tempmime = "audio/*";
        		}
        		if (StringUtils.containsIgnoreCase(tempmime, "video/")){
            	  tempmime = "video/*";
        		}
        		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + filepath + "/" + filename), tempmime);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                  activity.startActivity(intent);
                } catch(ActivityNotFoundException e) {
                  Toast.makeText(activity, "No handler for " + filename + ".", Toast.LENGTH_LONG).show();
                }
              }	
            });
            holder.play_text.setOnClickListener(new View.OnClickListener() {
        	  @Override
        	  public void onClick(View v) {
        	    // Audio goes to AudioPlayer with the local path, thumbnail URL, name and an empty
        	    // id3 extra; video goes to VideoPlayer with the path only.
        	    if (StringUtils.containsIgnoreCase(mime, "audio/")){
        	  	  Intent audioplayer = new Intent(activity,AudioPlayer.class);
        	  	  audioplayer.putExtra("audiourl", filepath + "/" + filename);
        	  	  audioplayer.putExtra("thumb", tumbnail);
        	  	  audioplayer.putExtra("name", filename);
        	  	  audioplayer.putExtra("id3", "");
                  activity.startActivity(audioplayer);
                }else if (StringUtils.containsIgnoreCase(mime, "video/")){
              	  Intent livevideo = new Intent(activity,VideoPlayer.class);
              	  livevideo.putExtra("videourl", filepath + "/" + filename);
                  activity.startActivity(livevideo);
                }else{
              	  Toast.makeText(activity, "File is not Video Or Audio", Toast.LENGTH_LONG).show();	
                }
              }	
            });
          }
        }
    }
   
   
   @Override
   public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
     View v = LayoutInflater.from(parent.getContext())
       .inflate(R.layout.cardview_download, parent, false);
     ViewHolder vh = new ViewHolder(v);
     return vh;
   }
   
    public static class ViewHolder extends RecyclerView.ViewHolder {
      private ImageView thumb, startPause;
      private TextView name, progress_text, state_text, discard_text, view_text, open_with_text, play_text;
      private ProgressBar processbar;
      private LinearLayout layout_menu, layout_content;

      public ViewHolder(View itemView) {

          super(itemView);
          name = (TextView) itemView.findViewById(R.id.name);
          thumb = (ImageView) itemView.findViewById(R.id.thumb);
          startPause = (ImageView) itemView.findViewById(R.id.startPause);
          progress_text = (TextView) itemView.findViewById(R.id.progress_text);
          state_text = (TextView) itemView.findViewById(R.id.state_text);
          processbar = (ProgressBar) itemView.findViewById(R.id.processbar);
          // A maximum of 100 lets percen from onBindViewHolder be passed to setProgress directly.
          processbar.setMax(100);
          layout_menu = (LinearLayout) itemView.findViewById(R.id.layout_menu);
          layout_content = (LinearLayout) itemView.findViewById(R.id.layout_content);
          discard_text = (TextView) itemView.findViewById(R.id.discard_text);
          view_text = (TextView) itemView.findViewById(R.id.view_text);
          open_with_text = (TextView) itemView.findViewById(R.id.open_with_text);
          play_text = (TextView) itemView.findViewById(R.id.play_text);
    	 
      }
   }
   
   /**
    * fileid is not used; every row is rebound, which rereads state and finished bytes from
    * DownloadDB.
    */
   public void updateProgress(String fileid){
	   notifyDataSetChanged();
   }
   
   /**
    * Yes hides and clears the menu tracked in menu_show, the one the row's content click opened
    * before its discard option was reachable, and then discards. Close only dismisses the dialog.
    */
   public void dialog_discard(final String fileid,String  filename){
     AlertDialog.Builder builder = new  
       AlertDialog.Builder(activity,R.style.AlertDialogStyle); 
     builder.setMessage("Are you sure to delete\n" + filename + "?");
     builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
        @Override 
        public void onClick(DialogInterface dialog, int id) { 
          menu_show.setVisibility(View.GONE);
          menu_show = null;
          fileid_show = null;
          discard_file(fileid);
        }
    });
    builder.setNeutralButton("Close", new DialogInterface.OnClickListener() { 
	    @Override 
	    public void onClick(DialogInterface dialog, int id) { 
	    dialog.dismiss();
	  }
	});
	AlertDialog alert = builder.create();
    alert.show();

   }
   
   public void discard_file(final String fileid){
	 // A download that is not finished is handed to DownloadService with ACTION_REMOVE_DOWNLOAD. A
	 // finished one is deleted here with no removal info.
	 if(!"FINISHED".equals(downloaddb.get_status(fileid))){
	  Intent intent = new Intent(activity,DownloadService.class);
	  intent.setAction(DownloadService.ACTION_REMOVE_DOWNLOAD);
	  intent.putExtra("fileid", fileid);
	  activity.startService(intent);
	 }else{
      deleteFile(fileid, null);
     }
    }
   
   /**
    * info becomes a "Removing Download Thread" line at the head of deleteFile's report.
    */
   public void reportRemove(String fileid, String info){
  	  
	  deleteFile(fileid,info);
    }

   
   /**
    * Builds a line-by-line report that ends in a Toast. A non-zero check_download means the
    * database knows the id. Its file is deleted if present, and the database row is deleted
    * whether the file deletion succeeded, failed or found nothing.
    */
   public void deleteFile(String fileid,String inforemove){
	 String info = "";  
	 if (inforemove != null){
	   info = info + "Removing Download Thread " + inforemove + "\n"; 
	 }
	 int found = downloaddb.check_download(fileid);
	 if(found != 0){
	   HashMap<String, String> filepath = downloaddb.get_filename_path(fileid);
       String filename = filepath.get("filename");
       String path = filepath.get("filepath");
       File file = new File(path + "/" + filename);
	   if (file.exists()) {
	     if(file.delete()){		  
		   info = info + "Deleting " + filename + " success" +"\n"; 			
		 }else{
		   info = info + "Deleting " + filename + " failed" +"\n"; 			
		 }
	   }else{
		 info = info + filename  + " not found" +"\n";	
	   }
	   downloaddb.delete(fileid);
	 }else{
	   info = info + fileid  + " not listened in download list" +"\n";
	 }
	 // A null removePosition means no row was recorded by a discard click, so the list is left as
	 // is. The value is reset before removal so that a later call cannot remove a second row.
	 if (removePosition != null){
	   int pos = Integer.parseInt(removePosition);
   	   removePosition = null;
       downloadList.remove(pos);
       // notifyItemRemoved is skipped when the list is now empty or the removed row was at
       // position 0; notifyDataSetChanged below refreshes all rows in every case.
       if(getItemCount() != 0 && pos != 0){
         notifyItemRemoved(pos);
       }
     }
     notifyDataSetChanged();
     
	 Toast.makeText(activity, info , Toast.LENGTH_LONG).show();
    } 

   /**
    * Shows FragmentViewFiles for fileid in frame_viewfile. It hides the fragment in
    * frame_container and adds the transaction to the back stack, so back returns to the list.
    */
   public void viewFile(String fileid) {
	   
	  Bundle BundleSource = new Bundle(); 
	  BundleSource.putString("id", fileid); 
	  Fragment fragment = new FragmentViewFiles();
	  fragment.setArguments(BundleSource);
	  FragmentTransaction fragmentTransaction = fragmentManager
    		    .beginTransaction();
      	fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
    		R.anim.fragment_slide_right_exit,R.anim.popup_show,R.anim.popup_hide);
    	Fragment countainer = fragmentManager
                  .findFragmentById(R.id.frame_container);
    	fragmentTransaction.hide(countainer);
    	fragmentTransaction.replace(R.id.frame_viewfile, fragment);
    	// Any fragment already in frame_viewfile is also removed explicitly within the same
    	// transaction.
    	Fragment viewfile = fragmentManager.findFragmentById(R.id.frame_viewfile);
    	if (viewfile != null) {
            fragmentTransaction.remove(viewfile);
          }
    	fragmentTransaction.addToBackStack(null);
    	fragmentTransaction.commit();
   }
   
}
