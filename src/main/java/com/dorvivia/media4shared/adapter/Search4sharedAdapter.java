/*
 * Shows search results as cards, one per map in filelistitems, with its name, a readable size
 * followed by the id when the size is numeric, a drawable icon and an optional remote thumbnail
 * loaded with Picasso. When a card's ripple animation completes, FragmentViewFiles opens for that
 * result's id in frame_viewfile, hiding frame_container behind it and adding to the back stack.
 * The adapter keeps no state beyond the list and the fragment manager it is given.
 */
package com.dorvivia.media4shared.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvivia.media4shared.R;
import com.dorvivia.media4shared.fragment.FragmentViewFiles;
import com.dorvivia.media4shared.utils.GlobalFunction;
import com.dorvivia.media4shared.utils.RippleView;
import com.dorvivia.media4shared.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class Search4sharedAdapter extends RecyclerView.Adapter<Search4sharedAdapter.ViewHolder>{
	private FragmentActivity activity;
	private GlobalFunction globalfunction;
    private FragmentManager fragmentManager;
    private ArrayList<HashMap<String, String>> filelistitems;

	public Search4sharedAdapter(FragmentActivity activity,ArrayList<HashMap<String, String>> filelistitems, 
        FragmentManager fragmentManager) {
		this.activity = activity;
        this.filelistitems = filelistitems;
        this.fragmentManager = fragmentManager;
        globalfunction = new GlobalFunction();
	}
	
    @Override
    public int getItemCount() {
        return filelistitems.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    	
    	HashMap<String, String> filemap = filelistitems.get(position);
    	final String f_id = filemap.get("id");
    	final String f_name = filemap.get("name");
    	String fz = filemap.get("size");
    	String thumbnail = filemap.get("thumbnail");
    	// Only a numeric size is shown; it is made visible again because a recycled holder may
    	// have been hidden by an earlier row.
    	if(globalfunction.isNumeric(fz)){
    	  String f_size = globalfunction.readableFileSize(Long.parseLong(fz));
    	  holder.size.setText(f_size + " " + f_id);
    	  holder.size.setVisibility(View.VISIBLE);
    	}else{
    	  holder.size.setVisibility(View.GONE);	
    	}
    	String f_ext = filemap.get("icon");	
        // A recycled holder may still wait for another row's thumbnail.
        Picasso.with(activity).cancelRequest(holder.thumb);
        // icon names a drawable resource; getIdentifier returns 0 when none exists, and then
        // file_unknown is used, also as Picasso's placeholder and error image.
        int resID = activity.getResources().getIdentifier
        (f_ext, "drawable", "com.dorvivia.media4shared");
        if (resID != 0){
          holder.thumb.setImageResource(resID);	
        }else{
          resID = R.drawable.file_unknown;
          holder.thumb.setImageResource(R.drawable.file_unknown);
        }
        if (!TextUtils.isEmpty(thumbnail)) {
            Picasso.with(activity)
              .load(thumbnail)
              .resize(48, 48)
              .centerCrop()
              .placeholder(resID)
              .error(resID)
              .transform(new RoundedTransformation(5, 0))
              .into(holder.thumb);
          }
        holder.name.setText(f_name);
        // The listener is replaced on every bind so that it captures this row's f_id. It runs when
        // the ripple completes, not at the moment of the touch.
        holder.rippleview.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
    	  @Override
		  public void onComplete(RippleView v) {
            Bundle BundleSource = new Bundle(); 
            BundleSource.putString("id", f_id); 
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
            // A fragment already in frame_viewfile is removed explicitly in the same transaction
            // as the replace.
            Fragment viewfile = fragmentManager.findFragmentById(R.id.frame_viewfile);
            if (viewfile != null) {
      		  fragmentTransaction.remove(viewfile);
      		}
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
    	  }
        });
    }
   @Override
   public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
     View v = LayoutInflater.from(parent.getContext())
       .inflate(R.layout.cardview_search4shared, parent, false);
     ViewHolder vh = new ViewHolder(v);
     return vh;
   }
   
   /**
    * Holds the card's views found once per inflated card, so binding only sets content and
    * listeners.
    */
   public static class ViewHolder extends RecyclerView.ViewHolder {
      private ImageView thumb;
      private TextView name,size;
      private RippleView rippleview;

      public ViewHolder(View itemView) {
          super(itemView);
          name = (TextView) itemView.findViewById(R.id.name);
          size = (TextView) itemView.findViewById(R.id.size);
          thumb = (ImageView) itemView.findViewById(R.id.thumb);
    	  rippleview = (RippleView) itemView.findViewById(R.id.rippleview);
      }
   }
}
