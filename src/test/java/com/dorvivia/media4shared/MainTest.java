package com.dorvivia.media4shared;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvivia.media4shared.activity.Main;
import com.dorvivia.media4shared.fragment.FragmentTransload;

import org.junit.Test;

public class MainTest extends AppTest {

	@Test
	public void searchListsMatchingFiles() throws Exception {
		portalFile("Blue Song.mp3", 2048);
		portalFile("other.txt", 10);
		Main main = startMain();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof FragmentTransload);
		((TextView) main.findViewById(R.id.search_query)).setText("song");
		shadowOf(main).clickMenuItem(R.id.menu_search4shared);
		idle();
		RecyclerView list = main.findViewById(R.id.recview_filelist);
		await(() -> list.getAdapter() != null && list.getChildCount() == 1);
		assertEquals("Blue Song.mp3", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("2 KB " + id("Blue Song.mp3"), ((TextView) list.getChildAt(0).findViewById(R.id.size)).getText().toString());
	}
}
