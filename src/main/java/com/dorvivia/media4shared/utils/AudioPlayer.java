package com.dorvivia.media4shared.utils;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvivia.media4shared.R;
import com.squareup.picasso.Picasso;

/**
 * Plays the file or URL in the extra "audiourl" and shows its name, thumbnail and id3 text.
 */
public class AudioPlayer extends Activity {

	private MediaPlayer mediaPlayer;
	private ImageView playPause;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_player);
		String thumb = getIntent().getStringExtra("thumb");
		String id3 = getIntent().getStringExtra("id3");
		((TextView) findViewById(R.id.name)).setText(getIntent().getStringExtra("name"));
		TextView id3text = (TextView) findViewById(R.id.id3);
		id3text.setText(id3);
		id3text.setVisibility(TextUtils.isEmpty(id3) ? View.GONE : View.VISIBLE);
		if (!TextUtils.isEmpty(thumb)) {
			Picasso.with(this).load(thumb).into((ImageView) findViewById(R.id.thumb));
		}
		playPause = (ImageView) findViewById(R.id.play_pause);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				togglePlay();
			}
		});
		playPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlay();
			}
		});
		try {
			mediaPlayer.setDataSource(getIntent().getStringExtra("audiourl"));
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Toast.makeText(this, "Can not play this file\n" + e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	private void togglePlay() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			playPause.setImageResource(R.drawable.ic_action_play);
		} else {
			mediaPlayer.start();
			playPause.setImageResource(R.drawable.ic_action_pause);
		}
	}

	@Override
	protected void onDestroy() {
		mediaPlayer.release();
		super.onDestroy();
	}
}
